/*
 * Indexes numbered entries stored in local pack files and serves each entry as a byte range of its
 * file. The constructor keeps the manifest names whose version equals the type and that contain
 * the filter string. It reads the header of each of those files that exists with readEntries,
 * using keys three letters wide. For each key it records the file, the start offset and a length
 * that runs to the next entry or to the end of the file. contains, openStream and getDescriptor
 * all look keys up in that index; a key repeated in a later file replaces the earlier mapping.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class FilePackSource extends ResourcePack {

	private final Context context;

	private final String filter;
	private final int type;

	public static final class FilePackSourceFactory extends ResourcePackFactory {
		public FilePackSourceFactory(ManifestFetcher.DownloadManifest source, int type) {
			super(null, source, type);
		}

		@Override
		public ResourcePack create(Context context, String filter) throws IOException {
			return new FilePackSource(context, filter, source, id);
		}

	}

	private final ManifestFetcher.DownloadManifest index;
	private SparseArray<Pair<File, Pair<Integer, Integer>>> entries = null;

	private FilePackSource(Context context, String filter, ManifestFetcher.DownloadManifest index, int type) throws IOException {
		this.context = context;
		this.type = type;
		this.index = index;
		this.filter = filter;

		// entries starts null, so each new instance builds its own index here, before any lookup
		// can run.
		if (entries == null) {
			entries = new SparseArray<>();
			loadFiles();
		}
	}

	private int loadFiles() throws IOException {
		List<String> files = null;
		ManifestFetcher.DownloadManifest target = index;
		// With no names the file list stays empty and the index ends up empty.
		if (target.names == null) {
			files = new ArrayList<String>();
		} else {
			files = new ArrayList<String>();
			for (int i = 0; i < target.names.size(); i++) {
				// names and versions are read at the same position, so versions needs at least as
				// many items as names.
				if (target.versions.get(i) == type) {
					String file = target.names.get(i);
					if (file.contains(filter))
						files.add(file);
				}
			}
		}

		int par = 0;
		for (int i = 0; i < files.size(); i++) {
			// Each name is used directly as a file path; names with no file on disk are skipped.
			File file = new File(files.get(i));
			if (file.exists()) {
				int l = 0;
				try {
					l = loadFile(file);
				} catch (IOException ex) {
					// a file that cannot be read is removed before the error is passed on
					file.delete();
					throw ex;
				}

				// A file with no entries ends the scan, so files listed after it are not indexed.
				if (l == 0)
					break;

				par += l;
			}
		}

		// The total entry count; the constructor ignores it.
		return par;
	}

	private int loadFile(File file) throws IOException {
		InputStream stream = new FileInputStream(file);
		List<Pair<Integer, Integer>> descriptor = null;
		try {
			descriptor = readEntries(stream, 3);
		} catch (IOException ex) {
			throw ex;
		} finally {
			stream.close();
		}

		// each entry runs up to the next entry's offset, the last one up to the end of the file
		long fileLength = file.length();
		for (int k = 0; k < descriptor.size(); k++) {
			int next = 0;
			Pair<Integer, Integer> entry = descriptor.get(k);
			if (entry.second < 0 || entry.second > fileLength)
				throw new IOException("Invalid entry offset in " + file.getName());
			// For example, offsets 16 and 40 in a 100-byte file give lengths of 24 and 60.
			if (k < descriptor.size() - 1)
				next = descriptor.get(k + 1).second - entry.second;
			else
				next = (int) file.length() - entry.second;
			// Offsets must not decrease in file order, or the difference comes out negative and
			// the file is rejected.
			if (next < 0)
				throw new IOException("Invalid entry length in " + file.getName());

			// put replaces any earlier entry with the same key.
			entries.put(entry.first, new Pair<File, Pair<Integer, Integer>>(file, new Pair<>(entry.second, next)));
		}

		return descriptor.size();
	}

	@Override
	public boolean contains(int index) {
		return entries.get(index) != null;
	}

	@Override
	public InputStream openStream(int index) throws IOException {
		Pair<File, Pair<Integer, Integer>> pair = entries.get(index);
		// Unknown keys give null rather than an exception.
		if (pair == null)
			return null;

		FileInputStream stream = new FileInputStream(pair.first);
		// The stream is placed at the entry's start and wrapped with the entry's length; the
		// caller owns it and must close it.
		stream.skip(pair.second.first);
		return new LimitedInputStream(stream, pair.second.second);
	}

	@Override
	public ResourceEntry getDescriptor(int index) throws IOException {
		Pair<File, Pair<Integer, Integer>> pair = entries.get(index);
		if (pair == null)
			return null;

		long part = pair.second.first;
		long len = pair.second.second;
		// This stream stays open so the descriptor handed out stays valid until the entry's close
		// is called.
		FileInputStream stream = new FileInputStream(pair.first);
		ResourceEntry entry = new FileEntryStream(stream, (int) part, (int) len);
		entry.path = pair.first.getAbsolutePath();
		return entry;
	}

	static final class FileEntryStream extends ResourceEntry {

		public FileEntryStream(FileInputStream stream, int offset, int length) throws IOException {
			// The stream is kept so that close can release the descriptor passed to the base
			// class.
			super(stream.getFD(), offset, length);
			this.stream = stream;
		}

		@Override
		public void close() throws IOException {
			stream.close();
		}

		private FileInputStream stream;
	}
}
