package unnamed;

import android.content.Context;

/**
 * Common base of the sound player implementations
 */
abstract public class SoundPlayerBase {
	protected Context context;

	SoundPlayerBase(Context context) {
		// The application context is kept, so a player never holds on to an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Initialize the sound player
	 */
	abstract void initPlayer();

	/**
	 * Play the sound with the given resource id from the source
	 */
	public abstract void playFromSource(ResourcePack source, int resourceId);

	/**
	 * Tells if the current implementation of SoundPlayer supports
	 * changing the tempo of the sound
	 */
	public abstract boolean isTempoSupported();

	/**
	 * Implementations leave the player reusable, unlike releasePlayer.
	 */
	public abstract void stopPlayback();
	abstract void releasePlayer();
	public abstract void prepareSource(ResourcePack source, int resId);
}
