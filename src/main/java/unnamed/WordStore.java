/*
 * Owns the in-memory map of word stats by word id and changes it through updates and merges.
 * Writes lock the map, and the background tasks take the same lock while reading it.
 * loadSuggestions starts a WordLoadTask, which collects ids whose state for a game is in the
 * requested set. That task then loads those words from the word database, pads small results,
 * shuffles them and trims them to a limit set by difficulty. FilterWordsTask returns the stats
 * whose parentId matches a given value. Both tasks report progress and results through their
 * callbacks.
 */
package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class WordStore {
	private WordLoadTask loadTask;

	public SparseArray<WordStat> words;

	public WordStore(final SparseArray<WordStat> words) {
		this.words = words;
	}

	public final SparseArray<WordStat> selectWords(final List<Word> words) {
		final SparseArray<WordStat> subset = new SparseArray<>(words.size());

		for (Word entry : words) {
			// Ids with no stored stat map to null in the result.
			subset.put(entry.wordId, this.words.get(entry.wordId));
		}

		return subset;
	}

	public final void applyWordUpdates(final SparseArray<WordStat> updates) {
		// Counts entries that are mastered now but were absent or not mastered before.
		int learnedDelta = 0;

		for (int index = 0; index < updates.size(); index++) {
			final WordStat next = updates.valueAt(index);
			final WordStat current = words.get(updates.keyAt(index));

			// Only non-null entries for which isValidType returns false are applied; all others
			// are skipped.
			if (next != null && !Word.WordListUtils.isValidType(next.wordId)) {
				if (next.isMastered() && (current == null || !current.isMastered())) {
					learnedDelta++;
				}

				synchronized (words) {
					// The write holds the map's lock because the load and filter tasks iterate the
					// map under that same lock.
					words.put(updates.keyAt(index), updates.valueAt(index));
				}
			}
		}

		final AppGlobal app = AppGlobal.getInstance();
		final StatisticsManager.SessionStats sessionStat = app.trackingManager.sessionStatsField;

		// The learned count is added to the session stats and saved even when it is zero.
		sessionStat.wordsLearned += learnedDelta;
		sessionStat.saveWordsLearned();
	}

	public final void loadSuggestions(List<WordStat.StatState> states, Game.GameType game, Word.WordsListener listener) {
		// Any earlier load is cancelled before the new one starts.
		if (loadTask != null) {
			loadTask.cancel();
		}

		// Packs the request as the game ordinal followed by the state ordinals, the layout
		// WordLoadTask.doInBackground decodes. Example: game ordinal 2 with states of ordinals 0
		// and 3 gives {2, 0, 3}.
		final Integer[] params = new Integer[states.size() + 1];
		params[0] = game.ordinal();

		for (int i = 1; i < states.size() + 1; i++) {
			params[i] = states.get(i - 1).ordinal();
		}

		loadTask = new WordLoadTask(listener, words);
		loadTask.execute(params);
	}

	public final List<WordStat> mergeWords(final SparseArray<WordStat> incoming) {
		final List<WordStat> updatedList = new ArrayList<>();

		for (int index = 0; index < incoming.size(); index++) {
			final WordStat candidate = incoming.valueAt(index);

			// Same filter as applyWordUpdates: null entries and ids for which isValidType is true
			// are skipped.
			if (candidate == null || Word.WordListUtils.isValidType(candidate.wordId)) {
				continue;
			}

			final WordStat existing = words.get(candidate.wordId);

			// An existing stat merges in place and is listed only if mergeFrom reports a change. A
			// new id stores the incoming object itself, and that object is always listed.
			if (existing != null) {
				if (existing.mergeFrom(candidate)) {
					updatedList.add(existing);
				}
			} else {
				synchronized (words) {
					words.put(candidate.wordId, candidate);
				}
				updatedList.add(candidate);
			}
		}

		return updatedList;
	}

	public static final class FilterWordsTask extends BackgroundTask {
		private final SparseArray<WordStat> words;
		private final WordStat.StatsListener callback;

		public FilterWordsTask(WordStat.StatsListener callback, SparseArray<WordStat> words) {
			this.callback = callback;
			this.words = words;
		}

		@Override
		public final void onFailed(final Exception exception) {
			super.onFailed(exception);
			if (callback != null) {
				callback.onException(exception);
			} else {
				exception.printStackTrace();
			}
		}

		@Override
		public final void onResult(final Object o) {
			final SparseArray<WordStat> results = (SparseArray<WordStat>)o;

			super.onResult(results);
			callback.onStatsLoaded(results);
		}

		@Override
		public final void onProgressUpdate(final Object[] markValue) {
			super.onProgressUpdate((Integer[])markValue);
			callback.onLoadProgress2((Integer)markValue[0]);
		}

		@Override
		public final Object doInBackground(final Object[] params) {
			SparseArray<WordStat> result;
			final Integer[] values = (Integer[])params;
			// params[0] is the parentId to match.
			final int target = values[0];
			final int marker = 10;

			publishProgress(new Integer[] {marker});
			result = new SparseArray<>();

			synchronized (words) {
				for (int index = 0; index < words.size(); index++) {
					WordStat word = words.valueAt(index);

					if (word != null && word.parentId == target) {
						// Each match goes into the result through new WordStat(word) rather than
						// as the stored object.
						result.put(word.wordId, new WordStat(word));
					}
				}
			}

			publishProgress(new Integer[] {100});
			return result;
		}
	}

	static final class WordLoadTask extends BackgroundTask {
		private final Word.WordsListener callback;
		private final SparseArray<WordStat> words;

		public WordLoadTask(Word.WordsListener callback, SparseArray<WordStat> words) {
			this.callback = callback;
			this.words = words;
		}

		private static List<Word> pickWords(Set<Integer> targetWords, int maxCnt) {
			final WordDatabase db = WordDatabase.getInstance(null);
			db.open();

			final AppGlobal app = AppGlobal.getInstance();
			final boolean allowAdult = !app.preferences.hidesHiddenWords();
			List<Word> list = db.loadMediaByIds(targetWords, true, allowAdult, false);

			// When 1 to 3 words load, the list is padded toward 4 with words from the first word's
			// category whose ids are not in the target set. An empty result stays empty.
			if (list.size() > 0 && list.size() < 4) {
				List<Word> sublist = db.loadMedia(list.get(0).category, true, allowAdult);

				for (int i = 0; i < sublist.size() && list.size() < 4; i++) {
					Word entry = sublist.get(i);

					if (!targetWords.contains(entry.wordId)) {
						list.add(entry);
					}
				}
			}

			db.close();

			// Randomly shuffle and return a sample of the words
			AndroidUtils.shuffle(list, new Random());
			// After the shuffle only the first maxCnt words remain, so a limit of 0 turns a
			// non-empty list into an empty one. Example: 120 words at a limit of 75 give 75 random
			// words.
			return list.size() > maxCnt ? list.subList(0, maxCnt - 0) : list;
		}

		private Set<Integer> collectWordIds(Set<WordStat.StatState> targetStates, Game.GameType game) {
			Set<Integer> targetWords = new HashSet<>();

			synchronized (words) {
				for (int i = 0; i < words.size(); i++) {
					WordStat wordStat = words.valueAt(i);

					// For the vocabulary game, a word matches when its state for any other type
					// except the invalid one is in the target set.
					if (game == Game.GameType.GAMETYPE_VOCABULARY) {
						boolean matchesState = false;

						for (int type = 0; type < Game.GameType.values().length; type++) {
							Game.GameType other = Game.GameType.values()[type];

							if (other != Game.GameType.GAMETYPE_VOCABULARY && other != Game.GameType.GAMETYPE_INVALID) {
								if (targetStates.contains(wordStat.getStat(Game.GameType.values()[type]))) {
									matchesState = true;
									break;
								}
							}
						}

						if (matchesState) {
							targetWords.add(wordStat.wordId);
						}
					} else if (targetStates.contains(wordStat.getStat(game))) {
						targetWords.add(wordStat.wordId);
					}
				}
			}

			return targetWords;
		}

		@Override
		public final void onFailed(Exception exception) {
			super.onFailed(exception);

			if (callback != null) {
				callback.onException(exception);
			}
		}

		@Override
		public final void onResult(Object o) {
			final List<Word> results = (List<Word>)o;

			super.onResult(results);
			callback.onLoadingWordsFinished(results, null);
		}

		@Override
		public final void onProgressUpdate(Object[] markValue) {
			super.onProgressUpdate((Integer[])markValue);
			callback.onLoadingWordsProgress((Integer)markValue[0]);
		}

		@Override
		public final Object doInBackground(Object[] params) {
			final Integer[] values = (Integer[])params;
			// values[0] is the game ordinal, and the remaining values are state ordinals.
			final Game.GameType game = Game.GameType.values()[values[0]];
			final Set<WordStat.StatState> targetStates = new HashSet<>();

			for (int i = 1; i < values.length; i++) {
				targetStates.add(WordStat.StatState.values()[values[i]]);
			}

			publishProgress(new Integer[] {1});
			int queryLimit;

			// Difficulty 1, 2 and 3 give limits of 50, 75 and 100; any other value gives 0.
			switch (AppGlobal.getInstance().preferences.getDifficulty()) {
			case 1:
				queryLimit = 50;
				break;

			case 2:
				queryLimit = 75;
				break;

			case 3:
				queryLimit = 100;
				break;

			default:
				queryLimit = 0;
				break;
			}

			// Load the words
			Set<Integer> targetWords = collectWordIds(targetStates, game);

			// If no word matches the requested game, the vocabulary rule is tried as a fallback.
			// The vocabulary game itself gets no second pass.
			if (targetWords.isEmpty() && game != Game.GameType.GAMETYPE_VOCABULARY) {
				targetWords = collectWordIds(targetStates, Game.GameType.GAMETYPE_VOCABULARY);
			}

			publishProgress(new Integer[] {50});
			List<Word> result = pickWords(targetWords, queryLimit);
			publishProgress(new Integer[] {100});
			return result;
		}
	}
}
