package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper of the app's own writable databases (the stats database): version 3, the one
 * StatsDatabaseHelper.onUpgrade leads up to. The open database is kept in {@link #database}.
 */
public abstract class SqliteHelperBase extends SQLiteOpenHelper {
	static final int VERSION = 3;

	SQLiteDatabase database;

	SqliteHelperBase(Context context, String name) {
		super(context, name, null, VERSION);
	}

	/** Creates or upgrades the database file. */
	public abstract void ensureOpen();

	public abstract SQLiteDatabase openReadOnly();

	public final void initialize() {
		ensureOpen();
	}

	/** The open database, opened (created or upgraded as needed) on first use or after a close. */
	public final synchronized SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen())
			database = getWritableDatabase();
		return database;
	}
}
