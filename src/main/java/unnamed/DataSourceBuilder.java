/*
 * Serves resource packs that each live in a single asset. The AssetPack constructor reads the
 * entry table with readEntries and takes the asset's length from its file descriptor. Each entry's
 * length is the gap between its offset and the next one. openStream reopens the asset, skips to an
 * entry and wraps the stream so that only that entry's bytes are read. getDescriptor instead
 * returns the asset's file descriptor with an absolute start offset, for callers that need a
 * descriptor rather than a stream.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Pair;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Makes the packs shipped as assets: "<name>.<pack key>", e.g. "data.jpg" and "data.mp3", in the
 * format of ResourcePack.readEntries. The assets must be stored uncompressed (.jpg and .mp3 are).
 */
public final class DataSourceBuilder extends ResourcePack.ResourcePackFactory {

	public DataSourceBuilder(String name) {
		super(name, null, 0);
	}

	@Override
	public ResourcePack create(Context context, String extension) throws IOException {
		// The extension picks the asset, so name "data" with extension "mp3" opens "data.mp3".
		return new AssetPack(context, name + "." + extension);
	}

	static final class AssetPack extends ResourcePack {
		private final Context context;
		private final String asset;
		private final SparseArray<Pair<Integer, Integer>> entries = new SparseArray<>();

		AssetPack(Context context, String asset) throws IOException {
			this.context = context;
			this.asset = asset;
			List<Pair<Integer, Integer>> slots;
			InputStream stream = context.getAssets().open(asset);
			try {
				// Each pair is taken as (id, offset within the asset), which is how the loop below
				// reads first and second.
				slots = readEntries(stream, 3);
			} finally {
				stream.close();
			}
			AssetFileDescriptor descriptor = context.getAssets().openFd(asset);
			long size = descriptor.getLength();
			descriptor.close();
			// each entry runs up to the next offset, the last one up to the end of the asset
			for (int i = 0; i < slots.size(); i++) {
				int offset = slots.get(i).second;
				long end = i < slots.size() - 1 ? slots.get(i + 1).second : size;
				// Offsets 10 and 50 in an 80-byte asset give lengths 40 and 30.
				entries.put(slots.get(i).first, new Pair<>(offset, (int) (end - offset)));
			}
		}

		@Override
		public boolean contains(int id) {
			return entries.get(id) != null;
		}

		@Override
		public InputStream openStream(int id) throws IOException {
			Pair<Integer, Integer> entry = entries.get(id);
			if (entry == null)
				return null;
			InputStream stream = context.getAssets().open(asset);
			stream.skip(entry.first);
			return new LimitedInputStream(stream, entry.second);
		}

		@Override
		public ResourceEntry getDescriptor(int id) throws IOException {
			Pair<Integer, Integer> entry = entries.get(id);
			if (entry == null)
				return null;
			final AssetFileDescriptor asset = context.getAssets().openFd(this.asset);
			// The asset's own start offset inside the package file is added to the entry offset,
			// so the position is absolute in the file that path names below. Closing the returned
			// entry closes the asset descriptor.
			ResourceEntry result = new ResourceEntry(asset.getFileDescriptor(),
					(int) asset.getStartOffset() + entry.first, entry.second) {
				@Override
				public void close() throws IOException {
					asset.close();
				}
			};
			result.path = context.getPackageResourcePath();
			return result;
		}
	}
}
