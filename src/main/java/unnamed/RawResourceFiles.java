/*
 * Serves numbered files packed into one raw app resource, chosen by type, as a ResourcePack. The
 * constructor reads an index of (id, offset) slots through readEntries and turns them into entries
 * mapping each id to an offset and length. Each length runs to the next slot's offset, or to the
 * end of the resource for the last slot. openStream and getDescriptor look up an entry and expose
 * just that byte range, as a bounded stream or as a file descriptor with an absolute offset.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Pair;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class RawResourceFiles extends ResourcePack {
	private SparseArray<Pair<String, Pair<Integer, Integer>>> entries = null;
	private final Context context;
	
	int resourceId =0 ;
	
	private RawResourceFiles(Context context, String type) throws IOException {
		this.context = context;
		
		
		if (type.equals(Game.PRIMARY)) {
			resourceId = R.raw.resb;
		} else if(type.equals(Game.SECONDARY))
			
		{
			resourceId = R.raw.resa;
		}
		
		if (this.entries == null) {
			this.entries = new SparseArray<Pair<String, Pair<Integer, Integer>>>();
			this.loadEntries();
		}
	}
	
	public static final class Factory extends ResourcePackFactory {
		public Factory() {
			super(null, null, 1);
		}
		
		@Override
		public ResourcePack create(Context context, String source) throws IOException {
			return new RawResourceFiles(context, source);
		}
	}
	
	/**
	 * Slots must be in ascending offset order. For example, slots (7, 100) and (9, 400) in a
	 * 1000-byte resource give entry 7 a length of 300 and entry 9 a length of 600.
	 */
	private int loadEntries() throws IOException {
		List<Pair<Integer, Integer>> idxSlots;
		

		{
			InputStream idxStream = context.getResources().openRawResource(resourceId);
			
			try {
				idxSlots = this.readEntries(idxStream, 3);
			} finally {
				idxStream.close();
			}
		}

		for (int i = 0; i < idxSlots.size(); i ++) {
			Pair<Integer, Integer> slot = idxSlots.get(i);
			long length;

			if (i < idxSlots.size() - 1) {
				length = idxSlots.get(i + 1).second - slot.second;
			} else {
				AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resourceId);
				length = descriptor.getLength() - slot.second;
				descriptor.close();
			}

			this.entries.put(slot.first, new Pair<String, Pair<Integer, Integer>>(
				Integer.toString(resourceId),
				new Pair<Integer, Integer>(slot.second, (int)length)
			));
		}
		
		return 0 + idxSlots.size();
	}


	@Override
	public boolean contains(int fileId) {
		return this.entries.get(fileId) != null;
	}

	@Override
	public InputStream openStream(int fileId) throws IOException {
		InputStream stream = null, result = null;
		Pair<String, Pair<Integer, Integer>> entry = this.entries.get(fileId);
		
		if (entry == null) {
			return null;
		}

		stream = this.context.getResources().openRawResource(resourceId);
		stream.skip(entry.second.first);
		result = new LimitedInputStream(stream, entry.second.second);
		
		return result;
	}
	
	@Override
	public ResourceEntry getDescriptor(int fileId) throws IOException {
		ResourceEntry result = null;
		Pair<String, Pair<Integer, Integer>> entry = this.entries.get(fileId);
		
		if (entry == null) {
			return null;
		}
		
		{
			AssetFileDescriptor descriptor = this.context.getResources()
				.openRawResourceFd(resourceId);
			// The entry offset is relative to the resource, so the descriptor's start offset
			// within the package file is added to reach an absolute position.
			int offset = (int)descriptor.getStartOffset() + entry.second.first; 
			int length = entry.second.second;
			
			result = new resId(descriptor, offset, length);
			result.path = context.getPackageResourcePath();
		}
		
		return result;
	}
	
	/**
	 * Keeps the AssetFileDescriptor so that closing the entry releases it.
	 */
	static final class resId extends ResourcePack.ResourceEntry {
		private final AssetFileDescriptor descriptor;
		
		public resId(AssetFileDescriptor descriptor, int offset, int length) {
			super(descriptor.getFileDescriptor(), offset, length);
			this.descriptor = descriptor;
		}
		
		@Override
		public void close() throws IOException {
			this.descriptor.close();
		}
	}
}
