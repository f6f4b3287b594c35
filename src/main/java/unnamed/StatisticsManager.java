/*
 * Gathers learning statistics for display and keeps long-lived counters in a private preferences
 * file. The constructor loads two GameStats (default and review) and one SessionStats. Each of
 * these rolls its counters over when the calendar day has changed since its last launch.
 * StatsLoadTask fills a StatsData in the background from the stats database, the word store, the
 * per-word WordStat states and those counters. onResult then marks the manager loaded and hands
 * the data to the weakly held listener, while onFailed resets the data and reports the error.
 * GameStats can also be read from and written to a four-element JSON array, and merged by taking
 * the larger value of each field.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.Game.GameType;
import unnamed.WordStat.StatState;

public final class StatisticsManager
{
	/**
	 * Filled in place by StatsLoadTask, and replaced by an empty instance when a load fails.
	 */
	public StatsData stats;
	public boolean loaded;
	public boolean loading;
	/**
	 * Holds the running load task, if any; both result paths clear it together with loading.
	 */
	public StatsLoadTask sessionStats;

	public GameStats defaultGameStats;
	public GameStats reviewGameStats;
	public SessionStats sessionStatsField;

	private SharedPreferences prefs;

	public static final class StatsData
	{
		public int reviewTotalGames;
		public int reviewTotalWords;
		public long reviewTotalTime;

		public long defaultTotalTime;

		public long avgTimePerDay;

		public int sessionRightAnswers;
		public int sessionWrongAnswers;
		public int sessionWordsLearned;

		public int correctChoiceAnswers;
		public int wrongChoiceAnswers;
		public int correctListenAnswers;
		public int wrongListenAnswers;
		public int correctWriteAnswers;
		public int wrongWriteAnswers;

		public int correctAnswersAll;
		public int wrongAnswersAll;

		public int favoriteCount;
		/** count of mastered words, shown as 6000 from 5969 on */
		public int masteredWordsCapped;
		/** count of mastered words */
		public int masteredWords;

		public int passedLevel1;
		public int passedLevel2;
		public int passedLevel3;
	}

	public StatisticsManager(Context context)
	{
		prefs = context.getSharedPreferences("StatisticsPreferences", Context.MODE_PRIVATE);

		stats = new StatsData();
		loaded = false;
		loading = false;

		// Construction order matters for the day count: both GameStats share the total-days and
		// last-launch keys. apply() updates the in-memory preferences at once, so only the first
		// instance built on a new day increments the count.
		defaultGameStats = new GameStats(GameStats.GameStatsType.GST_DEFAULT, prefs);
		reviewGameStats = new GameStats(GameStats.GameStatsType.GST_REVIEW, prefs);
		sessionStatsField = new SessionStats(prefs);
	}

	public interface StatsListener
	{
		void onStatsDataLoaded(StatsData stats);
		void onStatsDataError(Exception exception);
	}

	WeakReference<StatsListener> listener;

	public final void setListener(StatsListener ls)
	{
		listener = new WeakReference<>(ls);
	}

	public static final class StatsLoadTask extends BackgroundTask
	{
		WeakReference<StatisticsManager> managerRef;

		public StatsLoadTask(StatisticsManager manager)
		{
			managerRef = new WeakReference<>(manager);
		}

		/**
		 * A word counts as passed for a game type when its stat value is within 0.001 of 1.0; for
		 * example, 0.9995 passes and 0.998 does not.
		 */
		private static boolean isPassed(Word word, int gameType)
		{
			return (Math.abs(1.0 - AppGlobal.getInstance().lessonManager.getStatValue(word.wordId, gameType)) < 0.001);
		}

		private Boolean loadStats(StatsData... args)
		{
			Boolean result = false;
			// Only the first argument is filled. onResult reports manager.stats, so the filled
			// data reaches the listener only when that object was passed in.
			StatsData stats = args[0];

			StatsDatabase statsDb = StatsDatabase.getInstance((Context) null);
			statsDb.open();
			stats.favoriteCount = statsDb.countFavorites();
			statsDb.release();

			try
			{
				// Pauses the background thread for two seconds before counting; an interrupt is
				// only printed, and counting goes on.
				Thread.sleep(2000);
			}
			catch (InterruptedException exception)
			{
				exception.printStackTrace();
			}

			List<Word> allWords = AppGlobal.getInstance().gameSettings.dataManager.wordStore.getWords(0, 2, true);
			AppGlobal.getInstance();
			int statL1 = 0, statL2 = 0, statL3 = 0;
			for (Word word : allWords)
			{
				// Marked words are left out of all three passed-level counts.
				if (word.marked)
				{
					continue;
				}
				if (isPassed(word, 1))  { statL1++; }
				if (isPassed(word, 2)) { statL2++; }
				if (isPassed(word, 3)) { statL3++; }
			}
			stats.passedLevel1 = statL1;
			stats.passedLevel2 = statL2;
			stats.passedLevel3 = statL3;

			SparseArray<WordStat> statData = AppGlobal.getInstance().contentManager.getSparseData();
			int statSize = statData.size();
			int[] correct = new int[GameType.values().length];
			int[] wrong   = new int[GameType.values().length];

			for (int i = 0; i < GameType.values().length; i++)
			{
				correct[i] = 0;
				wrong[i]   = 0;
			}

			int masteredCount = 0;
			// The loop holds the array's monitor, so code that locks the same array cannot change
			// it during the count.
			synchronized (statData)
			{
				for (int i = 0; i < statSize; i++)
				{
					WordStat s = statData.valueAt(i);
					if (s.isMastered())
					{
						masteredCount++;
					}
					for (int gt = 0; gt < GameType.values().length; gt++)
					{
						GameType gameType = GameType.values()[gt];
						StatState level = s.getStat(gameType);
						// WSL_WRONG counts as wrong, and WSL_CORRECT or WSL_LEGACY count as
						// correct; any other state adds to neither total.
						if (level == StatState.WSL_WRONG)
						{
							wrong[gameType.ordinal()]++;
						}
						else if (level == StatState.WSL_CORRECT ||
								level == StatState.WSL_LEGACY)
						{
							correct[gameType.ordinal()]++;
						}
					}
				}
			}

			stats.masteredWords = masteredCount;
			stats.masteredWordsCapped = (masteredCount < 5969) ? masteredCount : 6000;

			stats.correctChoiceAnswers = correct[GameType.GAMETYPE_FIND_IMAGE.ordinal()] +
					correct[GameType.GAMETYPE_CHOOSE_WORD.ordinal()] +
					correct[GameType.GAMETYPE_MATCH_WORDS.ordinal()];

			stats.wrongChoiceAnswers   = wrong[GameType.GAMETYPE_FIND_IMAGE.ordinal()] +
					wrong[GameType.GAMETYPE_CHOOSE_WORD.ordinal()] +
					wrong[GameType.GAMETYPE_MATCH_WORDS.ordinal()];

			// Listen-and-write answers are counted in both the listen and the write totals; for
			// example, 2 correct answers there add 2 to each.
			stats.correctListenAnswers = correct[GameType.GAMETYPE_LISTEN_CHOOSE.ordinal()] +
					correct[GameType.GAMETYPE_LISTEN_WRITE.ordinal()];

			stats.wrongListenAnswers   = wrong[GameType.GAMETYPE_LISTEN_CHOOSE.ordinal()] +
					wrong[GameType.GAMETYPE_LISTEN_WRITE.ordinal()];

			stats.correctWriteAnswers = correct[GameType.GAMETYPE_WRITE_WORD.ordinal()] +
					correct[GameType.GAMETYPE_LISTEN_WRITE.ordinal()];

			stats.wrongWriteAnswers   = wrong[GameType.GAMETYPE_WRITE_WORD.ordinal()] +
					wrong[GameType.GAMETYPE_LISTEN_WRITE.ordinal()];

			// The overall totals sum five game types and leave out listen-and-write. With 3
			// listen-and-write answers, choice plus listen plus write therefore exceeds this total
			// by 6.
			stats.correctAnswersAll = correct[GameType.GAMETYPE_FIND_IMAGE.ordinal()] +
					correct[GameType.GAMETYPE_CHOOSE_WORD.ordinal()] +
					correct[GameType.GAMETYPE_MATCH_WORDS.ordinal()] +
					correct[GameType.GAMETYPE_LISTEN_CHOOSE.ordinal()] +
					correct[GameType.GAMETYPE_WRITE_WORD.ordinal()];

			stats.wrongAnswersAll   = wrong[GameType.GAMETYPE_FIND_IMAGE.ordinal()] +
					wrong[GameType.GAMETYPE_CHOOSE_WORD.ordinal()] +
					wrong[GameType.GAMETYPE_MATCH_WORDS.ordinal()] +
					wrong[GameType.GAMETYPE_LISTEN_CHOOSE.ordinal()] +
					wrong[GameType.GAMETYPE_WRITE_WORD.ordinal()];

			// If the manager was collected in the meantime, the counters are not copied and false
			// is returned, although the StatsData already holds the word counts.
			if (managerRef.get() == null)
			{
				result = false;
			}
			else
			{
				GameStats defaultStats = managerRef.get().defaultGameStats;
				stats.defaultTotalTime = defaultStats.totalTime;
				GameStats reviewStats = managerRef.get().reviewGameStats;
				stats.reviewTotalGames = reviewStats.totalGames;
				stats.reviewTotalWords = reviewStats.totalWords;
				stats.reviewTotalTime = reviewStats.totalTime;
				// Integer average over the counted days; for example, (3000 + 1500) / 3 = 1500.
				// totalDays defaults to 1 when nothing is stored.
				stats.avgTimePerDay = (defaultStats.totalTime + reviewStats.totalTime) / defaultStats.totalDays;

				SessionStats sessionStats = managerRef.get().sessionStatsField;
				stats.sessionRightAnswers = sessionStats.rightAnswers;
				stats.sessionWrongAnswers = sessionStats.wrongAnswers;
				stats.sessionWordsLearned = sessionStats.wordsLearned;

				// Progress is published only once, at 100, and only on this success path.
				publishProgress(new Integer[]{100});
				result = true;
			}
			return result;
		}

		@Override
		public final void onFailed(Exception exception)
		{
			super.onFailed(exception);
			// Without a manager the error can only be printed; otherwise the manager is reset to
			// an empty, not-loaded state before the listener hears of the error.
			if (managerRef.get() != null)
			{
				StatisticsManager manager = managerRef.get();
				manager.loaded = false;
				manager.loading = false;
				manager.sessionStats = null;
				manager.stats = new StatsData();
				if (manager.listener != null && manager.listener.get() != null)
				{
					manager.listener.get().onStatsDataError(exception);
				}
			}
			else
			{
				exception.printStackTrace();
			}
		}

		@Override
		public final Object doInBackground(Object[] args)
		{
			// The task arguments must form a StatsData array; any other array type fails this
			// cast.
			return loadStats((StatisticsManager.StatsData[])args);
		}

		@Override
		public final void onProgressUpdate(Object[] values)
		{
			super.onProgressUpdate((Integer[])values);
		}

		@Override
		public final void onResult(Object result)
		{
			// Whatever Boolean loadStats returned, a live manager is marked loaded and the
			// listener receives manager.stats.
			super.onResult((Boolean)result);
			if (managerRef.get() != null)
			{
				StatisticsManager manager = managerRef.get();
				manager.loaded = true;
				manager.loading = false;
				manager.sessionStats = null;
				if (manager.listener != null && manager.listener.get() != null)
				{
					manager.listener.get().onStatsDataLoaded(manager.stats);
				}
			}
		}
	}

	/**
	 * Running totals for one kind of play, stored under keys built from the type name plus a
	 * suffix, for example GST_REVIEW_total_games.
	 */
	public static final class GameStats
	{
		public enum GameStatsType
		{
			GST_DEFAULT,
			GST_REVIEW,
		}

		private SharedPreferences prefs;

		/**
		 * startTime is nonzero only while the timer runs; stopTimer adds the elapsed milliseconds
		 * to activeTime.
		 */
		public long startTime;
		public long totalTime, activeTime;
		public int totalWords;
		public int totalGames;
		/**
		 * Stored under one unprefixed key shared by both types, so default and review report the
		 * same day count.
		 */
		int totalDays;

		private final GameStatsType type;
		private final String keyPrefix;

		private final String totalTimeSuffix = "_total_time";
		private final String totalWordsSuffix = "_total_words";
		private final String totalGamesSuffix = "_total_games";
		private final String totalDaysKey = "gs_total_days";
		private final String lastLaunchKey = "gs_last_launch_day";

		public GameStats(GameStatsType type, SharedPreferences preferences)
		{
			this.type = type;
			prefs = preferences;
			activeTime = 0;
			startTime = 0;

			keyPrefix = this.type.toString();

			// With nothing stored, the first launch starts at one day.
			totalDays = prefs.getInt(totalDaysKey, 1);
			totalTime = prefs.getLong(keyPrefix + totalTimeSuffix, 0);
			totalGames = prefs.getInt(keyPrefix + totalGamesSuffix, 0);
			totalWords = prefs.getInt(keyPrefix + totalWordsSuffix, 0);

			Calendar cal1 = new GregorianCalendar();
			long lastLaunch = prefs.getLong(lastLaunchKey, 0);
			// A first launch records the current time as the last launch, so it is not counted as
			// a new day.
			if (lastLaunch == 0) {
				lastLaunch = System.currentTimeMillis();
				saveLastLaunchDay();
			}
			cal1.setTimeInMillis(lastLaunch);

			// get the current date
			Calendar cal2 = new GregorianCalendar();

			boolean newDay;

			// check if cal1 and cal2
			// are in the same year
			newDay = cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR);

			// if they are in the same year then
			// if they are in the same day of the year
			// they must be the same date
			if (!newDay)
			{
				newDay = cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR);
			}

			// On a new day the launch time moves to now and totalDays goes up by one and is saved;
			// for example, a stored 4 becomes 5. Several missed days still add only one.
			if (newDay)
			{
				saveLastLaunchDay();
				totalDays++;
				saveTotalDays();
			}
		}

		/**
		 * prefs stays null here, so the save methods write nothing for an instance built from
		 * JSON.
		 */
		public GameStats(GameStatsType type, JSONArray data) throws JSONException
		{
			this.type = type;
			keyPrefix = this.type.toString();
			activeTime = 0;
			startTime = 0;

			totalTime = data.getLong(0);
			totalDays = data.getInt(1);
			totalWords = data.getInt(2);
			totalGames = data.getInt(3);
		}

		private void saveLastLaunchDay()
		{
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(lastLaunchKey, System.currentTimeMillis());
				editor.apply();
			}
		}

		private void saveTotalDays()
		{
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(totalDaysKey, totalDays);
				editor.apply();
			}
		}

		/**
		 * The element order must match the JSON constructor: total time, days, words, games.
		 */
		public final JSONArray toJsonArray()
		{
			JSONArray result = new JSONArray();
			result.put(totalTime);
			result.put(totalDays);
			result.put(totalWords);
			result.put(totalGames);
			return result;
		}

		/**
		 * Each total keeps the larger of the two values; for example, 5 games here and 8 in other
		 * gives 8. A null other changes nothing, and the results are saved only if this instance
		 * has preferences.
		 */
		public final void mergeFrom(GameStats other)
		{
			if (other != null)
			{
				totalTime = Math.max(totalTime, other.totalTime);
				totalDays = Math.max(totalDays, other.totalDays);
				totalWords = Math.max(totalWords, other.totalWords);
				totalGames = Math.max(totalGames, other.totalGames);
				saveTotalTime();
				saveTotalDays();
				saveTotalWords();
				saveTotalGames();
			}
		}

		public final void stopTimer()
		{
			// A zero startTime means the timer is not running, so a second stop adds nothing.
			if (startTime != 0)
			{
				activeTime += (System.currentTimeMillis() - startTime);
				startTime = 0;
			}
		}

		public final void saveTotalTime()
		{
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(keyPrefix + totalTimeSuffix, totalTime);
				editor.apply();
			}
		}

		public final void saveTotalGames()
		{
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(keyPrefix + totalGamesSuffix, totalGames);
				editor.apply();
			}
		}

		public final void saveTotalWords()
		{
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(keyPrefix + totalWordsSuffix, totalWords);
				editor.apply();
			}
		}
	}

	/**
	 * Today's answer and learning counts: they carry over between launches on the same calendar
	 * day and reset to zero on the first launch of a new day.
	 */
	public static final class SessionStats
	{
		public int rightAnswers;
		public int wrongAnswers;
		public int wordsLearned;

		private SharedPreferences prefs;
		/**
		 * Uses its own last-launch key, separate from the GameStats one, so the two day checks do
		 * not affect each other.
		 */
		private final String lastLaunchKey = "ts_last_launch_day";
		private final String rightAnswersKey = "ts_right_answers";
		private final String wrongAnswersKey = "ts_wrong_answers";
		private final String wordsLearnedKey = "ts_words_learned";

		public SessionStats(SharedPreferences sp)
		{
			prefs = sp;

			Calendar cal1 = new GregorianCalendar();
			long lastLaunch = prefs.getLong(lastLaunchKey, 0);
			// A first launch stores the current time, so the check below sees the same day and
			// loads the zero defaults.
			if (lastLaunch == 0)
			{
				lastLaunch = System.currentTimeMillis();
				saveLastLaunchDay();
			}
			cal1.setTimeInMillis(lastLaunch);

			// get the current date
			Calendar cal2 = new GregorianCalendar();

			boolean newDay;

			// a new day unless day, month and year all match
			newDay = !(
					(cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) &&
					(cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) &&
					(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
			);

			// The zeroed counters are written back at once; otherwise a later launch on the same
			// day would load the previous day's stored counts.
			if (newDay)
			{
				rightAnswers = 0;
				wrongAnswers = 0;
				wordsLearned = 0;
				saveLastLaunchDay();
				saveRightAnswers();
				saveWrongAnswers();
				saveWordsLearned();
			}
			else
			{
				rightAnswers = prefs.getInt(rightAnswersKey, 0);
				wrongAnswers = prefs.getInt(wrongAnswersKey, 0);
				wordsLearned = prefs.getInt(wordsLearnedKey, 0);
			}
		}

		private void saveLastLaunchDay()
		{
			// Unlike the GameStats save methods, these do not check prefs; the constructor sets it
			// from its argument.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(lastLaunchKey, System.currentTimeMillis());
			editor.apply();
		}

		public final void saveRightAnswers()
		{

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(rightAnswersKey, rightAnswers);
			editor.apply();
		}

		public final void saveWrongAnswers()
		{

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(wrongAnswersKey, wrongAnswers);
			editor.apply();
		}

		public final void saveWordsLearned()
		{

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(wordsLearnedKey, wordsLearned);
			editor.apply();
		}
	}
}
