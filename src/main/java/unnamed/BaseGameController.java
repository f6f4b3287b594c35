/*
 * Drives one set of game pages: it exposes the loaded words to a pager, turns each answer into
 * word-state changes and session counters, and at the end of a level turns the page state into a
 * score that is saved and checked against achievements. Loading starts in safeSetAdapter, which
 * registers the controller as a listener on the shared GameModel. Progress and completion then
 * arrive through the StateListener callbacks, and getCount reports words only after a successful
 * completion. Subclasses supply getItem and override reload to drop their own caches before the
 * base reshuffle.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class BaseGameController implements GameModel.StateListener {
    /**
     * Word source shared with subclasses, which cast it to their own model type; it is also the
     * object this controller registers on while loading.
     */
    public final GameModel session;

    final GamePager<? extends BaseGameController> setup;

    /**
     * Loading callback kept for one load only: set in safeSetAdapter and cleared at the end of
     * onLoadComplete.
     */
    private GamePager.LoadingHost listener;
    /**
     * Set true only after a successful load; safeSetAdapter resets it.
     */
    public boolean loaded = false;
    /**
     * Last page selected in the pager; it stays -1 until onPageSelected runs.
     */
    int position;

    public BaseGameController(GamePager<? extends BaseGameController> setup, GameModel session) {
        this.session = session;
        this.setup = setup;
        listener = null;
        position = -1;
    }

    protected abstract Word getItem(int index);

    // Shuffle weight of a word by its learning state: new words first, wrong ones randomly ahead of known ones.
    static int pickWeight(WordStat.StatState state, Random random) {
        switch (state) {
            case WSL_NONE:
                return 1000;
            case WSL_CORRECT:
            case WSL_LEGACY:
                return 1;
            case WSL_WRONG:
                // Gives 1 to 100, so a wrongly answered word weighs at least as much as a known
                // word (1) and less than a new one (1000); states not listed weigh 0.
                return random.nextInt(100) + 1;
            default:
                return 0;
        }
    }

    public int getCount() {
        // Reports no pages until loading succeeds, so the pager stays empty while the model fills
        // its word list.
        return loaded ? session.words.size() : 0;
    }

    /**
     * A right answer counts only while the word's answer counter is zero or less. Once any wrong
     * answer is recorded for the word, a later right answer changes neither its state nor the
     * counters nor the statistics. Each wrong answer increments the per-word counter and marks the
     * word wrong. The global right and wrong tallies are updated and saved for every game type
     * except vocabulary.
     */
    public final void recordAnswer(int wordId, boolean isRightAnswer) {
        GamePager.PageState state = setup.state;
        boolean isVocab = setup.getGameType() == Game.GameType.GAMETYPE_VOCABULARY;
        if (isRightAnswer) {
            if (state.answers.get(wordId) <= 0) {
                state.lastIndex++;
                session.applyWordState(wordId, WordStat.StatState.WSL_CORRECT);
                if (!isVocab) {
                    StatisticsManager.SessionStats answerStats = AppGlobal.getInstance().trackingManager.sessionStatsField;
                    answerStats.rightAnswers++;
                    answerStats.saveRightAnswers();
                }
            }
        } else {
            state.answers.put(wordId, state.answers.get(wordId) + 1);
            state.firstIndex++;
            session.applyWordState(wordId, WordStat.StatState.WSL_WRONG);
            if (!isVocab) {
                StatisticsManager.SessionStats answerStats = AppGlobal.getInstance().trackingManager.sessionStatsField;
                answerStats.wrongAnswers++;
                answerStats.saveWrongAnswers();
            }
        }
    }

    public void onPageSelected(ViewPager pager, int position) {
        this.position = position;
    }

    public void bindSession(GameFragment gameFragment) {

    }

    /**
     * hits is the share of words without a wrong answer, in tenths of a percent, with a floor of
     * 100; vocabulary always gets 1000. For example, 10 words with 2 answered wrongly give
     * |10-2|/10*1000 = 800. Compound word lists only notify listeners. Otherwise the stat for this
     * game mode is updated and reported only when the new value beats the stored score, and the
     * boolean tells listeners whether that happened.
     */
    void prepareLevel(GamePager.PageState pageState) {
        pageState.score = AppGlobal.getInstance().lessonManager.getScore(session.getGameMode(), session.config.wordListId, AppGlobal.getInstance().preferences.getDifficulty());
        int mTotal = pageState.getSize();
        int wrongCount = 0;
        for (int i2 = 0; i2 < pageState.answers.size(); i2++) {
            if (pageState.answers.valueAt(i2) > 0) {
                wrongCount++;
            }
        }
        // An empty page state divides 0 by 0; the NaN casts to 0, so hits becomes 100.
        int mPercentage = Math.max(100, (int) ((double) Math.abs(mTotal - wrongCount) / pageState.getSize() * 1000.0));
        if (session.getGameMode() == Game.GameType.GAMETYPE_VOCABULARY) {
            mPercentage = 1000;
        }
        pageState.hits = mPercentage;
        GameModel session = this.session;
        if (Word.WordListUtils.isCompoundId(session.config.wordListId)) {
            session.notifyListeners(false);
            return;
        }

        AppGlobal.getInstance().contentManager.storeData(session.wordStats);
        int ordinal = session.getGameMode().ordinal();
        // Stats are keyed by the game mode's ordinal; a missing entry is created and put into the
        // same map.
        WordStat mOldStat = session.wordStats.get(ordinal);
        if (mOldStat == null) {
            mOldStat = new WordStat(ordinal, session.config.wordListId);
            session.wordStats.put(ordinal, mOldStat);
        }
        int level = AppGlobal.getInstance().preferences.getDifficulty();
        // No improvement over the stored score at the current difficulty: nothing is saved and
        // listeners get false.
        if (PlayerStats.computeScore(mOldStat.stats, level) >= mPercentage) {
            session.notifyListeners(false);
        } else {
            mOldStat.setStatBits(mPercentage, level);
            UserProgress lessonManager = AppGlobal.getInstance().lessonManager;
            // Builds the record for the parent from the user's existing stats, then overwrites
            // this word's count before handing it to the lesson manager.
            PlayerStats serverStat = new PlayerStats(mOldStat.parentId, lessonManager.userStats.get(mOldStat.parentId));
            serverStat.setCount(mOldStat.wordId, mOldStat.stats);
            lessonManager.recordStat(serverStat);
            session.notifyListeners(true);
            // Achievements are re-evaluated only after a saved improvement.
            checkForAchievements();
        }

    }

    /**
     * Updates three kinds of achievement and then pushes all queued changes at once: a count of
     * mastered words, a per-category goal for the current difficulty, and a per-difficulty set of
     * game types played.
     */
    private void checkForAchievements() {
        AchievementsManager mgr = AppGlobal.getInstance().stateManager;
        SparseArray<WordStat> stats = AppGlobal.getInstance().contentManager.getSparseData();
        int count_mast = 0;
        for (int i1 = 0; i1 < stats.size(); i1++) {
            WordStat stat = stats.valueAt(i1);
            boolean isMastered = true;
            for (int i = 0; i < Game.GameType.values().length; i++) {
                Game.GameType gt = Game.GameType.values()[i];
                if (gt != Game.GameType.GAMETYPE_INVALID) {
                    // A word is mastered when every game type except GAMETYPE_INVALID reports
                    // correct or legacy; the loop stops at the first type that does not.
                    isMastered &= stat.getStat(gt) == WordStat.StatState.WSL_CORRECT || stat.getStat(gt) == WordStat.StatState.WSL_LEGACY;
                    if (!isMastered) break;
                }
            }
            if (isMastered) {
                count_mast++;
            }
        }
        for (Goal.ValueGoal ca : mgr.countAchievements) {
            // Count goals only move forward: a goal restarts at the new count only when that count
            // exceeds its progress.
            if (ca.progress < count_mast) {
                ca.start(count_mast, ca.target);
                mgr.pendingUpdates.add(ca);
            }
        }
        int wordListId = session.config.wordListId;
        Game.GameType type = session.getGameMode();
        int index = AppGlobal.getInstance().preferences.getDifficulty();
        {
            Course.CategoryStore courses = AppGlobal.getInstance().gameSettings.dataManager.wordStore;
            int categoryId = courses.categoryOf(wordListId);
            // Goal for the current difficulty in the category of the played list; reached goals
            // are left untouched.
            Goal.SimpleGoal ga = mgr.diffAchievementsByCategory.get(categoryId).get(index);
            if (!ga.isReached()) {
                List<Word> words = courses.getWords(categoryId, 2, false);
                List<PlayerStats> stats2 = new ArrayList<>(words.size());
                for (Word word : words) {
                    UserProgress lessonManager = AppGlobal.getInstance().lessonManager;
                    int wordId = word.wordId;
                    PlayerStats stats3;
                    if (lessonManager.userStats == null) {
                        stats3 = null;
                    } else {
                        stats3 = lessonManager.userStats.get(wordId);
                    }
                    if (stats3 != null) {
                        stats2.add(stats3);
                    }
                }
                // Progress is rebuilt from zero by adding, for each of the user's stats among the
                // category's words, its non-zero count at this difficulty. Words without stats are
                // skipped, and the goal is queued only if some word contributes.
                ga.start(0, ga.target);
                for (PlayerStats stats3 : stats2) {
                    int i2 = stats3.countNonZero(index);
                    if (i2 > 0) {
                        ga.addProgress(i2);
                        mgr.pendingUpdates.add(ga);
                    }
                }

            }
        }
        {
            Goal.SetGoal sg = mgr.typeAchievementsByType.get(index);
            // The set goal for this difficulty records the current game type once, and it is
            // queued only when the type is new.
            if (!sg.isReached() && !sg.contains(type)) {
                sg.add(type);
                mgr.pendingUpdates.add(sg);
            }
        }
        mgr.pushPendingUpdates();
    }


    public final void safeSetAdapter(GamePager.LoadingHost callback) {
        loaded = false;
        listener = callback;
        GameModel session = this.session;
        // The contains check keeps the controller from being registered twice when a load is
        // restarted before the previous one completes.
        if (!session.listeners.contains(this)) {
            session.listeners.add(this);
        }
        this.session.startLoading();
    }

    @Override
    public final void onLoadProgress(int progress) {
        if (listener != null) {
            // Progress sent to the host is capped at 100 out of 100.
            listener.onLoadingDataProgress(Math.min(progress, 100), 100);
        }
    }

    @Override
    public void onLoadComplete(boolean success) {
        // Unregisters first, so each registration yields at most one completion callback.
        session.removeListener(this);
        if (success) {
            loaded = true;
            if (listener != null) {
                listener.onLoadingDataFinished();
            }
        } else {
            if (listener != null) {
                listener.onLoadingDataException(session.exception);
            } else {
                // Without a host to receive the failure, the model's exception is rethrown wrapped
                // in an unchecked exception.
                throw new RuntimeException(session.exception);
            }
        }
        // The host is released after every completion, so each new load needs a new callback.
        listener = null;
    }

    public void reload() {
        // createRandomSeed is called with true before onWordsReady, which in the plans shown calls
        // it again with false and rebuilds the page order and per-page seeds.
        session.createRandomSeed(true);
        session.onWordsReady();
    }

    public Word getCurrentItem() {
        // Uses the position from the last onPageSelected, which is -1 until a page is selected.
        return getItem(position);
    }
}
