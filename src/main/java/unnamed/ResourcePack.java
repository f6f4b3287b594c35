/*
 * Abstract source of resources addressed by integer keys, with static helpers that parse the text
 * index at the start of a pack file. readEntries reads an entry count, then a fixed-width letter
 * key and an offset for each entry. It returns the key and offset pairs in file order, and
 * parseAlphaIndex turns each key into its number. ResourcePackFactory holds the manifest and id
 * that a concrete pack is built from. ResourceEntry exposes one entry as a file descriptor with an
 * offset and a length, and the caller must close it.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

public abstract class ResourcePack {
	protected ResourcePack() {
	}

	public abstract boolean contains(int alpha);

	public abstract InputStream openStream(int alpha) throws IOException;

	public abstract ResourceEntry getDescriptor(int alpha) throws IOException;

	public static abstract class ResourcePackFactory {

		final String name;
		final ManifestFetcher.DownloadManifest source;
		final int id;

		ResourcePackFactory(String name, ManifestFetcher.DownloadManifest source, int id) {
			this.name = name;
			this.source = source;
			this.id = id;
		}

		public abstract ResourcePack create(Context context, String extension) throws IOException;
	}

	// Reads a base-26 number written in lowercase letters, most significant letter first.
	public static int parseAlphaIndex(String str, int len) {
		// max starts as the weight of the first letter, 26 to the power len - 1; for "bc" with len
		// 2 this gives 1 * 26 + 2 = 28.
		int max = 1;
		for (int i = 1; i < len; i++)
			max *= 26;

		int par = 0;
		for (int i = 0; i < str.length(); i++) {
			par += (str.charAt(i) - 'a') * max;
			max /= 26;
		}

		return par;
	}

	// Header: entry count as 8 hex digits; each entry: a space-padded letter key, then its offset as 8 hex digits.
	static List<Pair<Integer, Integer>> readEntries(InputStream input, int keyWidth) throws IOException {
		Charset set = Charset.forName("ASCII");
		CharsetDecoder decoder = set.newDecoder();

		String val = ResourcePack.readString(input, 8, decoder);
		// Text that is not hexadecimal throws NumberFormatException, which is not an IOException.
		long res = Long.parseLong(val, 16);
		if (res < 0)
			throw new IOException("Invalid entry count: " + res);
		List<Pair<Integer, Integer>> result = new ArrayList<>();

		for (int i = 0; i < res; i++) {
			val = ResourcePack.readString(input, keyWidth, decoder);

			// Keys are stored at a fixed width of keyWidth characters, so the left padding is
			// stripped before parsing.
			int k;
			for (k = 0; k < val.length() && val.charAt(k) == ' '; k++) {

			}

			val = val.substring(k);
			long pos = Long.parseLong(ResourcePack.readString(input, 8, decoder), 16);
			// The key's own trimmed length is passed as len, so its first letter gets the right
			// weight. Offsets above 0x7FFFFFFF wrap to negative in the int cast.
			result.add(new Pair<>(ResourcePack.parseAlphaIndex(val, val.length()), (int) pos));
		}

		return result;
	}

	private static String readString(InputStream input, int size, CharsetDecoder decoder) throws IOException {
		// The ASCII decoder averages one char per byte, so count equals size.
		int count = Math.round(size / decoder.averageCharsPerByte());
		byte[] buffer = new byte[count];
		int read = 0;
		// Loops because read may return fewer bytes than asked; hitting the end of the stream
		// first throws EOFException.
		while (read < count) {
			int n = input.read(buffer, read, count - read);
			if (n < 0)
				throw new EOFException();
			read += n;
		}
		// The decoder is only used for sizing; the bytes are decoded here.
		return new String(buffer, "ASCII");
	}

	public static abstract class ResourceEntry {
		public String path;
		public final FileDescriptor descriptor;
		/**
		 * Start of the entry within the file behind descriptor; length counts its bytes.
		 */
		public final int offset;
		public final int length;

		public ResourceEntry(FileDescriptor descr, int offset, int length) {
			this.descriptor = descr;
			this.offset = offset;
			this.length = length;
		}

		/**
		 * Releases whatever keeps descriptor open; the descriptor is not valid to use afterwards.
		 */
		public abstract void close() throws IOException;

		@Override
		public String toString() {
			return "{" + descriptor.toString() + ", " + Integer.toString(offset) + ", " + Integer.toString(length) + "}";
		}
	}
}
