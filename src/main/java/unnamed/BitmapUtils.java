package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

public final class BitmapUtils {

	/** Decodes a resource bitmap, downsampled by a power of two to roughly fit the given dimensions. */
	public static Bitmap decodeSampledBitmap(Context context, int bgId, Point dims, boolean withAlpha) {

		// Read the bounds only
		BitmapFactory.Options options = new BitmapFactory.Options();

		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeResource( context.getResources(), bgId, options);

		int sample = 1;

		// Double the sample size while half the sampled image still covers the target
		while( 
				((options.outWidth/sample)/2 >= dims.x )
				&&
				((options.outHeight/sample)/2 >= dims.y )
		) {
			sample *= 2;
		}

		// Never go below the device's minimum sample size
		sample = Math.max(sample, AppGlobal.getInstance().snapshotClient.minSampleSize);

		// Fresh options, so inJustDecodeBounds is off for the real decode.
		options = new BitmapFactory.Options();

		options.inPurgeable = true;
		options.inInputShareable = true;

		// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, but drops alpha.
		options.inPreferredConfig = withAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

		options.inSampleSize = sample;

		return BitmapFactory.decodeResource( 
				context.getResources(),
				bgId,
				options
		);
	}

	/** Cache size levels, by device memory class */
	public enum CacheSize {
		LOW(16,4),
		MEDIUM(32,2),
		HIGH(64,1);

		private final int maxMemoryClass;
		public final int minSampleSize;

		CacheSize(int memoryInMB, int minSize) {
			this.maxMemoryClass = memoryInMB;
			this.minSampleSize = minSize;
		}

		/**
		 * Relies on declaration order LOW, MEDIUM, HIGH: the first level whose limit covers the
		 * class wins. Example: 24 gives MEDIUM with minimum sample 2. Anything above 64 falls back
		 * to HIGH.
		 */
		static CacheSize fromMemoryClass( int memoryClass ) {
			for(CacheSize csize : CacheSize.values() ) {
				if( memoryClass <= csize.maxMemoryClass ) {
					return csize;
				}
			}

			return CacheSize.HIGH;
		}
	}

	public static CacheSize pickCacheSize(Context context) {

		int vmMemoryClass = ((ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE )).getMemoryClass();

				// App limit even if hardware/os is larger
				int avMax = (int) (Runtime.getRuntime().maxMemory()/(1024*1024));

				// The smaller of the reported memory class and the runtime heap limit in MB
				// decides the level.
				int nimages = Math.min(vmMemoryClass, avMax);

				return CacheSize.fromMemoryClass(nimages);
	}
}
