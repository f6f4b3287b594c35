package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.superpowered.player.SuperpoweredPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Sound player which uses {@link MediaPlayer} for normal playback and
 * {@link SuperpoweredPlayer} for playback with a changed tempo
 */
@SuppressWarnings("deprecation")
@TargetApi(16)
final class SuperpoweredSoundPlayer extends SoundPlayerBase implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {
	private MediaPlayer player;
	/**
	 * The caller's context is held weakly and passed to SuperpoweredPlayer, while the base class
	 * keeps the application context.
	 */
	private WeakReference<Context> contextRef;

	SuperpoweredPlayer superpowered;

	SuperpoweredSoundPlayer(Context context) {
		super(context);
		contextRef = new WeakReference<>(context);
	}

	/**
	 * Creates the media player and sets up its listeners
	 */
	@Override
	final void initPlayer() {
		// A player is created only while that context is still reachable.
		if (contextRef.get() != null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
		}
	}

	/**
	 * Sets the given sound as data source and prepares it asynchronously;
	 * playback starts once it is prepared
	 */
	@Override
	public final void prepareSource(ResourcePack source, int resId) {
		try {
			ResourcePack.ResourceEntry tmp = source.getDescriptor(resId);
			this.player.setDataSource(tmp.descriptor, tmp.offset, tmp.length);
			// the player keeps its own copy of the descriptor
			tmp.close();
		} catch (IOException e) {
			Analytics.logException(e, false);
			return;
		}
		this.player.prepareAsync();
	}

	/**
	 * Releases both players
	 */
	@Override
	final void releasePlayer() {
		// Both players are freed; the Superpowered instance is freed through spFree.
		if (superpowered != null) {
			superpowered.spFree();
			superpowered = null;
		}
		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}
	}

	/**
	 * Plays the sound at half tempo
	 */
	@Override
	public final void playFromSource(ResourcePack source, int resId) {
		// The previous native player is freed first, so at most one exists at a time.
		if (superpowered != null) {
			superpowered.spFree();
			superpowered = null;
		}
		if (contextRef.get() != null) {
			superpowered = new SuperpoweredPlayer(contextRef.get());
			ResourcePack.ResourceEntry openedFile;
			try {
				openedFile = source.getDescriptor(resId);
			} catch (IOException e) {
				Analytics.logException(e, false);
				return;
			}
			// The file is opened by path with offset and length, not by descriptor.
			superpowered.spOpenFileIn(openedFile.path, openedFile.offset, openedFile.length);
			// the file is read by path, so the descriptor is no longer needed
			try {
				openedFile.close();
			} catch (Exception e) {
				Analytics.logException(e, false);
			}
			// A tempo of 0.5 means half speed.
			superpowered.spChangeTempo(true, 0.5f);

			// start playing after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 50 ms later on the looper of the thread that called playFromSource. The
					// null check skips playback if stopPlayback or releasePlayer ran in the
					// meantime.
					if (superpowered != null) superpowered.spPlay();
				}
			}, 50L);
		}
	}

	@Override
	public final boolean isTempoSupported() {
		return true;
	}

	@Override
	public final void stopPlayback() {
		if (player != null) player.reset();
		if (superpowered != null) {
			// Stopped before it is freed; afterwards a new instance is needed for further tempo
			// playback.
			superpowered.spStop();
			superpowered.spFree();
			superpowered = null;
		}
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		Analytics.logException(new Exception(
				"MediaPlayer error: what=" + what + "; extra=" + extra), false);
		stopPlayback();
		return false;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		// Only normal-speed playback starts here; the tempo path bypasses MediaPlayer.
		if (player != null) player.start();
	}
}
