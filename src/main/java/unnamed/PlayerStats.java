/*
 * Keeps per-player counts as a table with three level rows and one column per game type except one
 * value; a type maps to its column as ordinal minus one. Each column is serialized as a single int
 * made of three 10-bit fields, with row i at bit offset i*10. toJson and the JSON constructor
 * mirror each other: element 0 holds key, and the element at a type's ordinal holds that type's
 * packed value. mergeFrom keeps the element-wise maximum of two tables, and StatsConverter turns a
 * table into WordStat entries or loads lists of stats on a background task.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class PlayerStats {
	/**
	 * One column per game type, minus one. getCount, setCount and packCounts all index columns
	 * with ordinal minus one.
	 */
	private static final int typeCount = Game.GameType.values().length - 1;

	private int[][] counts;

	public final int key;

	public PlayerStats(int savedIndex) {
		this.key = savedIndex;
		counts = new int[3][typeCount];

		for (final int[] block : counts) {
			Arrays.fill(block, 0);
		}
	}

	/**
	 * Starts from an all-zero table, then replaces it with per-row Arrays.copyOf copies of other's
	 * rows, so the two objects share no arrays. A null other leaves the zeros in place.
	 */
	public PlayerStats(int start, PlayerStats other) {
		this(start);

		if (other != null) {
			final int[][] target = new int[3][typeCount];

			for (int idx = 0; idx < other.counts.length; idx++) {
				target[idx] = Arrays.copyOf(other.counts[idx], typeCount);
			}
			counts = target;
		}
	}

	public PlayerStats(JSONArray values) throws JSONException {
		// Element 0 is the key. Each later element at a type's ordinal is a packed value that
		// setCount splits into the three rows.
		this(values.getInt(0));

		for (Game.GameType entry : Game.GameType.values()) {
			if (entry != Game.GameType.GAMETYPE_INVALID) {
				setCount(entry.ordinal(), values.getInt(entry.ordinal()));
			}
		}
	}

	public static int computeScore(int slot, int maxLevel) {
		// Reads the 10-bit field at bit offset levelToIndex(maxLevel) * 10, masked with 0x3FF, so
		// the result lies in 0 to 1023.
		return AndroidUtils.extractBits(slot, AndroidUtils.levelToIndex(maxLevel) * 10, 0x3FF);
	}

	static int adjustScore(int currentValue, int value, int level) {
		// Writes value into that same 10-bit field of currentValue. The value is first clamped to
		// 0x3FF (1023) so it cannot spill into the neighbouring field.
		return AndroidUtils.replaceBits(
			currentValue,
			AndroidUtils.levelToIndex(level) * 10,
			0x3FF,
			Math.min(value, 0x3FF)
		);
	}

	public final int countNonZero(int level) {
		int result = 0, index = AndroidUtils.levelToIndex(level);

		for (int i = 0; i < typeCount; i++) {
			if (counts[index][i] > 0) {
				result++;
			}
		}

		return result;
	}

	public final int getCount(int level, Game.GameType type) {
		final int levelIndex = AndroidUtils.levelToIndex(level), typeIndex = type.ordinal() - 1;
		// Returns 0 instead of indexing when either the level index or the type index is negative.
		return levelIndex >= 0 && typeIndex >= 0 ? counts[levelIndex][typeIndex] : 0;
	}

	public final int packCounts(Game.GameType pick) {
		// Example: counts 5, 3 and 1 in rows 0, 1 and 2 give 5 + (3 << 10) + (1 << 20) = 5 + 3072
		// + 1048576 = 1051653. setCount caps each count at 1000, which fits in 10 bits.
		final int stride = 10, index = pick.ordinal() - 1;
		int result = 0;

		for (int i = 0; i < 3; i++) {
			result += counts[i][index] << i * stride;
		}

		return result;
	}

	public final JSONArray toJson() throws JSONException {
		JSONArray entry = new JSONArray();
		entry.put(key);

		for (final Game.GameType type : Game.GameType.values()) {
			if (type != Game.GameType.GAMETYPE_INVALID) {
				entry.put(type.ordinal(), packCounts(type));
			}
		}

		return entry;
	}

	public final void setCount(int typeIndex, int value) {
		// Accepts ordinals 0 to values().length - 1 and writes into column typeIndex - 1 of every
		// row.
		if (typeIndex < 0 || typeIndex >= Game.GameType.values().length) {
			throw new IllegalArgumentException();
		}

		for (int level = 0; level < 3; level++) {
			int countVal = AndroidUtils.extractBits(value, level * 10, 0x3FF);
			// A 10-bit field can hold up to 1023, but the stored count is capped at 1000.
			counts[level][typeIndex - 1] = Math.min(countVal, 1000);
		}
	}

	public final boolean mergeFrom(PlayerStats other) {
		boolean updated = false;

		// Expects other to have the same table shape. Any cell lower here takes other's value, and
		// the result reports whether any cell changed.
		for (int level = 0; level < counts.length; level++) {
			for (int typeIndex = 0; typeIndex < counts[level].length; typeIndex++) {
				if (counts[level][typeIndex] < other.counts[level][typeIndex]) {
					counts[level][typeIndex] = other.counts[level][typeIndex];
					updated = true;
				}
			}
		}

		return updated;
	}

	public final PlayerStats copy() {
		return new PlayerStats(key, this);
	}

	@Override
	public final boolean equals(Object obj) {
		// Compares only the class and the hash of the count table. The key field takes no part in
		// equality.
		return obj.getClass().equals(getClass()) && hashCode() == obj.hashCode();
	}

	@Override
	public final int hashCode() {
		final int[] blobs = new int[3];

		for (int index = 0; index < 3; index++) {
			blobs[index] = Arrays.hashCode(counts[index]);
		}

		return Arrays.hashCode(blobs);
	}

	public static final class StatsConverter {
		public static List<WordStat> toWordEntries(PlayerStats stats) {
			List<WordStat> result = new ArrayList<>();

			for (final Game.GameType type : Game.GameType.values()) {
				if (type != Game.GameType.GAMETYPE_INVALID) {
					final WordStat tempStats = new WordStat(type.ordinal(), stats.key);

					// Levels 1 to 3 are passed as given to both getCount and setStatBits. A type
					// is kept only if its combined stats field ends up non-zero.
					for (int j = 1; j <= 3; j++) {
						final int snapshot = stats.getCount(j, type);
						tempStats.setStatBits(snapshot, j);
					}

					if (tempStats.stats != 0) {
						result.add(tempStats);
					}
				}
			}

			return result;
		}

		public interface StatsListener {
			void onError2(Exception exception);

			void onLoaded2(List<PlayerStats> stats);

			void onProgress2(int marker, int end);
		}

		public static final class StatsLoadTask extends BackgroundTask {
			private final StatsListener listener;

			public StatsLoadTask(StatsListener listener) {
				this.listener = listener;
			}

			@Override
			public final void onFailed(final Exception exception) {
				super.onFailed(exception);
				if (listener != null) {
					listener.onError2(exception);
				}
			}

			@Override
			public final void onResult(Object o) {
				final List<PlayerStats> stats = (List<PlayerStats>)o;

				super.onResult(stats);
				listener.onLoaded2(stats);
			}

			@Override
			public final void onProgressUpdate(final Object[] values) {
				final Integer[] data = (Integer[])values;

				super.onProgressUpdate(data);
				listener.onProgress2(data[0], data[1]);
			}

			@Override
			public final Object doInBackground(Object[] params) {
				// Progress is fixed at 10 of 100 before opening, then 100 of 100 after the stats
				// are read and the database is released.
				final StatsDatabase statsdb = StatsDatabase.getInstance((Context)null);

				publishProgress(new Integer[] {10, 100});
				statsdb.open();
				List<PlayerStats> result = statsdb.getGameStats();
				statsdb.release();

				publishProgress(new Integer[] {100, 100});
				return result;
			}
		}
	}
}
