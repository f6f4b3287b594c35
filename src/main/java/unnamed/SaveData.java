/*
 * Holds all saved data: per-word stats, per-player stats, favorites and two game statistics
 * objects, and converts them to and from a JSON string. Reading accepts format 1.0, which has only
 * games and words, and format 2.0, which adds favorites, game_stats and review_stats. Writing
 * always produces 2.0. reset sets every collection to a new empty one and both statistics to null,
 * and every constructor calls it first.
 */
package unnamed;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SaveData implements WordStat.StatErrorListener {
	public SparseArray<WordStat> words;
	public List<PlayerStats> games;
	public SparseArray<SavedEntry> favorites;
	public StatisticsManager.GameStats gameStats;
	public StatisticsManager.GameStats reviewStats;

	public SaveData() {
		reset();
	}

	/**
	 * Copies only when both games and words are non-null; otherwise the object stays empty. The
	 * word and favorite maps are new but hold the same value objects, while each PlayerStats goes
	 * through its own copy().
	 */
	public SaveData(SparseArray<WordStat> words, List<PlayerStats> games, SparseArray<SavedEntry> favorites, StatisticsManager.GameStats gameStats, StatisticsManager.GameStats reviewStats) {
		reset();

		if (games != null && words != null) {
			this.words = new SparseArray<>(words.size());

			for (int i = 0; i < words.size(); i++) {
				this.words.append(words.keyAt(i), words.valueAt(i));
			}

			if (favorites == null) {
				this.favorites = new SparseArray<>();
			} else {
				this.favorites = new SparseArray<>(favorites.size());

				for (int i = 0; i < favorites.size(); i++) {
					this.favorites.append(favorites.keyAt(i), favorites.valueAt(i));
				}
			}

			this.games = new ArrayList<>(games.size());

			for (PlayerStats stats : games) {
				this.games.add(stats.copy());
			}

			this.gameStats = gameStats;
			this.reviewStats = reviewStats;
		}
	}

	public SaveData(byte[] data) {
		reset();

		if (data != null) {
			// The bytes are decoded with the platform default charset.
			parseSave(new String(data));
		}
	}

	private void parseSave(String data) {
		reset();

		// Blank or whitespace-only input leaves the empty state set by reset.
		if (!data.trim().equals("")) {
			try {
				final JSONObject root = new JSONObject(data);
				JSONArray reviewArray, gameArray0, statsArray, inner, subInner;
				final String version = root.getString("version");

				// Any version other than 1.0 or 2.0 throws a RuntimeException, which the catch
				// blocks below do not handle.
				if (version.equals("2.0") || version.equals("1.0")) {
					final boolean isLegacy = version.equals("1.0");
					gameArray0 = root.getJSONArray("games");

					for (int i = 0; i < gameArray0.length(); i++) {
						subInner = gameArray0.getJSONArray(i);
						games.add(new PlayerStats(subInner));
					}

					reviewArray = root.getJSONArray("words");

					for (int i = 0; i < reviewArray.length(); i++) {
						subInner = reviewArray.getJSONArray(i);
						WordStat wordEntry = new WordStat(subInner);
						// Words are keyed by wordId, so a later entry with the same id replaces an
						// earlier one.
						words.put(wordEntry.wordId, wordEntry);
					}

					if (!isLegacy) { // there is more stuff to read from save data, format changed since 1.0
						statsArray = root.getJSONArray("favorites");

						for (int i = 0; i < statsArray.length(); i++) {
							inner = statsArray.getJSONArray(i);
							final SavedEntry entry = new SavedEntry(inner);
							// Favorites are keyed by index, so duplicates keep only the last
							// entry.
							favorites.put(entry.index, entry);
						}

						gameArray0 = root.getJSONArray("game_stats");
						gameStats = new StatisticsManager.GameStats(StatisticsManager.GameStats.GameStatsType.GST_DEFAULT, gameArray0);
						gameArray0 = root.getJSONArray("review_stats");
						reviewStats = new StatisticsManager.GameStats(StatisticsManager.GameStats.GameStatsType.GST_REVIEW, gameArray0);
					}
				} else { // unknown save format
					throw new RuntimeException("Unexpected save format " + version);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("SG", "Save data has a syntax error: " + data, e);
				reset();
			} catch (NumberFormatException e) {
				e.printStackTrace();
				throw new RuntimeException("Save data has an invalid number in it: " + data, e);
			}
		}
	}

	private void reset() {
		// Clearing the old collections also empties them for anyone else holding the same
		// references, before the new ones are assigned.
		if (words != null) {
			words.clear();
		}

		if (games != null) {
			games.clear();
		}

		if (favorites != null) {
			favorites.clear();
		}

		words = new SparseArray<>();
		games = new ArrayList<>();
		favorites = new SparseArray<>();
		gameStats = null;
		reviewStats = null;
	}

	public final SaveData copy() {
		return new SaveData(words, games, favorites, gameStats, reviewStats);
	}

	public final int entryCount() {
		// Counts word stats plus player stats. Favorites are not included.
		return words.size() + games.size();
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public final void onException(Exception exception) { }

	@Override
	public final String toString() {
		try {
			final JSONObject root = new JSONObject();
			// entryArr collects the player stats and arr the words. arr_word is reused after the
			// word loop to collect the favorites.
			JSONArray arr, arr_word, entryArr = new JSONArray();

			for (PlayerStats game : games) {
				entryArr.put(game.toJson());
			}

			arr = new JSONArray();

			for (int i = 0; i < words.size(); i++) {
				final WordStat stats = words.valueAt(i);
				arr_word = new JSONArray();
				// Each word is written as wordId, parentId, stats, and each favorite as index,
				// count, enabled.
				arr_word.put(stats.wordId);
				arr_word.put(stats.parentId);
				arr_word.put(stats.stats);
				arr.put(arr_word);
			}

			arr_word = new JSONArray();

			for (int i = 0; i < favorites.size(); i++) {
				final SavedEntry stat = favorites.valueAt(i);
				final JSONArray arr_fav = new JSONArray();
				arr_fav.put(stat.index);
				arr_fav.put(stat.count);
				arr_fav.put(stat.enabled);
				arr_word.put(arr_fav);
			}

			JSONArray arr_game, arr_review;
			// Null statistics are written as empty arrays, so the 2.0 reader always finds both
			// keys.
			arr_game = gameStats != null ? gameStats.toJsonArray() : new JSONArray();
			arr_review = reviewStats != null ? reviewStats.toJsonArray() : new JSONArray();
			root.put("version", "2.0");
			root.put("games", entryArr);
			root.put("words", arr);
			root.put("favorites", arr_word);
			root.put("game_stats", arr_game);
			root.put("review_stats", arr_review);
			return root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException("Error converting save data to JSON.", e);
		}
	}
}
