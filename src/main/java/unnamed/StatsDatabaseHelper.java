/*
 * Manages a SQLite stats database of per-word stats, game scores and favorite difficulties, built
 * by onCreate and migrated step by step in onUpgrade. A second handle opened straight from the
 * file path lives beside the base helper's connection, and close shuts both.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public final class StatsDatabaseHelper
extends SqliteHelperBase
{

	private final String name;
	private final String databasePath;
	private SQLiteDatabase readOnlyDatabase;

	public StatsDatabaseHelper(Context context, String name)
	throws SQLException
	{
		super(context, name);
		this.name = name;
		this.databasePath = context.getDatabasePath(this.name).getPath();
	}

	@Override
	public final void ensureOpen() {
		// If the file exists, open it for writing; otherwise the readable open creates it.
		if (AndroidUtils.fileExists(this.databasePath)) {
			getWritableDatabase();
		}

		if (!AndroidUtils.fileExists(this.databasePath)) {
			getReadableDatabase();
		}
	}

	@Override
	public final SQLiteDatabase openReadOnly()
	throws SQLException
	{
		// Closing first releases any earlier direct handle and the helper's connection before
		// reopening by path.
		close();
		this.readOnlyDatabase = SQLiteDatabase.openDatabase(this.databasePath, null, 16);
		return this.readOnlyDatabase;
	}

	@Override
	public final void close() {
	synchronized (this) {
		if (this.readOnlyDatabase != null) {
			try {
				this.readOnlyDatabase.close();
			} catch (Exception ignored) {}
		}
		super.close();
	}
	}

	@Override
	public final void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE WordStats ("
						+ "    WordID    integer PRIMARY KEY NOT NULL,"
						+ "    ParentID  integer NOT NULL,"
						+ "    Stat      integer NOT NULL DEFAULT 0 )");

		database.execSQL("CREATE TABLE GameStats ("
						+ "    GameStatID  integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
						+ "    GameID      integer NOT NULL,"
						+ "    SCatID      integer NOT NULL,"
						+ "    Score       integer NOT NULL DEFAULT 0 )");

		database.execSQL("CREATE TABLE FavoriteStats ("
						+ "    WordID     integer PRIMARY KEY NOT NULL,"
						+ "    Difficulty integer NOT NULL )");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Applies each version step in turn, so 1→3 runs case 2 then case 3; versions without a
		// case change nothing.
		for (int to = oldVersion + 1; to <= newVersion; to++) {
			switch (to) {
				case 2:
					database.execSQL("UPDATE WordStats SET Stat = 858993459");
					break;
				case 3:
					// Keep this schema identical to onCreate's FavoriteStats so new and upgraded
					// databases match.
					database.execSQL("CREATE TABLE FavoriteStats ("
							+ "    WordID     integer PRIMARY KEY NOT NULL,"
							+ "    Difficulty integer NOT NULL )");
					break;
			}
		}
	}
}
