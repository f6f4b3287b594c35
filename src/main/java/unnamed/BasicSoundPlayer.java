package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Sound player based on {@link MediaPlayer}, without tempo change
 */
@SuppressWarnings("deprecation")
@TargetApi(15)
final class BasicSoundPlayer extends SoundPlayerBase implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {
	private MediaPlayer player;

	BasicSoundPlayer(Context context) {
		super(context);
	}

	/**
	 * Creates the media player and sets up its listeners
	 */
	@Override
	final void initPlayer() {
		player = new MediaPlayer();
		// The stream type has to be set before the player is prepared.
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
	}

	/**
	 * Sets the given sound as data source and prepares it asynchronously;
	 * playback starts once it is prepared
	 */
	@Override
	public final void prepareSource(ResourcePack source, int resId) {
		try {
			ResourcePack.ResourceEntry tmp = source.getDescriptor(resId);
			// setDataSource works only on an idle MediaPlayer, so a second source needs
			// stopPlayback first.
			this.player.setDataSource(tmp.descriptor, tmp.offset, tmp.length);
			// the player keeps its own copy of the descriptor
			tmp.close();
		} catch (IOException e) {
			// On failure nothing is prepared and no playback starts.
			Analytics.logException(e, false);
			return;
		}
		this.player.prepareAsync();
	}

	/**
	 * Releases the media player
	 */
	@Override
	final void releasePlayer() {
		if (this.player != null) {
			// The player is reset before release, so any playback ends first.
			this.player.reset();
			this.player.release();
			this.player = null;
		}
	}

	@Override
	public final void playFromSource(ResourcePack source, int resId) {
		prepareSource(source, resId);
	}

	@Override
	public final boolean isTempoSupported() {
		return false;
	}

	@Override
	public final void stopPlayback() {
		// reset returns the player to the idle state, ready for a new data source.
		if (player != null) player.reset();
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		Analytics.logException(new Exception(
				"MediaPlayer error: what=" + what + "; extra=" + extra), false);
		stopPlayback();
		// Returning false lets MediaPlayer go on to its completion listener; none is set here.
		return false;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		// The null check covers a release that happens while preparing is still under way.
		if (player != null) player.start();
	}
}
