package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Sound player based on {@link MediaPlayer} which changes the tempo
 * through the playback params
 */
@SuppressWarnings("deprecation")
@TargetApi(23)
final class SpeedSoundPlayer extends SoundPlayerBase implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private MediaPlayer player;
	// speed to apply once the player is prepared
	private boolean speedPending;
	/**
	 * Read in onPrepared only while speedPending is set.
	 */
	private float targetSpeed;

	SpeedSoundPlayer(Context context) {
		super(context);
	}

	/**
	 * Creates the media player and sets up its listeners
	 */
	@Override
	final void initPlayer() {
		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.player.setOnPreparedListener(this);
		this.player.setOnErrorListener(this);
		// A fresh player starts without a pending speed change.
		this.speedPending = false;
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
	 * Releases the media player
	 */
	@Override
	final void releasePlayer() {
		if (this.player != null) {
			this.player.reset();
			this.player.release();
			this.player = null;
		}
	}

	/**
	 * Plays the sound at half speed
	 */
	@Override
	public final void playFromSource(ResourcePack source, int resId) {
		// The flag is set before prepareAsync, so onPrepared applies the speed.
		this.speedPending = true;
		this.targetSpeed = 0.5f;
		prepareSource(source, resId);
	}

	@Override
	public final boolean isTempoSupported() {
		return true;
	}

	@Override
	public final void stopPlayback() {
		if (player != null) {
			this.player.reset();
			// Cleared so a later plain prepareSource plays at normal speed.
			this.speedPending = false;
		}
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		Analytics.logException(new Exception("MediaPlayer error: what=" + what + "; extra=" + extra), false);
		stopPlayback();
		return false;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		if (player != null) {
			if (this.speedPending) {
				// The speed is applied after preparation and before start; setPlaybackParams needs
				// API 23, matching @TargetApi.
				this.player.setPlaybackParams(this.player.getPlaybackParams().setSpeed(this.targetSpeed));
				// Cleared so only this playback gets the changed speed.
				this.speedPending = false;
			}
			this.player.start();
		}
	}
}
