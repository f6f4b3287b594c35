/*
 * Tracks game achievements against the Play Games achievement service. The constructor builds a
 * fixed catalog of goals: three level goals, six word-count goals and 45 per-category goals (15
 * categories, three levels each), all indexed by their resource string in achievementsById.
 * onSnapshotLoaded copies server state into that catalog. setProgress, plus the public fields
 * gamesClient and progressByCategory set from outside, supply local stats. applyPendingProgress
 * folds those stats into the goals once, when every input is present, and records each changed
 * goal in pendingUpdates. pushPendingUpdates then sends unlocks and step increments. Both
 * onSnapshotLoaded and setProgress call applyPendingProgress, so whichever of the two arrives last
 * triggers it.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AchievementsManager implements GameServicesManager.SnapshotCallback {
    /**
     * Source of the word store whose categoryOf maps a PlayerStats key to a category id; set from
     * outside and cleared to null once progress has been applied.
     */
    public Course gamesClient;
    /**
     * Goals changed since the last push; being a set, the same goal object touched by several
     * stats entries is sent once.
     */
    public Set<Goal> pendingUpdates;
    /**
     * When true, setProgress and applyPendingProgress return at once, leaving every goal
     * untouched.
     */
    public boolean disabled;
    /**
     * Level goals keyed by their level, 1 to 3.
     */
    public SparseArray<Goal.SetGoal> typeAchievementsByType;
    public List<Goal.ValueGoal> countAchievements;
    /**
     * Category id to a second map from level (1 to 3) to that category's goal.
     */
    public SparseArray<SparseArray<Goal.SimpleGoal>> diffAchievementsByCategory;
    /**
     * Per-word stats used only to count fully completed words; set from outside and cleared after
     * processing.
     */
    public SparseArray<WordStat> progressByCategory;
    List<PlayerStats> gameProgressList;
    /**
     * Set true only by a successful snapshot and false by a snapshot error; applyPendingProgress
     * waits until it is true, so server state is merged before local progress is added.
     */
    boolean achievementsLoaded;
    private Context context;
    /**
     * One-shot latch: once set it is never cleared here, so local progress is applied at most once
     * per instance.
     */
    private boolean achievementsProcessed;
    /**
     * Keyed by goal name, which is the achievement id string from resources; the same string is
     * matched against server ids and passed to unlock and increment.
     */
    private Map<String, Goal> achievementsById;
    private List<Goal.SetGoal> typeAchievements;
    private List<Goal.SimpleGoal> diffAchievements;

    public AchievementsManager(Context context) {
        this.context = context;
        this.achievementsProcessed = false;
        this.pendingUpdates = new HashSet<>();
        this.achievementsLoaded = false;
        this.disabled = false;
        Resources r = this.context.getResources();

        this.achievementsById = new HashMap<>();
        //region type types
        this.typeAchievements = new ArrayList<>(3);
        // Level goals are appended in ascending level order, which lets SparseArray.append add
        // each at the end of its key array.
        this.typeAchievementsByType = new SparseArray<>(3);
        Goal.SetGoal aType = new Goal.SetGoal(r.getString(R.string.achievement_level_1));
        aType.level = 1;
        this.addTypeAchievement(aType);
        aType = new Goal.SetGoal(r.getString(R.string.achievement_level_2));
        aType.level = 2;
        this.addTypeAchievement(aType);
        aType = new Goal.SetGoal(r.getString(R.string.achievement_level_3));
        aType.level = 3;
        this.addTypeAchievement(aType);
        //endregion
        //region word achievements
        this.countAchievements = new ArrayList<>(6);

        // Word-count targets rise in steps; the last goal's target is a fixed count rather than a
        // multiple of 1000.
        Goal.ValueGoal cAmount = new Goal.ValueGoal(r.getString(R.string.achievement_words_1000));
        cAmount.start(0, 1000);
        this.addCountAchievement(cAmount);
        cAmount = new Goal.ValueGoal(r.getString(R.string.achievement_words_2000));
        cAmount.start(0, 2000);
        this.addCountAchievement(cAmount);
        cAmount = new Goal.ValueGoal(r.getString(R.string.achievement_words_3000));
        cAmount.start(0, 3000);
        this.addCountAchievement(cAmount);
        cAmount = new Goal.ValueGoal(r.getString(R.string.achievement_words_4000));
        cAmount.start(0, 4000);
        this.addCountAchievement(cAmount);
        cAmount = new Goal.ValueGoal(r.getString(R.string.achievement_words_5000));
        cAmount.start(0, 5000);
        this.addCountAchievement(cAmount);
        cAmount = new Goal.ValueGoal(r.getString(R.string.achievement_words_all));
        cAmount.start(0, 5969);
        this.addCountAchievement(cAmount);

        ///endregion

        //region category achievements
        this.diffAchievements = new ArrayList<>(3 * 15);
        this.diffAchievementsByCategory = new SparseArray<>(3 * 15);

        // One less than the number of GameType values, because GAMETYPE_INVALID is one of them and
        // the progress loops skip it; per-category targets scale with this count.
        int gameCount = Game.GameType.values().length - 1;

        Goal.SimpleGoal catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_8_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 8;
        // All three levels of a category share one target, the category factor times the game-type
        // count; with, for example, four valid game types this category's target is 4 * 11 = 44.
        catAchieve.start(0, gameCount * 11);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_8_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 8;
        catAchieve.start(0, gameCount * 11);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_8_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 8;
        catAchieve.start(0, gameCount * 11);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_21_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 21;
        catAchieve.start(0, gameCount * 6);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_21_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 21;
        catAchieve.start(0, gameCount * 6);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_21_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 21;
        catAchieve.start(0, gameCount * 6);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_28_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 28;
        catAchieve.start(0, gameCount * 8);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_28_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 28;
        catAchieve.start(0, gameCount * 8);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_28_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 28;
        catAchieve.start(0, gameCount * 8);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_39_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 39;
        catAchieve.start(0, gameCount * 17);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_39_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 39;
        catAchieve.start(0, gameCount * 17);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_39_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 39;
        catAchieve.start(0, gameCount * 17);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_58_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 58;
        catAchieve.start(0, gameCount * 4);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_58_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 58;
        catAchieve.start(0, gameCount * 4);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_58_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 58;
        catAchieve.start(0, gameCount * 4);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_63_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 63;
        catAchieve.start(0, gameCount * 7);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_63_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 63;
        catAchieve.start(0, gameCount * 7);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_63_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 63;
        catAchieve.start(0, gameCount * 7);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_72_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 72;
        catAchieve.start(0, gameCount * 12);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_72_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 72;
        catAchieve.start(0, gameCount * 12);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_72_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 72;
        catAchieve.start(0, gameCount * 12);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_85_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 85;
        catAchieve.start(0, gameCount * 6);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_85_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 85;
        catAchieve.start(0, gameCount * 6);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_85_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 85;
        catAchieve.start(0, gameCount * 6);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_92_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 92;
        catAchieve.start(0, gameCount * 4);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_92_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 92;
        catAchieve.start(0, gameCount * 4);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_92_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 92;
        catAchieve.start(0, gameCount * 4);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_97_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 97;
        catAchieve.start(0, gameCount * 7);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_97_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 97;
        catAchieve.start(0, gameCount * 7);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_97_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 97;
        catAchieve.start(0, gameCount * 7);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_105_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 105;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_105_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 105;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_105_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 105;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_116_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 116;
        catAchieve.start(0, gameCount * 18);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_116_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 116;
        catAchieve.start(0, gameCount * 18);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_116_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 116;
        catAchieve.start(0, gameCount * 18);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_135_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 135;
        catAchieve.start(0, gameCount * 11);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_135_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 135;
        catAchieve.start(0, gameCount * 11);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_135_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 135;
        catAchieve.start(0, gameCount * 11);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_147_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 147;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_147_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 147;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_147_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 147;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_158_level_1));
        catAchieve.level = 1;
        catAchieve.categoryId = 158;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_158_level_2));
        catAchieve.level = 2;
        catAchieve.categoryId = 158;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);

        catAchieve = new Goal.SimpleGoal(r.getString(R.string.achievement_category_158_level_3));
        catAchieve.level = 3;
        catAchieve.categoryId = 158;
        catAchieve.start(0, gameCount * 10);
        this.addCategoryAchievement(catAchieve);
        //endregion
    }

    /**
     * Registers a category goal in the flat list, the id map and the nested category map, creating
     * the inner level map on first use. Each category's levels arrive as 1, 2, 3, so append keeps
     * the keys sorted; a repeated name replaces the earlier entry in achievementsById only.
     */
    private void addCategoryAchievement(Goal.SimpleGoal achievement) {
        this.diffAchievements.add(achievement);
        this.achievementsById.put(achievement.name, achievement);
        SparseArray<Goal.SimpleGoal> cDiffAch = this.diffAchievementsByCategory.get(achievement.categoryId, null);
        if (cDiffAch == null) {
            cDiffAch = new SparseArray<>(3);
            this.diffAchievementsByCategory.append(achievement.categoryId, cDiffAch);
        }
        cDiffAch.append(achievement.level, achievement);
    }

    /**
     * Registers a level goal in the list, the id map and the by-level map.
     */
    private void addTypeAchievement(Goal.SetGoal achievement) {
        this.typeAchievements.add(achievement);
        this.achievementsById.put(achievement.name, achievement);
        this.typeAchievementsByType.append(achievement.level, achievement);
    }

    /**
     * Count goals are kept only in the list and id map, since applyPendingProgress walks them all.
     */
    private void addCountAchievement(Goal.ValueGoal achievement) {
        this.countAchievements.add(achievement);
        this.achievementsById.put(achievement.name, achievement);
    }

    @Override
    public final void onSnapshotError() {
        this.achievementsLoaded = false;
    }

    @Override
    public final void onSnapshotLoaded(final Achievements.LoadAchievementsResult snapshotResult) {
        this.achievementsLoaded = true;
        AchievementBuffer buffer = snapshotResult.getAchievements();
        for (int i = 0; i < buffer.getCount(); ++i) {
            Achievement achievement = buffer.get(i);
            String id = achievement.getAchievementId();
            boolean unlocked = (achievement.getState() == 0);
            boolean incremental = (achievement.getType() == 1);
            int steps = 0;
            if (incremental) {
                steps = achievement.getCurrentSteps();
            }

            Goal goal = this.achievementsById.get(id);
            if (goal == null) {
                continue;
            }

            if (unlocked) {
                goal.reached = true;
            }

            if (incremental) {
                goal.incremental = true;
                goal.currentSteps = Math.min(steps, 100);
                goal.totalSteps = 100;
                if (goal.currentSteps == goal.totalSteps) {
                    goal.reached = true;
                }
            }
        }

        // Safe to release here because the goals keep only copied ints and booleans, not
        // references into the buffer.
        buffer.release();
        snapshotResult.release();

        // Snapshot arrival may be the last missing input, so progress is applied and pushed right
        // away.
        applyPendingProgress();
        pushPendingUpdates();
    }

    /**
     * Stores the stats list and tries to apply it; nothing happens until the snapshot, gamesClient
     * and progressByCategory are all present.
     */
    public final void setProgress(List<PlayerStats> stats) {
        if (this.disabled) {
            return;
        }
        this.gameProgressList = stats;
        applyPendingProgress();
    }

    /**
     * Runs once, only after all inputs are set, the snapshot has loaded and the instance is
     * enabled. The latch is set before the work so that a later call does nothing.
     */
    public final void applyPendingProgress() {
        if (this.gameProgressList == null || this.progressByCategory == null
                || this.gamesClient == null || !this.achievementsLoaded) {
            return;
        }

        if (this.disabled) {
            return;
        }

        if (this.diffAchievementsByCategory == null || this.typeAchievementsByType == null) {
            Analytics.logException(new Exception("Achivements data not initialized"), false);
            return;
        }

        if (this.achievementsProcessed) {
            return;
        }

        this.achievementsProcessed = true;

        for (PlayerStats ps : this.gameProgressList) {
            // difficulties
            int categoryId = this.gamesClient.wordStore.categoryOf(ps.key);
            SparseArray<Goal.SimpleGoal> achMap = this.diffAchievementsByCategory.get(categoryId);
            if (achMap == null) {
                Analytics.logException(new Exception("no catDiffAMap for: " + categoryId), false);
                continue;
            }

            for (int diff = 1; diff <= 3; ++diff) {
                // Every category present in the map has all three levels, so this get does not
                // return null for levels 1 to 3.
                Goal.SimpleGoal a = achMap.get(diff);
                if (a.isReached()) {
                    continue;
                }
                // The count for this level is added to whatever progress the goal already has; an
                // entry with zero adds nothing and is not queued.
                int count = ps.countNonZero(diff);
                if (count > 0) {
                    a.addProgress(count);
                    this.pendingUpdates.add(a);
                }
            }

            //type achievements
            for (int diff = 1; diff <= 3; ++diff) {
                // A level goal collects each valid game type that has a nonzero count at that
                // level; it is queued only when a type not yet in its set is added.
                Goal.SetGoal a = this.typeAchievementsByType.get(diff);
                if (a.isReached()) {
                    continue;
                }

                for (Game.GameType type : Game.GameType.values()) {
                    if (type == Game.GameType.GAMETYPE_INVALID) {
                        continue;
                    }

                    if (ps.getCount(diff, type) > 0) {
                        if (!a.contains(type)) {
                            a.add(type);
                            this.pendingUpdates.add(a);
                        }
                    }
                }
            }
        }

        // word achievements
        int completedWords = 0;
        // A word counts as completed only when every valid game type's stat is WSL_CORRECT or
        // WSL_LEGACY; the inner loop stops at the first other state. For example, three word stats
        // of which two are complete for every type give completedWords = 2.
        for (int wi = 0; wi < this.progressByCategory.size(); ++wi) {
            WordStat ws = this.progressByCategory.valueAt(wi);
            boolean completed = true;
            for (int i = 0; i < Game.GameType.values().length; ++i) {
                Game.GameType gt = Game.GameType.values()[i];
                if (gt == Game.GameType.GAMETYPE_INVALID) {
                    continue;
                }
                completed = completed && (ws.getStat(gt) == WordStat.StatState.WSL_CORRECT
                        || ws.getStat(gt) == WordStat.StatState.WSL_LEGACY);
                if (!completed) {
                    break;
                }
            }
            if (completed) {
                completedWords += 1;
            }
        }

        for (Goal.ValueGoal a : this.countAchievements) {
            // Count goals only move forward: progress is raised to completedWords when higher, and
            // the existing target is kept.
            if (a.progress < completedWords) {
                a.start(completedWords, a.target);
                this.pendingUpdates.add(a);
            }
        }

        // Inputs are dropped after the one pass so they are not held by this object.
        this.gamesClient = null;
        this.progressByCategory = null;
        this.gameProgressList = null;
    }

    /**
     * Sends every queued goal when the games manager reports a connection; when it does not, the
     * queue is kept for a later call. Reached goals are unlocked. A goal marked incremental by the
     * snapshot is sent the difference between its progress as a percentage and its server steps.
     * For example, progress 30 of target 44 gives (int)(68.18) = 68, and with 50 server steps an
     * increment of 18 is sent.
     */
    public final void pushPendingUpdates() {
        if (!AppGlobal.getInstance().gamesManager.isConnected()) {
            return;
        }

        for (Goal goal : this.pendingUpdates) {
            GameServicesManager manager = AppGlobal.getInstance().gamesManager;
            if (manager.gameHelper != null && manager.gameHelper.getApiClient().isConnected()) {
                if (goal.isReached()) {
                    Games.Achievements.unlock(manager.gameHelper.getApiClient(), goal.name);
                }
                if (goal.incremental) {
                    // steps are reported as percent of the target
                    int percent = (int) (goal.progress * 1.0 / goal.target * 100.0);
                    if (percent > goal.currentSteps && percent > 0) {
                        Games.Achievements.increment(manager.gameHelper.getApiClient(), goal.name, percent - goal.currentSteps);
                    }
                }
            }
        }

        // The queue is emptied after the loop, including goals skipped because the inner client
        // check failed.
        this.pendingUpdates.clear();
    }
}
