/*
 * Keeps one process-wide sound player whose backend is chosen by Android version. init must run
 * first and builds the backend. getInstance hands out the instance only while it is initialized,
 * and release stops and frees the backend so that a later init builds a new one.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

public final class SoundPlayer {
	public SoundPlayerBase backend;

	private volatile boolean initialized = false;

	private SoundPlayer() {
		// hide constructor to avoid other instances being created
		initialized = false;
	}

	public static synchronized SoundPlayer getInstance() {
		if (!SingletonHolder.instance.initialized) {
			throw new IllegalStateException(
					"sound player acces attempt without initialization");
		}
		return SingletonHolder.instance;
	}

	/**
	 * Must be called before {@link #getInstance()}
	 */
	public static synchronized SoundPlayer init(Context context) {
		// Repeated calls return the existing instance and ignore the new context.
		if (!SingletonHolder.instance.initialized) {
			if (context == null) {
				throw new IllegalStateException("sound player initialization attempt with null context");
			}
			SingletonHolder.instance.initialized = true;

			// create the backend according to version -- see SoundPlayerBase
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				SingletonHolder.instance.backend = new BasicSoundPlayer(context);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				SingletonHolder.instance.backend = new SuperpoweredSoundPlayer(context);
			} else {
				SingletonHolder.instance.backend = new SpeedSoundPlayer(context);
			}
			SingletonHolder.instance.backend.initPlayer();
		}

		return SingletonHolder.instance;
	}

	public static void release() {
		synchronized (SoundPlayer.class) {
			SingletonHolder.instance.initialized = false;
			if (SingletonHolder.instance.backend != null) {
				SingletonHolder.instance.backend.stopPlayback();
				SingletonHolder.instance.backend.releasePlayer();
				SingletonHolder.instance.backend = null;
			}
		}
	}

	/**
	 * Instance holder; the instance is created when the holder class is first used.
	 */
	static final class SingletonHolder {
		static final SoundPlayer instance = new SoundPlayer();
	}
}
