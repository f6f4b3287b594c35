/*
 * Represents a vocabulary word with an ID, category, text, translation and level, where equality
 * and hashing use the ID alone. WordListUtils holds list helpers built on those IDs, including
 * toIdList, whose interleaving of word and compound IDs WordValueMap expects when pairing IDs with
 * values. LoadWordsTask opens WordDatabase on a background thread, runs one of three queries
 * chosen by its mode, and reports the word list and level counts, or any exception, through
 * WordsListener.
 */
package unnamed;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A word with its translation, level and category.
 */
public final class Word {

	public final int wordId, level;
	public int category;
	public boolean marked; public String tag;

	public String word = null, translation = null;
	public String prefix = "";
	public boolean hidden;
	public final boolean isCompound;
	public final boolean reversed;

	/**
	 * @param level word level
	 * @param reverse if this word is reversed
	 */
	public Word(
	int wordId, int category, String word, String translation,
	int level, boolean isCompound, boolean reverse ){
		this.wordId = wordId;
		this.category = category;
		this.word = word;
		this.translation = translation;
		this.level = level;
		this.isCompound = isCompound;
		this.reversed = reverse;
		this.prefix = "";
		this.marked = false;
	}

	/**
	 * Strip prefix and store it into prefix field
	 */
	public void stripPrefix(){
		// Prefixes are tried in array order and only the first match is stripped, so an earlier
		// prefix wins over a later one that starts with it; prefix keeps its old value when
		// nothing matches, and word must not be null.
		for ( int tcnt = 0; tcnt < Constants.WORD_PREFIXES.length; tcnt ++){
			String token = Constants.WORD_PREFIXES[tcnt];
			if ( word.startsWith(token) ){
				word = word.substring(token.length(), word.length());
				this.prefix = token;
				break;
			}
		}
	}

	public Word(){
		wordId = 0; category = 0; reversed = isCompound = false;
		level = 0; prefix = "";
		marked = false;
	}

	@Override
	public boolean equals(Object o) {
		// Only wordId is compared, so two words with the same ID but different text or category
		// are interchangeable in sets and maps.
		if ( o != null && o.getClass().equals(getClass()) ){
			Word val = (Word) o;
			return val.wordId == wordId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return wordId;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{")
			.append(wordId).append(", ").append(category).append(", ")
			.append(word).append(", ").append(translation).append(", ")
			.append(level).append(", ").append(marked)
			.append("}");
		
		return sb.toString();
	}

	public static final class WordListUtils {

		public static List<Integer> toIdList(List<Word> words, boolean incCompounds){
			List<Integer> result = new ArrayList<Integer>(words.size());
			for ( Word val : words ){
				result.add(val.wordId);
				// Each compound ID, the word ID offset by 0x44A8, directly follows its word's own
				// ID, giving [a, a+0x44A8, b, b+0x44A8]; WordValueMap reads values back in this
				// interleaved order.
				if ( incCompounds )
					result.add(val.wordId+0x44A8);
			}
			return result;
		}

		/**
		 * find word on the specified list by its id
		 * @param words the list to search
		 * @param id ID to look for
		 * @return {@code null} if not found
		 */
		public static Word findById(List<Word> words, int id){
			if ( words == null )
				return null;
			for ( Word val : words ){
				// Null elements are skipped and the first element with a matching ID is returned.
				if ( val != null && val.wordId == id )
					return val;
			}
			return null;
		}

		public static boolean isCompoundId(int itemId) {
			return itemId >= 16900;
		}

		public static List<Word> filterByCategory(List<Word> input, int category){
			// A null list yields null rather than an empty list; the elements themselves must be
			// non-null.
			if ( input == null )
				return null;
			List<Word> out = new ArrayList<>();
			for ( Word x : input )
				if (x.category == category) out.add(x);
			return out;
		}

		public static boolean isValidType(int id) {
			// Only the upper bound is checked against the number of GameType constants, so
			// negative IDs also pass.
			return id < Game.GameType.values().length;
		}

		/**
		 * Loads words from WordDatabase on a background thread and delivers them as a Pair of word
		 * list and level counts to a WordsListener; mode picks which query runs.
		 */
		public static final class LoadWordsTask extends BackgroundTask<Integer, Integer, Pair> {

			private final WordsListener callback;
			final int mode;

			public static final class LoadMode {
				public static final int	MODE_ALL = 1,
									MODE_SINGLE = 2,
									MODE_BY_CATEGORY = 3;

				private static final int[] MODES = { MODE_ALL, MODE_SINGLE, MODE_BY_CATEGORY };

				protected LoadMode(){}
			}

			public LoadWordsTask( WordsListener listener, int mode ){
				callback = listener;
				this.mode = mode;
			}

			@Override
			public final void onFailed(Exception error) {
				super.onFailed(error);
				if ( callback != null )
					callback.onException(error);
				else error.printStackTrace();
			}

			@SuppressWarnings("unchecked")
			@Override
			public final void onResult(Pair result) {
				super.onResult(result);
				// The raw Pair is unpacked with unchecked casts, so first must be a List of Word
				// and second a SparseIntArray or null.
				callback.onLoadingWordsFinished((List<Word>) result.first, (SparseIntArray) result.second);
			}

			@Override
			public final void onProgressUpdate(Integer[] progress) {
				super.onProgressUpdate(progress);
				callback.onLoadingWordsProgress(progress[0]);
			}

			/*
			 * params[0] = table
			 * params[1] = include compounds(nonzero)
			 * params[2] = selected word
			 */
			@SuppressWarnings({ "unchecked" })
			@Override
			public final Pair doInBackground(Integer ... params) {
				List<Word> wordsList = null;
				SparseIntArray levelCount = null;

				// params must hold at least three values: table, compound flag, where nonzero
				// means include, and the ID of a word that MODE_ALL must return.
				int table = params[0];
				boolean inclCompound = params[1] != 0;
				int selectedWord = params[2];
				// Hidden words are loaded only when the preference to hide them is off.
				boolean inclHidden = AppGlobal.getInstance().preferences.hidesHiddenWords() == false;
				WordDatabase db = WordDatabase.getInstance(null);
				db.open();
				publishProgress(10);
				if ( mode == LoadMode.MODE_ALL ){
					wordsList = db.loadMedia(table, inclCompound, inclHidden);
					// When the selected word is not among the table's words, it is fetched by ID
					// and appended; for example, a selectedWord of 42 missing from the table ends
					// up at the end of the list.
					if ( WordListUtils.findById(wordsList, selectedWord) == null ){
						Set<Integer> testWords = new HashSet<Integer>();
						testWords.add(selectedWord);
						wordsList.addAll( db.loadMediaByIds( testWords, inclCompound, false, true ) );
					}
					// Level counts are filled only in MODE_ALL; the other modes return a null
					// second element, and an unknown mode also leaves the list null.
					levelCount = db.countLevels(table);
				} else if ( mode == LoadMode.MODE_SINGLE ){
					wordsList = db.loadWordsWithChildren(table);
				} else if ( mode == LoadMode.MODE_BY_CATEGORY ){
					wordsList = new ArrayList<Word>();
					// Every child ID of table is loaded as its own table and the resulting words
					// are concatenated.
					List<Integer> categories = db.loadChildIds(table);
					publishProgress(30);
					for ( int cntCategory = 0; cntCategory < categories.size(); cntCategory ++ )
						wordsList.addAll(db.loadMedia(categories.get(cntCategory),inclCompound,inclHidden));
				}

				db.close();
				publishProgress(100);
				return new Pair<>(wordsList,levelCount);
			}
		}
	}

	public static final class WordValueMap<Value> {
		public final SparseArray<Value> values;

		public WordValueMap(List<Word> words, List<Value> vals, boolean compounds) {
			values = new SparseArray<>(words.size());
			for ( int cnt = 0; cnt < words.size(); cnt ++ ){
				// With compounds, word cnt takes vals[2*cnt] and its compound ID takes
				// vals[2*cnt+1]; the word at position 1 uses vals[2] and vals[3], so vals needs
				// twice as many entries as words or an IndexOutOfBoundsException is thrown.
				values.append( words.get(cnt).wordId, vals.get(cnt*(compounds?2:1)) );
				if (compounds)
					values.append( words.get(cnt).wordId+0x44A8, vals.get(cnt*2+1) );
			}
		}

		public final Value get(int id){
			Value result = null;
			// Returns null for an ID with no entry, and also when the lookup throws.
			try {
				result = values.get(id);
			} catch (Exception e ){}
			return result;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("{ ");
			for ( int cnt = 0; cnt < values.size(); cnt ++ ){
				sb.append("[").append(Integer.toString(values.keyAt(cnt)))
					.append(",").append(values.valueAt(cnt).toString())
					.append("] ");
			}
			return sb.append("}").toString();
		}

	}

	/**
	 * Progress arrives as 10 and then 100, with an extra 30 in MODE_BY_CATEGORY.
	 */
	public interface WordsListener {
		void onLoadingWordsFinished(List<Word> words, SparseIntArray levels);
		void onLoadingWordsProgress(int progress);
		/**
		 * Called when there was a problem with the loading process
		 *
		 * @param e the thrown {@link Exception}
		 */
		void onException(Exception e);
	}

}
