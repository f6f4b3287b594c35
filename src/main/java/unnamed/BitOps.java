package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers of the media download: where the packs are kept and their MD5 hashes.
 */
public final class BitOps {
	private BitOps() {
	}

	/** The MD5 of a file as 32 lowercase hex digits, the form the .MD5 sidecars hold. */
	public static String md5File(String path) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				digest.update(buffer, 0, n);
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder(32);
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/** The app's directory of that name on external storage, or null when there is none. */
	public static File getExternalDir(String type, Context context) {
		return context.getExternalFilesDir(type);
	}

	/** The app's directory of that name in internal storage. */
	public static File getFilesSubDir(String type, Context context) {
		return new File(context.getFilesDir(), type);
	}

	public static boolean hasEnoughSpace(String path, int bytes) {
		return new File(path).getUsableSpace() >= bytes;
	}
}
