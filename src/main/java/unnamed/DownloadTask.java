/*
 * Worker runs as a BackgroundTask: doInBackground fetches the (url, file) pairs one after another.
 * download streams each response to its file and publishes (url, bytes done, total) after each
 * chunk. A failure deletes that pair's file and is rethrown unchecked, so BackgroundTask hands it
 * to onFailed, which passes the IOException cause to the callback. DownloadTask.cancel forwards to
 * the worker's cancel, whose interrupt is noticed inside the read loop.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's own download of one URL into a file, which FileDownload uses when the system
 * DownloadManager cannot be used. The Worker reports progress, completion and errors to its
 * DownloadCallback on the main thread.
 */
public final class DownloadTask {

	public interface DownloadCallback {
		void onProgress(String url, int progress, int total);

		void onComplete(String url, File file);

		void onError(String url, Exception ex);

		Context getContext();
	}

	/** Fallback tasks started so far. */
	public static int taskCount = 0;

	public String url;
	public File file;
	public Worker worker;

	public final void cancel() {
		if (worker != null)
			worker.cancel();
	}

	/** Downloads each (url, file) pair in turn; the result is the last file. */
	public static final class Worker extends BackgroundTask<Pair<String, File>, Object, File> {
		private final DownloadCallback callback;
		/**
		 * The URL being fetched. onResult and onFailed read it on the main thread to name the URL:
		 * the last one after success, the failing one after an error.
		 */
		private String url;

		public Worker(DownloadCallback callback) {
			this.callback = callback;
		}

		@Override
		public File doInBackground(Pair<String, File>... pairs) {
			File result = null;
			for (Pair<String, File> pair : pairs) {
				url = pair.first;
				try {
					download(pair.first, pair.second);
				} catch (IOException e) {
					pair.second.delete();
					// doInBackground cannot declare IOException, so it is wrapped here and
					// unwrapped again in onFailed.
					throw new RuntimeException(e);
				}
				result = pair.second;
			}
			return result;
		}

		private void download(String address, File target) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + address);
				// The content length is -1 when the server does not send it, and that value is
				// passed on as the total.
				int total = connection.getContentLength();
				File dir = target.getParentFile();
				if (dir != null)
					dir.mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[16384];
					int done = 0;
					int n;
					while ((n = in.read(buffer)) > 0) {
						// The interrupt from cancel is checked once per chunk. Throwing here makes
						// doInBackground delete the partial file.
						if (Thread.currentThread().isInterrupted())
							throw new IOException("download cancelled: " + address);
						out.write(buffer, 0, n);
						done += n;
						// The three values are boxed as Object in this order, which the casts in
						// onProgressUpdate rely on.
						publishProgress(address, done, total);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		@Override
		public void onProgressUpdate(Object... values) {
			callback.onProgress((String) values[0], (Integer) values[1], (Integer) values[2]);
		}

		@Override
		public void onResult(File file) {
			callback.onComplete(url, file);
		}

		@Override
		public void onFailed(Exception error) {
			// A RuntimeException whose cause is an IOException reaches the callback as that
			// IOException; any other exception is passed on as it is.
			callback.onError(url, error.getCause() instanceof IOException ? (Exception) error.getCause() : error);
		}
	}
}
