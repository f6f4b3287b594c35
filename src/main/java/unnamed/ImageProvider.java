package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides an LRU cache of bitmaps decoded from image files of a
 * given {@link ResourcePack}. The cache itself is an {@link ImageProvider.ImageCache}.
 *
 * @see ResourcePack
 */
public final class ImageProvider {
	private final int maxSize;
	private final ImageCache cache;
	private ImageLoadTask task;

	/** Sends what the last load still reports to another listener; null drops it. */
	public final void setListener(ImageListener listener) {
		if (task != null) {
			task.listener = listener;
		}
	}

	/**
	 * Image callbacks, called while the image files are loaded in background
	 * with {@link #cacheImagesAsync(ImageListener, List)}.
	 */
	public interface ImageListener {
		/**
		 * Called for each loaded image; can be used to update progress bars.
		 *
		 * @param progress
		 * the progress in percent
		 */
		public void onLoadProgress(int progress);

		/**
		 * Called after all requested images have been loaded into the cache.
		 *
		 * @param imageIds
		 * the ids of the images loaded in background
		 */
		public void onImagesLoaded(List<Integer> imageIds);

		/**
		 * Called for each individual image as soon as it is available. The bitmap
		 * may be null if the image could not be loaded in background.
		 *
		 * @param imageId
		 * the id of the image
		 * @param bitmap
		 * the bitmap decoded for the given image id
		 */
		public void onImageLoaded(int imageId, Bitmap bitmap);

		public void onException(Exception ex);
	}

	/**
	 * Create a new ImageProvider
	 *
	 * @param source
	 * the pack the images are read from
	 * @param capacity
	 * the size of the image cache
	 * @param width
	 * the maximum desired bitmap width
	 * @param height
	 * the maximum desired bitmap height
	 * @param useMaxSample
	 * true to decode with a sample size of at least 2
	 * @param loadAsARGB
	 * true to decode as ARGB_8888, false for RGB_565
	 */
	public ImageProvider(ResourcePack source, int capacity, int width, int height, boolean useMaxSample, boolean loadAsARGB) {
		this.maxSize = capacity;
		this.cache = new ImageCache(source, this.maxSize, width, height, useMaxSample, loadAsARGB);
	}

	/**
	 * Uses a cache size of 5 images.
	 *
	 * @see #ImageProvider(ResourcePack, int, int, int, boolean, boolean)
	 */
	public ImageProvider(ResourcePack source, int width, int height, boolean useMaxSample, boolean loadAsARGB) {
		this(source, 5, width, height, useMaxSample, loadAsARGB);
	}

	/**
	 * Reports the already cached images right away and loads the others in the background.
	 *
	 * @param listener
	 * the listener notified about the loaded images
	 * @param imageIds
	 * the ids of the images to load; only the first {@code maxSize} ids are processed
	 * @return the number of images left to load in the background
	 */
	public final int cacheImagesAsync(ImageListener listener, List<Integer> imageIds) {
		// Copy, so the removals below never touch the caller's list; the background task later
		// gets a subList view of this copy.
		List<Integer> ids = new ArrayList<Integer>(imageIds);
		int loadableBitmaps = ids.size();
		boolean alreadyLoaded;
		int bitmapID, key;

		// More ids than the cache capacity are cut off here, and the ids past maxSize are neither
		// reported nor loaded.
		if (loadableBitmaps > this.maxSize) {
			Log.w("WImageProvider",
					"cacheImageFilesAsync >> the imageIDs.size() exceeds the maximum size of the cache, processing only the first "
							+ Integer.toString(this.maxSize) + " elements");
			loadableBitmaps = this.maxSize;
		}

		int i = 0;
		// When an id is served from the cache it is removed and i stays put, because the next id
		// shifts into slot i. Example: ids [3, 5, 7] with 3 cached become [5, 7], loadableBitmaps
		// drops to 2 and i stays 0.
		while (i < loadableBitmaps) {
			bitmapID = ids.get(i);
			// Every id must have an entry in the id map, so mapIds has to be called first; an
			// unknown id aborts the whole call before any task starts.
			key = cache.idMap.indexOfKey(bitmapID);
			if (key >= 0) {
				// check if loaded
				alreadyLoaded = cache.loadedIds.get(bitmapID) == 1;
				if (alreadyLoaded) {
					// A null result, for a missing or recycled entry, leaves the id in the list so
					// the background task decodes it again.
					Bitmap bmp = cache.getBitmap(bitmapID);
					if (bmp != null) {
						listener.onImageLoaded(bitmapID, bmp);
						ids.remove(i);
						loadableBitmaps--;
						continue;
					}
				}
			} else {
				throw new IllegalArgumentException("no image with specified ID found : " + Integer.toString(key));
			}
			i++;
		}

		if (loadableBitmaps > 0) {
			// Only the ids not reported above are handed over, in their original order.
			task = new ImageLoadTask(listener);
			task.execute(new ImageRequest[]{new ImageRequest(this.cache, ids.subList(0, loadableBitmaps))});
		}
		return loadableBitmaps;
	}

	/**
	 * Maps the given image ids to their indexes
	 *
	 * @param imgIds
	 * The list of image IDs to be mapped, or null
	 * @return A list of indexes for the given IDs, or null if imgIds is null.
	 * Each index i is mapped by the cache to imgIds.get(i)
	 */
	public final List<Integer> mapIds(List<Integer> imgIds) {
		// Ids are replaced by their positions. Example: [42, 17] returns [0, 1], and the cache
		// maps 0 to 42 and 1 to 17.
		List<Integer> mappedIds = null;
		if (imgIds == null) {
			// Null still clears the cache but keeps the current id map.
			cache.setMapping(null);
		} else {
			mappedIds = new ArrayList<Integer>(imgIds.size());
			SparseIntArray mapping = new SparseIntArray(imgIds.size());
			for (int i = 0; i < imgIds.size(); i++) {
				mappedIds.add(i);
				// The keys are appended in ascending order, which is what SparseIntArray.append
				// expects.
				mapping.append(i, imgIds.get(i));
			}

			// setMapping clears the cache first, so no cached index can still hold the image of an
			// earlier mapping.
			cache.setMapping(mapping);
		}
		return mappedIds;
	}

	/**
	 * Loads a list of images from an {@link ImageCache} and reports the progress
	 * after each loaded image
	 */
	static final class ImageLoadTask extends BackgroundTask {
		ImageListener listener;

		public ImageLoadTask(ImageListener listener) {
			this.listener = listener;
		}

		@Override
		public final void onFailed(Exception ex) {
			super.onFailed(ex);
			if (listener != null) {
				listener.onException(ex);
			} else {
				ex.printStackTrace();
			}
		}

		@Override
		public final void onResult(Object result) {
			super.onResult((List<Integer>) result);
			if (listener != null) {
				try {
					listener.onImagesLoaded((List<Integer>) result);
				} catch (Exception e) {
					// An exception thrown by the listener in onImagesLoaded goes to onException
					// instead of escaping the task.
					onFailed(e);
				}
			}
		}

		@Override
		public final void onProgressUpdate(Object[] values) {
			// Each progress value is Pair(percent, Pair(imageId, bitmap)); only the first element
			// is read.
			Pair[] progress = (Pair[]) values;
			if (listener != null) {
				listener.onLoadProgress((Integer) progress[0].first);
				listener.onImageLoaded((Integer) ((Pair) progress[0].second).first, (Bitmap) ((Pair) progress[0].second).second);
			}
			super.onProgressUpdate(progress);
		}

		private List<Integer> loadBitmaps(ImageRequest... requests) {
			// only the first set of images is loaded
			ImageRequest req = requests[0];
			// Holding the cache lock keeps two tasks on the same cache from decoding at the same
			// time.
			synchronized (req.cache) {
				// The percentage divides before it multiplies. Example: 3 ids give 33, 66 and 99.
				// indexOf finds the first match, so a duplicate id repeats an earlier percentage.
				for (Integer id : req.ids) {
					int bitmapId = id;
					Bitmap bitmap = req.cache.getBitmap(bitmapId);
					// progress in percent together with the loaded image
					publishProgress(new Pair[]{new Pair<>(100 / req.ids.size() * (req.ids.indexOf(bitmapId) + 1),
							new Pair<>(bitmapId, bitmap))});
				}
			}
			// This same list is passed to onImagesLoaded, including ids whose bitmap came back
			// null.
			return req.ids;
		}

		@Override
		public final Object doInBackground(Object[] params) {
			return loadBitmaps((ImageRequest[]) params);
		}
	}

	/**
	 * A wrapper around the parameters of {@link ImageLoadTask}
	 */
	static final class ImageRequest {
		final ImageCache cache;
		final List<Integer> ids;

		ImageRequest(ImageCache cache, List<Integer> ids) {
			this.cache = cache;
			this.ids = ids;
		}
	}


	//--------------------------------------------------------------------------------------------------------------------------------

	/**
	 * LRU cache of bitmaps decoded from the image files of a {@link ResourcePack},
	 * scaled down to the requested size.
	 */
	public final static class ImageCache extends LruCache<Object, Object> {
		final SparseIntArray loadedIds;
		final ResourcePack source;
		SparseIntArray idMap = new SparseIntArray();

		final private boolean useArgb, useMaxSample;
		final private int reqHeight, reqWidth;

		public ImageCache(ResourcePack source, int capacity, int reqWidth, int reqHeight, boolean useMaxSample, boolean useAgrb) {
			super(capacity);
			loadedIds = new SparseIntArray();
			this.source = source;

			// Both targets must be positive; the sample size loop below stops only when a halved
			// dimension falls under its target.
			if (reqWidth <= 0 || reqHeight <= 0) throw new IllegalArgumentException();

			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;

			this.useMaxSample = useMaxSample;
			this.useArgb = useAgrb;
		}

		@Override
		protected final Object create(Object key) {
			return decodeBitmap((Integer) key);
		}

		/**
		 * Resolves the actual image id through the id map, then reads the encoded
		 * image and decodes it. If the pack has no stream for the image, a blank
		 * placeholder bitmap is created.
		 *
		 * @param imgKey
		 * the image index (see {@link ImageProvider#mapIds(List)})
		 * @return the decoded bitmap, or null if it could not be read
		 */
		private Bitmap decodeBitmap(Integer imgKey) {
			byte[] bitmapBytes;
			Bitmap bitmap = null;

			if (idMap.indexOfKey(imgKey) >= 0) {
				InputStream stream = null;
				try {
					stream = source.openStream(idMap.get(imgKey));
					if (stream != null) {
						bitmapBytes = AndroidUtils.readBytes(stream);

						// First decode with inJustDecodeBounds=true to check dimensions
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
						// Calculate inSampleSize
						int sampleSize = 1;

						// Doubles while one more halving still keeps both sides at or above the
						// request. Example: 2000x1500 with a 400x300 request stops at 4, which
						// decodes to 500x375.
						while (options.outWidth / sampleSize / 2 >= reqWidth
								&& options.outHeight / sampleSize / 2 >= reqHeight) {
							sampleSize *= 2;
						}

						// Forces a sample size of at least 2, and at least the snapshot client's
						// minSampleSize.
						if (useMaxSample) {
							sampleSize = Math.max(sampleSize,
									Math.max(2, AppGlobal.getInstance().snapshotClient.minSampleSize));
						}

						final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
						decodeOptions.inPurgeable = true;
						decodeOptions.inInputShareable = true;
						decodeOptions.inSampleSize = sampleSize;
						// RGB_565 stores 2 bytes per pixel and ARGB_8888 stores 4, at the cost of
						// alpha.
						decodeOptions.inPreferredConfig = useArgb ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565;
						bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, decodeOptions);
						stream.close();
					} else {
						// no stream for this image: use a blank placeholder
						bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(bitmap);
						canvas.drawRGB(255, 255, 255);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// This is set even when reading failed and the bitmap is null, so callers still
				// check getBitmap for null.
				loadedIds.put(imgKey, 1);
			} else {
				bitmap = (Bitmap) super.create(imgKey);
			}
			return bitmap;
		}

		/**
		 * Retrieves an image from the cache. If the cached value is null or recycled,
		 * it is removed from the cache so that the next call re-creates it.
		 *
		 * @param idValue
		 * the image index (see {@link ImageProvider#mapIds(List)})
		 * @return the Bitmap, or null if it is missing or recycled
		 */
		public final Bitmap getBitmap(int idValue) {
			Bitmap res;

			res = (Bitmap) this.get((Object) Integer.valueOf(idValue));

			// A recycled bitmap cannot be drawn, so it is treated like a missing one.
			if (res == null || res.isRecycled()) {
				this.remove(idValue);
				res = null;
			}
			return res;
		}


		/**
		 * Clears the cache and sets the id map for this cache instance
		 *
		 * @param map
		 * the new map, for example prepared by {@link ImageProvider#mapIds(List)};
		 * null keeps the current map
		 */
		public final void setMapping(SparseIntArray map) {
			// The cache is cleared before the map is swapped, and also when map is null.
			this.evictAll();
			if (map != null) {
				this.idMap = map;
			}
		}

		@Override
		protected final void entryRemoved(boolean auto, Object key, Object oldValue, Object newValue) {
			// Any key that passes through here loses its loaded mark, which keeps loadedIds in
			// step with the cache.
			super.entryRemoved(auto, (Integer) key, (Bitmap) oldValue, (Bitmap) newValue);
			loadedIds.delete((Integer) key);
		}
	}
}
