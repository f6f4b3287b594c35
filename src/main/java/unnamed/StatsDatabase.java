/*
 * Keeps word, game and favorite statistics in one lazily created SQLite store that every caller
 * shares. getInstance builds the helper on the first call with a non-null context. open and
 * release keep a reference count that closes the database when it drops to zero. Every query first
 * runs through bindArgs, which pastes the arguments into the SQL text. The reads map cursor rows
 * into SparseArrays, lists or flags on Word objects.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance per process, created by InstanceHolder and set up on the first getInstance call.
 */
public final class StatsDatabase {
    private volatile boolean initialized;
    private volatile int openCount;
    public StatsDatabaseHelper dbHelper;
    /**
     * Returns null when the query gave no cursor, and an empty array when it gave zero rows. The
     * query's column order (WordID, Stat, ParentID) matters: the constructor receives column 2
     * before column 1.
     */
    private static SparseArray<WordStat> readWordStats(Cursor cursor) {
        WordStat stat;
        SparseArray<WordStat> val = null;
        if (cursor == null) { // query failed?
            val = null;
        } else if (cursor.getCount() == 0) { // no results?
            val = new SparseArray<WordStat>();
        } else {
            val = new SparseArray<WordStat>(cursor.getCount());
            cursor.moveToFirst();
            do {
                int wordId = cursor.getInt(0);
                stat = new WordStat(wordId, cursor.getInt(2), cursor.getInt(1));
                // Rows just loaded count as unmodified, so that only later edits flag a stat for
                // saving.
                stat.modified = false;
                val.put(wordId, stat);
            } while (cursor.moveToNext());
        }
        return val;
    }
    
    public final String saveGameStat(WordStat stat)
    throws SQLException {
    	String sql = null;
        SQLiteDatabase db = null;
        // An existing row is matched on GameID = stat.wordId and SCatID = stat.parentId; finding
        // one selects an UPDATE, otherwise an INSERT.
        String query = "SELECT GameStatID FROM GameStats WHERE GameID = ? AND SCatID = ? ";
        String[] args = {Integer.toString(stat.wordId), Integer.toString(stat.parentId)};
        Cursor cursor = runQuery(query, args);
        if (cursor != null && cursor.moveToFirst()) {
        	query = "UPDATE GameStats SET Score = ? WHERE GameStatID = ? ";
            int id = cursor.getInt(0);
            args = new String[] {Integer.toString(stat.stats),
                    Integer.toString(id)};
            sql = bindArgs(query, args);
        } else {
        	query = "INSERT INTO    GameStats(GameID, SCatID, Score) VALUES (?, ?, ?) ";
            args = new String[] {Integer.toString(stat.wordId),
                    Integer.toString(stat.parentId),
                    Integer.toString(stat.stats)};
            sql = bindArgs(query, args);
        }
		// The lookup cursor is closed before the write begins.
		if (cursor != null) {
		    cursor.close();
		}
		
		db = dbHelper.getDatabase();
		db.beginTransaction();
		// If execSQL throws, the transaction is not marked successful, so endTransaction rolls it
		// back and stat.modified stays true.
		try {
			db.execSQL(sql);
			stat.modified = false;
            db.setTransactionSuccessful();
        } finally {
			dbHelper.getDatabase();
			db.endTransaction();
		}
    	// Returns the exact SQL that was executed, after the arguments were bound.
    	return sql;
    }

    public final void markFavorites(List<Word> words) {
        String query = "SELECT WordID FROM FavoriteStats WHERE WordID IN(?)";
        StringBuilder b = new StringBuilder();
        // Joins the ids with commas so that bindArgs yields, for ids 4 and 9, "WHERE WordID
        // IN(4,9)"; the placeholder stands for the whole list.
        for (int i = 0; i < words.size(); i++) {
            b.append(words.get(i).wordId);
            if (i != words.size() - 1) {
                b.append(',');
            }
        }
        Cursor cursor = runQuery(query, new String[] {b.toString()});
        Set<Integer> ids = new HashSet<Integer>();
        try {
            // flags are left untouched when nothing was found
            if (cursor == null || cursor.getCount() <= 0) {
                return;
            }
            cursor.moveToFirst();
            do {
                ids.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Every word in the list is set: hidden is true only if its id came back from
        // FavoriteStats.
        for (Word word: words) {
            word.hidden = ids.contains(word.wordId);
        }
    }
    
    private static class InstanceHolder {
        final static StatsDatabase instance = new StatsDatabase();
    }
    
    private StatsDatabase() {
        this.initialized = false;
    }
    
    public static synchronized StatsDatabase getInstance(Context context) {
        // Runs under the class lock. The context is needed only until setup succeeds, and later
        // calls ignore it. A null context before then throws IllegalStateException.
        if (!InstanceHolder.instance.initialized) {
            if (context != null) {
            	// The flag is set before setUp runs, so an exception in setUp leaves it true and
            	// later calls skip setup.
            	InstanceHolder.instance.initialized = true;
            	InstanceHolder.instance.setUp(context.getApplicationContext());
            } else {
                throw new IllegalStateException("Database initialization attempt with null context");
            }
            
        }
        return InstanceHolder.instance;
    }
    private void setUp(Context context)
    {
    	this.openCount = 0;
    	this.dbHelper = new StatsDatabaseHelper(context, "StatsData.db");
    	this.dbHelper.initialize();
    }
    public final synchronized boolean open() throws SQLException
    {
      this.openCount += 1;
      // Each call adds one reference, even when the result is false because no database handle
      // came back.
      return this.dbHelper.getDatabase() != null;
    }
    
    public final void release() {
        synchronized (this) {
        	this.openCount -= 1;
        	// The database closes only when the last reference is released. The count is reset to
        	// 0 so that extra release calls cannot push it negative.
        	if (this.openCount <= 0) {
        		StatsDatabaseHelper helper = this.dbHelper;
        		if (helper.database != null) {
        			try {
        				helper.database.close();
        			} catch (SQLiteException e) {
        				// closing failures are ignored
        			}
        		}
        		this.openCount = 0;
        	}
        }
    }
    
    public final int countFavorites() {
        // count(WordID) skips rows whose WordID is NULL, and the cursor holds one row; 0 is
        // returned when that row is missing.
        String query = "SELECT count(WordID) FROM FavoriteStats ";
        String[] args = new String[0];
        Cursor cursor = runQuery(query, args);
        int count = 0;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    	return count;
    }
    
    public final List<Integer> getFavoriteWordIds(int paramInt) {
        List<Integer> ids = new ArrayList<Integer>();
        // Includes every favorite whose Difficulty is at most the given value.
        String query = "SELECT WordID FROM FavoriteStats WHERE Difficulty <= ?";
        String[] args = {Integer.toString(paramInt)};
        Cursor cursor = runQuery(query, args);
        try {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                do {
                    ids.add(Integer.valueOf(cursor.getInt(0)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
    public final SparseArray<WordStat> getWordStatsByParent(int paramInt) {
        String query = "SELECT WordID, Stat, ParentID FROM WordStats WHERE ParentID = ?";
        String[] args = {Integer.toString(paramInt)};
        Cursor cursor = runQuery(query, args);
        // Same rules as readWordStats: null if the query gave no cursor, empty if no row matched.
        SparseArray<WordStat> wordStats = null;
        try {
            wordStats = readWordStats(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return wordStats;
    }
    public final List<PlayerStats> getGameStats() {
        PlayerStats stat;
        List<PlayerStats> stats = new ArrayList<PlayerStats>();
        // Grouping depends on the ORDER BY: rows for one SCatID arrive together. For example, rows
        // (1,10,5), (1,11,2), (2,10,8) produce two PlayerStats, the first holding games 10 and 11.
        Cursor cursor = runQuery("SELECT SCatID, GameID, Score FROM GameStats ORDER BY SCatID ASC ",
                null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                int cat = -1, catId, gameId, score;
                stat = null;
                cursor.moveToFirst();
                do {
                    catId = cursor.getInt(0);
                    gameId = cursor.getInt(1);
                    score = cursor.getInt(2);
                    if (catId != cat) {
                        stat = new PlayerStats(catId);
                        stats.add(stat);
                        cat = catId;
                    }
                    if (stat != null) {
                        stat.setCount(gameId, score);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stats;
    }
    
    public final SparseArray<WordStat> getAllWordStats() {
        Cursor cursor = runQuery("SELECT WordID, Stat, ParentID FROM WordStats ", new String[0]);
        SparseArray<WordStat> wordStats = null; 
        try {
            wordStats = readWordStats(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return wordStats;
    }
    
    private Cursor runQuery(String query, String[] args) throws SQLException {
      String sql = bindArgs(query, args);
      Cursor cursor = null;
      try {
        SQLiteDatabase db = dbHelper.getDatabase();
        // The arguments are already inside sql, so rawQuery gets no selection arguments.
        cursor = db.rawQuery(sql, null);
        return cursor;
      } catch (SQLException e) {
        throw e;
      }
    }
    
    // Replaces each "?" in order with the matching argument.
    public static String bindArgs(String query, String[] args) {
        // Fills placeholders left to right. For example, "a = ? AND b = ?" with {"3","7"} becomes
        // "a = 3 AND b = 7". Surplus arguments are dropped once no "?" remains, and a null args
        // array returns the query unchanged.
        StringBuilder sb = new StringBuilder(query);
        for (int i = 0; args != null && i < args.length; i++) {
            int index = sb.indexOf("?");
            if (index < 0) {
                break;
            }
            // Later searches start from the beginning again, so a "?" inside an argument would be
            // taken as the next placeholder.
            sb.replace(index, index + 1, args[i]);
        }
        return sb.toString();
    }
}
