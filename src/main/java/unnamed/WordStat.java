/*
 * Keeps a word's score per game type as 4-bit fields packed into one int, each holding a StatState
 * ordinal at the game type's ordinal times four. setStat and mergeFrom never overwrite a correct
 * score, and every change sets modified. WordStatStorage moves entries to and from StatsDatabase
 * on background tasks: SaveStatsTask writes modified, nonzero entries inside one transaction, and
 * LoadStatsTask hands either all stats or those under one parent to a StatsListener.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Statistics for a word
 */
public final class WordStat {
	/**
	 * These ordinals are the values stored in each 4-bit field, so reordering the constants
	 * changes the meaning of stored stats.
	 */
	public enum StatState { WSL_NONE, WSL_CORRECT, WSL_WRONG, WSL_LEGACY }

	public final int wordId, parentId;
	public int stats;

	/**
	 * SaveStatsTask writes only entries with this set and clears it for each row it inserts.
	 */
	public boolean modified;

	public WordStat( int id, int parentId ){
		this.wordId = id;
		this.parentId = parentId;
		stats = 0;
		modified = false;
	}

	public WordStat( int id, int parentId, int data ){
		this.wordId = id;
		this.parentId = parentId;
		this.stats = data;
		// Only nonzero data counts as a change that needs saving.
		this.modified = data != 0;
	}

	public WordStat(WordStat other){
		wordId = other.wordId;
		parentId = other.parentId;
		stats = other.stats;
		modified = other.modified;
	}

	public WordStat(JSONArray array) throws JSONException {
		wordId = array.getInt(0);
		parentId = array.getInt(1);
		// modified stays false, so an entry read from JSON is not saved until it changes.
		stats = array.getInt(2);
	}

	/**
	 * Retrieve stat for a game type
	 * @return the stored state for the game type
	 */
	public StatState getStat(Game.GameType mode) {
		//4 bits per stat
		final int shift = mode.ordinal()*4;
		// Each game type owns the 4-bit field starting at ordinal*4, so ordinal 2 reads bits 8 to
		// 11; a field value with no matching StatState falls back to WSL_NONE.
		int nibble = AndroidUtils.extractBits(stats, shift, 0xf);
		StatState result = StatState.WSL_NONE;
		if ( nibble < StatState.values().length )
			result = StatState.values()[nibble];
		return result;
	}

	public void setStatBits(int adaptionMode, int shift){
		// The new value comes from PlayerStats.adjustScore, and the entry is marked modified
		// whatever that returns.
		stats = PlayerStats.adjustScore(stats,adaptionMode,shift);
		modified = true;
	}

	/**
	 * Set scored result for a game mode
	 */
	public void setStat( Game.GameType mode, StatState newState ){
		StatState prevState = getStat(mode);
		// WSL_CORRECT is final and ignores any later state, while WSL_LEGACY is upgraded to
		// WSL_CORRECT whatever newState is; a legacy field given WSL_WRONG ends up WSL_CORRECT.
		if ( prevState == StatState.WSL_CORRECT ) return;	//word is already memorized
		if ( prevState == StatState.WSL_LEGACY ){
			newState = StatState.WSL_CORRECT;		//old score is replaced with new, correct one
		}
		//4 bits per stat
		final int shift = mode.ordinal()*4;
		stats = AndroidUtils.replaceBits(stats, shift, 0xf, newState.ordinal());
		modified = true;
	}

	/**
	 * Merge scores from another entry into this one
	 * @return {@code true} if any score was changed
	 */
	public final boolean mergeFrom(WordStat data){
		// This local shadows the field; setStat below sets the field itself.
		boolean modified = false;
		GTYPE_LOOP: for ( Game.GameType type : Game.GameType.values() ){
			if ( type == Game.GameType.GAMETYPE_INVALID )
				continue GTYPE_LOOP;
			//do not merge values if we have a correct result
			StatState state = getStat(type);
			if ( state == StatState.WSL_CORRECT || state == StatState.WSL_LEGACY )
				continue;
			state = data.getStat(type);
			// A legacy score in the other entry counts as correct here, and WSL_NONE leaves this
			// entry's field untouched.
			if ( state == StatState.WSL_CORRECT || state == StatState.WSL_LEGACY ){
				setStat(type, StatState.WSL_CORRECT);
				modified = true;
			} else if ( state == StatState.WSL_WRONG ){
				setStat(type, StatState.WSL_WRONG);
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Check if a word has already been mastered for all game modes
	 * @return {@code true} if word has correct score in all game modes, {@code false} otherwise
	 */
	public boolean isMastered(){
		// The mask tests the lowest bit of the fields for game-type ordinals 1 through 7 and
		// ignores the field at ordinal 0; WSL_CORRECT (1) and WSL_LEGACY (3) set that bit, while
		// WSL_NONE (0) and WSL_WRONG (2) do not.
		return (stats & 0x11111110) == 0x11111110;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append( '[' )
			.append( wordId ).append( ',' )
			.append( parentId ).append( ',' )
			.append( stats ).append( ',' )
			.append( modified )
			.append( ']' );

		return out.toString();
	}

	public interface StatsListener {
		void onStatsLoaded(SparseArray<WordStat> stats);
		void onLoadProgress2(int percent);
		void onException(Exception e);
	}

	public interface StatErrorListener {
		void onException(Exception e);
	}

	/**
	 * Class for storage of word statistics (score).
	 */
	public final static class WordStatStorage {

		/**
		 * A wordId of 0 loads every stored stat; any other value loads the stats whose parent is
		 * that ID.
		 */
		public static void loadStats(StatsListener listener, int wordId){
			new LoadStatsTask(listener).execute(wordId);
		}

		/**
		 * Writes the list passed as the first execute argument to StatsDatabase; updateOnly
		 * decides whether game-type entries are saved.
		 */
		public static final class SaveStatsTask extends BackgroundTask<List<WordStat>,Integer,Boolean> {
			private final boolean updateOnly;
			private final StatErrorListener	listener;

			public SaveStatsTask(StatErrorListener listener, boolean doUpdate){
				this.listener = listener;
				this.updateOnly = doUpdate;
			}

			@SuppressWarnings("all")
			@SafeVarargs
			private final Boolean saveStats(List<WordStat> ... params){
				StatsDatabase db = StatsDatabase.getInstance((Context) null);
				publishProgress(10);
				try {
					db.open();

					final List<WordStat> stats = params[0];
					final boolean doUpdate = updateOnly;

					String insertQuery = "INSERT OR REPLACE INTO    WordStats(WordID, ParentID, Stat) VALUES (?, ?, ?) ";

					SQLiteStatement statement = db.dbHelper.getDatabase()
						.compileStatement(insertQuery);
					// All rows go into one transaction, and setTransactionSuccessful is reached
					// only after the whole loop, so an SQLException rolls back every row written
					// in this call.
					db.dbHelper.getDatabase().beginTransaction();
					try {
						for(int cnt=0; cnt<stats.size(); cnt++){
							// Entries are skipped unless they are modified, have nonzero stats and
							// have nonnegative word and parent IDs.
							if(stats.get(cnt).modified && stats.get(cnt).stats != 0){
								WordStat stat = stats.get(cnt);
								if(stat.wordId >= 0 && stat.parentId >= 0){
									// IDs below the number of game types go to saveGameStat, and
									// only when updateOnly is set; they keep modified set. All
									// other IDs become rows through the prepared statement.
									if( Word.WordListUtils.isValidType(stat.wordId) ){
										if( doUpdate )
											db.saveGameStat(stat);
									} else {
										statement.clearBindings();

										statement.bindString(1, Integer.toString(stat.wordId));
										statement.bindString(2, Integer.toString(stat.parentId));
										statement.bindString(3, Integer.toString(stat.stats));

										statement.execute();
										stat.modified = false;
									}
								}
							}
						}
						db.dbHelper.getDatabase().setTransactionSuccessful();
					} catch (SQLException  e){
						throw e;
					} finally {
						statement.close();
						db.dbHelper.getDatabase().endTransaction();
					}
					db.release();
				} catch(SQLException e) {
					// An SQLException makes the result false, and progress 100 is then not
					// published.
					return false;
				}

				publishProgress(100);
				return true;
			}

			@Override
			public final void onFailed(Exception error) {
				super.onFailed(error);
				if ( listener != null )
					listener.onException(error);
				else
					error.printStackTrace();
			}

			@Override
			public final void onResult(Boolean result) {
				// The Boolean result is not passed to the listener, which hears only of exceptions
				// routed to onFailed.
				super.onResult(result);
			}

			@Override
			public final void onProgressUpdate(Integer[] progress) {
				super.onProgressUpdate(progress);
				progress[0].intValue();
			}

			@SuppressWarnings("unused")
			@SafeVarargs
			@Override
			public final Boolean doInBackground(List<WordStat> ... params) {
				return saveStats(params);
			}
		}

		static final class LoadStatsTask extends BackgroundTask<Integer, Integer, SparseArray<WordStat>> {
			private final StatsListener listener;

			public LoadStatsTask(StatsListener listener){
				this.listener = listener;
			}

			@Override
			public final void onFailed(Exception error) {
				super.onFailed(error);
				if ( listener != null )
					listener.onException(error);
				else
					error.printStackTrace();
			}

			@Override
			public final void onResult(SparseArray<WordStat> result) {
				super.onResult(result);
				listener.onStatsLoaded(result);
			}

			@Override
			public final void onProgressUpdate(Integer[] progress)
			{
				super.onProgressUpdate(progress);
				// The listener sees 10 and then 100 through onLoadProgress2.
				listener.onLoadProgress2(progress[0]);
			}

			@Override
			public final SparseArray<WordStat> doInBackground(Integer... params) {
				StatsDatabase db = StatsDatabase.getInstance((Context) null);
				publishProgress(10);
				db.open();
				SparseArray<WordStat> result = params[0] == 0 ?
						db.getAllWordStats() :
						db.getWordStatsByParent(params[0]);
				db.release();
				publishProgress(100);
				return result;
			}
		}
	}

}
