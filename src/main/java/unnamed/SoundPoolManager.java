/*
 * Plays single sounds from a ResourcePack through a SoundPool limited to one stream. A PlayTask
 * runs in the background: it opens the sound's descriptor, reads its duration, loads it into the
 * shared pool, polls play() until loading has finished, waits out the duration and unloads it. It
 * reports progress 50 and 100, then the sound id, to a weakly held callback. Clearing keepPlaying
 * cuts both waits short; release frees the pool.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays sounds through a {@link SoundPool}.
 */
public final class SoundPoolManager {
	volatile SoundPool soundPool = null;
	public PlayTask currentTask = null;

	public SoundPoolManager() {
		if (soundPool != null) {
			this.release();
		}
		// Before API 21 only the legacy constructor is available; both branches allow a single
		// stream.
		if (Build.VERSION.SDK_INT < 21) {
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		} else {
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(1);
			builder.setAudioAttributes(new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.setUsage(AudioAttributes.USAGE_GAME)
					.build());
			soundPool = builder.build();
		}
	}

	/**
	 * Releases the sound pool
	 */
	public final void release() {
		if (this.soundPool != null) {
			synchronized (soundPool) {
				this.soundPool.release();
				this.soundPool = null;
			}
		}
	}

	public interface SoundCallback {
		/**
		 * Called when a sound has finished playing
		 */
		public void onPlayingSoundFinished(int soundId);

		/**
		 * Called if an exception is thrown while playing the sound
		 */
		public void onException(Exception ex);

		Context getContext();
	}

	public final class SoundItem {
		final int soundId;
		final float playbackRate;
		private final AudioManager audioManager;

		public SoundItem(int soundID, AudioManager audioManager) {
			soundId = soundID;
			this.playbackRate = 1.0F;
			this.audioManager = audioManager;
		}
	}

	/**
	 * Loads the given sound from the pack into the sound pool, plays it and
	 * unloads it again. Progress is reported at 50 and 100.
	 */
	public final class PlayTask extends BackgroundTask {
		private final WeakReference<SoundCallback> callbackRef;
		private final ResourcePack source;
		/**
		 * Checked by both wait loops. Setting it false ends them early, and the sound is still
		 * unloaded and its id returned.
		 */
		public boolean keepPlaying;

		public PlayTask(SoundCallback callback, ResourcePack source) {
			this.callbackRef = new WeakReference<>(callback);
			this.source = source;
			keepPlaying = true;
		}

		@Override
		public final void onFailed(Exception ex) {
			super.onFailed(ex);
			if (callbackRef.get() != null) callbackRef.get().onException(ex);
		}

		@Override
		public final void onResult(Object result) {
			super.onResult((Integer) result);
			if (callbackRef.get() != null) callbackRef.get().onPlayingSoundFinished((Integer) result);
		}

		@Override
		public final void onProgressUpdate(Object[] progress) {
			super.onProgressUpdate((Integer[]) progress);
		}

		@Override
		public final Object doInBackground(Object[] params) {
			return playSound((SoundItem[]) params);
		}

		private Integer playSound(final SoundItem... sounds) {
			if (sounds == null) return null;
			int streamId = 0;
			SoundItem toPlay = sounds[0];
			ResourcePack.ResourceEntry rawRes;
			try {
				rawRes = source.getDescriptor(toPlay.soundId);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Stays 0 when the duration metadata is missing or not a number, which skips the final
			// wait. NumberFormatException is a RuntimeException, so it is caught below.
			long durationMs = 0;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(rawRes.descriptor, rawRes.offset, rawRes.length);
				String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (d != null) durationMs = Long.parseLong(d);
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Loading is asynchronous, so this id is returned before the sound is ready to play.
			final int id = soundPool.load(rawRes.descriptor, rawRes.offset, rawRes.length, 1);
			try {
				rawRes.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// retry playing until the sound has been loaded -- play() returns 0 until then
			final int loadWaitTime = 500;
			final int defaultWaitTime = 2000;
			final int partTime = 30;
			publishProgress(new Integer[]{50});
			try {
				Thread.sleep(loadWaitTime);
			} catch (InterruptedException e) {

			}
			// i counts sleep time, not elapsed time: with 30 ms steps below 2000 there are at most
			// 67 attempts after the first 500 ms wait. Each play uses volume 0.99 on both
			// channels, priority 1, no loop and rate 1.0.
			for (int i = 0; streamId == 0 && i < defaultWaitTime && keepPlaying; i += partTime) {
				streamId = soundPool.play(id, 0.99f, 0.99f, 1, 0, toPlay.playbackRate);
				try {
					Thread.sleep(partTime);
				} catch (InterruptedException e) {

				}
			}
			publishProgress(new Integer[]{100});
			// Waits out the sound's duration before unloading it.
			for (long t = 0; streamId != 0 && t < durationMs && keepPlaying; t += partTime) {
				try {
					Thread.sleep(partTime);
				} catch (InterruptedException e) {

				}
			}
			soundPool.unload(id);
			return toPlay.soundId;
		}
	}
}
