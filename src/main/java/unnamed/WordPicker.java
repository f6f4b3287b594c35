package unnamed;

import android.content.Context;
import android.util.Pair;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Helpers for picking a random word from a set
 */

public final class WordPicker {

	/**
	 * Async task for picking a word
	 */
	public static final class PickTask extends BackgroundTask<WeightedPicker,Integer,Pair<Word,Integer>> {
		/**
		 * Held weakly so a pending pick does not keep the listener alive; the callbacks check
		 * get() for null before using it.
		 */
		private final WeakReference<PickListener> pickerRef;

		public PickTask(PickListener listener){
			pickerRef = new WeakReference<>(listener);
		}

		@Override
		public final void onFailed(Exception error) {
			super.onFailed(error);
			if ( pickerRef.get() != null )
				pickerRef.get().onNoWords();
		}

		@Override
		public final void onResult(Pair<Word, Integer> result) {
			super.onResult(result);

			if ( pickerRef.get() != null ){
				// A null result means no words were found, and no callback is made then.
				if ( result != null)
				pickerRef.get().onWordPicked(result.first, result.second);
			}
		}

		@Override
		public final void onProgressUpdate(Integer[] value) {
			super.onProgressUpdate(value);
		}

		@Override
		public final Pair<Word,Integer> doInBackground(WeightedPicker... params) {
			Pair<Word,Integer> result = null; //id, level
			final String langCode = AppGlobal.getInstance().preferences.getLangCode();
			final int userLevelSemi = AppGlobal.getInstance().preferences.getDifficulty();

			// The task fails when no user language code is set.
			if (langCode == null || langCode.isEmpty())
				throw new RuntimeException("Invalid user langcode");
			WordDatabase db = WordDatabase.getInstance( pickerRef.get().getContext() );
			db.open();
			List<Pair<Word,Integer>> wordsList = db
				.loadNotifications(langCode, "en", userLevelSemi);
			publishProgress(50);
			// An empty list leaves the result null.
			if ( wordsList.size() == 0 ){
				db.close();
			} else {
				result = params[0].pickWeighted(wordsList);
				db.close();
				publishProgress(100);
			}

			return result;
		}

	}

	/**
	 * Counts how many times a word has been chosen so that the least
	 * picked words are preferred <br>
	 * Words are stored in a form of an encoded string
	 */
	public static final class WeightedPicker {
		/**
		 * Kept sorted ascending. With non-negative ids this orders entries by counter first, then
		 * by id.
		 */
		public final List<Long> history = new ArrayList<Long>();
				/*
				 * History entry format:
				 * high 32 bits: counter, low 32 bits: ID
				 * where ID is a word's unique number,
				 * counter is number of times this word has been picked from a pool
				 */
		final SparseIntArray index;

		/**
		 * Returns the high 32 bits, which in the entry format is the counter. For example,
		 * packEntry(7, 3) yields 3 here.
		 */
		private static int toWordId(long entry){
			return (int) ((entry >> 32) & 0xffffffffL);
		}

		/**
		 * Example: wordId 7 with counter 3 packs to (3 << 32) | 7.
		 */
		private static long packEntry(int wordId, int counter){
			long result = ((long)counter) << 32;
			result |= wordId;
			return result;
		}

		/**
		 * Maps each id (the low 32 bits) to its position in history. Positions shift on every
		 * sort, so this must run after each sort.
		 */
		private void rebuildIndex(){
			index.clear();
			for ( int cnt = 0; cnt < history.size(); cnt ++ )
				index.put((int) (history.get(cnt) & (long)0xffffffffL), cnt);
		}

		private void recordUse(int wordId){
			int foundAt = index.get(wordId,-1);
			if ( foundAt < 0 ){	//word hasn't been picked
				long entry = packEntry(wordId, 1);
				int insertAt = 0;
				for ( int cnt = 0; cnt < history.size(); cnt ++ ){
					if (entry >= history.get(cnt)) {
						insertAt ++;
						continue;
					}
					insertAt = cnt;
					break;
				}
				// The full sort below sets the final order whatever this position is.
				history.add(insertAt, entry);		//insert the entry
			} else {
				//get the counter from the packed entry
				int counter = toWordId(history.get(foundAt));
				counter += 1;
				history.set(foundAt, packEntry(wordId, counter));
			}

			Collections.sort(history);
			rebuildIndex();
		}

		/**
		 * Expects decimal longs separated by ';'. Empty segments are skipped, and a non-numeric
		 * segment throws NumberFormatException.
		 */
		private void parseHistory(String rawData){
			history.clear();
			if ( rawData != null && !rawData.isEmpty() ){
				for ( int cnt = 0; cnt >= 0; cnt ++ ){
					int nextSep = rawData.indexOf(';', cnt+1);
					String encoded = rawData.substring(cnt, nextSep > 0 ? nextSep : rawData.length());
					if ( encoded.length() > 0 )
						history.add( Long.parseLong(encoded) );
					cnt = nextSep;
					if ( cnt < 0 ) break;
				}
			}
		}

		/**
		 * Create a picker object
		 */
		public WeightedPicker(String rawData) {
			parseHistory(rawData);
			Collections.sort(history);
			index = new SparseIntArray(history.size());
			rebuildIndex();
		}

		/**
		 * Pick a word from list of available words.
		 * @param pool available words
		 * @return the picked entry, or {@code null} if <i>pool</i> is {@code null} or is empty
		 */
		public Pair<Word,Integer> pickWeighted(List<Pair<Word,Integer>> pool){
			Pair<Word,Integer> result = null;
			if ( pool != null && pool.size() != 0 ){
				List<Integer> candidates = new ArrayList<Integer>(pool.size());
				int lowestScore = 0;

				// If any pool word has no history entry, its counter is 0, so lowestScore becomes
				// 0 and only never-picked words qualify.
				if (history.size() > 0) {
					lowestScore = Integer.MAX_VALUE;
					for ( int cnt = 0; cnt < pool.size(); cnt ++ ){
						int entryIndex = index.get(pool.get(cnt).first.wordId, -1);
						if ( entryIndex < 0 ){
							lowestScore = 0;
							break;
						}
						int count = toWordId(history.get(entryIndex));
						if ( count < lowestScore ){
							lowestScore = count;
						}
					}
				}

				// Example: counters 2, 1, 1 give lowestScore 1, and the last two are candidates.
				// The word that set lowestScore always qualifies, so candidates is never empty.
				for ( int cnt = 0; cnt < pool.size(); cnt ++ ){
					int entryIndex = index.get(pool.get(cnt).first.wordId, -1);
					int counter = 0;
					if ( entryIndex >= 0 )
						counter = toWordId(history.get(entryIndex));
					if ( counter <= lowestScore )
						candidates.add(cnt);
				}

				Random rand = new Random(System.currentTimeMillis());
				if ( candidates.size() > 0 )
					result = pool.get(candidates.get(rand.nextInt(candidates.size())));
				else result = pool.get( rand.nextInt(pool.size()) );
				// Each pick raises the chosen word's counter, so it is less likely to be picked
				// next time.
				recordUse(result.first.wordId);
			}

			return result;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("{");
			for ( long val : history ){
				// Prints each entry as [id,counter].
				sb.append('[').append((int) (val & 0xffffffffL))
					.append(',').append(toWordId(val))
					.append("],");
			}

			if ( sb.length() > 1 )
				sb.replace(sb.length()-1, sb.length(), "}");
			else sb.append("}");
			return sb.toString();
		}

	}

	/**
	 * Interface for callback functions of the task
	 */
	public interface PickListener {
		Context getContext();
		void onWordPicked( Word word, int level );
		void onNoWords();
	}
}
