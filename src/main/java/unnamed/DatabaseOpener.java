/*
 * getReadableDatabase copies the asset on first use, opens it and keeps the handle, reopening it
 * if it was closed. close drops the handle so that the next call opens it again. These two methods
 * are synchronized on the opener and share the cached handle. checkDatabase uses a separate handle
 * only to test whether the file opens.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a database that ships in the assets (FELData.db): on first use it is copied to the app's
 * databases directory, then opened read-only.
 */
final class DatabaseOpener {
	private final Context context;
	private final String name;
	private SQLiteDatabase database;

	DatabaseOpener(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	private void copyFromAssets(File target) throws IOException {
		target.getParentFile().mkdirs();
		// The copy goes to a .tmp file and is then renamed. A half-written copy therefore never
		// sits at the target name, where the exists() check below would treat it as complete.
		File temp = new File(target.getPath() + ".tmp");
		InputStream in = context.getAssets().open(name);
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (!temp.renameTo(target))
			throw new IOException("cannot move " + temp + " to " + target);
	}

	synchronized SQLiteDatabase getReadableDatabase() throws SQLException {
		if (database == null || !database.isOpen()) {
			File file = context.getDatabasePath(name);
			// An existing file is opened as it is and is never recopied.
			if (!file.exists()) {
				try {
					copyFromAssets(file);
				} catch (IOException e) {
					// I/O failures are rethrown as SQLException, the only exception this method
					// declares.
					throw new SQLException("cannot copy the database " + name, e);
				}
			}
			database = SQLiteDatabase.openDatabase(file.getPath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		return database;
	}

	synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/** Whether the database file is in place and opens. */
	boolean checkDatabase() {
		File file = context.getDatabasePath(name);
		if (!file.exists())
			return false;
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			db.close();
			return true;
		} catch (SQLiteException e) {
			// A file that exists but does not open also reports false.
			return false;
		}
	}
}
