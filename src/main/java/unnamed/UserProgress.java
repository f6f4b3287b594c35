/*
 * Tracks per-word PlayerStats and derives totals and averages from them. recordStat is the central
 * update: for each difficulty it adjusts the star total in totalPoints and stores the fraction of
 * game types played in statValues, then refreshes its group's average and saves the stat.
 * collectRewards merges incoming stats with stored ones before recording them. recommendedLevel
 * combines the star totals with flags from AppGlobal's preferences. Every map must be set up
 * before use, and userStats, totalPoints and statValues are dereferenced without null checks on
 * the recording path.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public final class UserProgress
{
    public static final int[] difficulties =
    {
        1,
        2,
        3
    };

    /**
     * Star totals per difficulty, not raw points, because recordStat adds starsFor deltas here.
     */
    SparseIntArray totalPoints;
    public SparseArray<PlayerStats> userStats;
    public SparseArray<SparseArray<Double>> statValues;
    public SparseArray<SparseArray<Double>> averages;
    public SparseIntArray statGroupIndex;
    public SparseArray<List<Integer>> groupMembers;

    /**
     * Skips the first GameType. Each other type with at least 100 points earns
     * round(points*3/1000) stars, clamped to 1..3. So 100 gives round(0.3) = 0, raised to 1; 500
     * gives round(1.5) = 2; 2000 gives 6, capped at 3.
     */
    private static int starsFor(PlayerStats stat, int difficulty)
    {
        int stars = 0;
        for (int i = 1; i < Game.GameType.values().length; i++)
        {
            int points = stat.getCount(difficulty, Game.GameType.values()[i]);
            if (points >= 100)
            {
                stars += Math.max(1, Math.min(3, (int) Math.round((points * 3 * 1.0) / 1000)));
            }
        }
        return stars;
    }

    void updateAverages(PlayerStats playerStats)
    {
        if (averages == null)
            return;
        // A key missing from statGroupIndex maps to group 0. A group with no member list is logged
        // and skipped.
        int group = statGroupIndex.get(playerStats.key);
        List<Integer> members = groupMembers.get(group);
        if (members == null)
        {
            String msg = "Invalid stat: " + playerStats.toString();
            Analytics.logException(new IllegalArgumentException(msg), false);
            return;
        }

        for (int difficulty : difficulties)
        {
            double sum = 0.0;
            for (int i = 0; i < members.size(); i++)
            {
                int otherKey = members.get(i);
                if (statValues.get(otherKey) == null)
                {
                    continue;
                }
                if (statValues.get(otherKey).get(difficulty) == null)
                {
                    continue;
                }
                sum += statValues.get(otherKey).get(difficulty);
            }

            // Members with no value are left out of the sum but still count in the divisor. With 4
            // members holding 1.0 and 0.5, the average is 1.5 / 4 = 0.375. The averages entry for
            // the group must already exist.
            double value = sum / (members.size());
            averages.get(group).put(difficulty, value);
        }
    }

    /**
     * Looks up statValues directly by the given key. Returns 0 when the key or difficulty has no
     * value.
     */
    public final double getStatValue(int statGroup, int difficulty)
    {
        if (statValues.get(statGroup) == null)
        {
            return 0;
        }
        Double value = statValues.get(statGroup).get(difficulty);
        if (value == null)
        {
            return 0;
        }
        else
        {
            return value;
        }
    }

    /**
     * Checks run in priority order. Update flag, "ulu" or ad-free days give 3, as do 500 stars at
     * difficulty 2. Next, 1000 stars at difficulty 1 gives 2, and so does a like or in-app days.
     * Anything else gives 1.
     */
    public final int recommendedLevel()
    {
        if (userStats == null)
        {
            throw new IllegalStateException("user progress not valid");
        }

        if (AppGlobal.getInstance().preferences.isUpdateFlag()
            || AppGlobal.getInstance().preferences.isUlu()
            || AppGlobal.getInstance().preferences.getAdFreeDaysLeft() > 0)
        {
            return 3;
        }
        if (getPoints(2) >= 500)
        {
            return 3;
        }
        if (getPoints(1) >= 1000)
        {
            return 2;
        }
        if (AppGlobal.getInstance().preferences.isFbLiked()
            || AppGlobal.getInstance().preferences.getInAppDaysLeft() > 0)
        {
            return 2;
        }
        return 1;
    }

    public final int getPoints(int difficulty)
    {
        return totalPoints == null ? 0 : totalPoints.get(difficulty);
    }

    public final int getScore(Game.GameType type, int key, int difficulty)
    {
        PlayerStats stat = userStats.get(key);
        return stat == null ? 0 : stat.getCount(difficulty, type);
    }

    /**
     * A stat that already exists yields rewards only when merging the stored one into it reports a
     * change; a new stat always yields them. Each non-null stat is recorded afterwards, so the
     * merge sees the previous state.
     */
    public final List<WordStat> collectRewards(List<PlayerStats> stats)
    {
        List<WordStat> rewards = new ArrayList<WordStat>();
        for (PlayerStats s : stats)
        {
            if (s == null)
                continue;
            PlayerStats prev = userStats.get(s.key);
            if (prev != null)
            {
                if (s.mergeFrom(prev))
                {
                    rewards.addAll(((PlayerStats.StatsConverter) null).toWordEntries(s));
                }
            }
            else
            {
                rewards.addAll(((PlayerStats.StatsConverter) null).toWordEntries(s));
            }
            recordStat(s);
        }
        return rewards;
    }

    public final void recordStat(PlayerStats playerStats)
    {
        PlayerStats prevStat = userStats.get(playerStats.key);
        // An unchanged stat is skipped, so totals are not recounted. A missing previous stat is
        // treated as an empty one, so the full star count is added.
        if (prevStat != null && prevStat.equals(playerStats))
            return;
        if (prevStat == null)
        {
            prevStat = new PlayerStats(playerStats.key);
        }

        for (int difficulty : difficulties)
        {
            int prevStars = starsFor(prevStat, difficulty);
            int stars = starsFor(playerStats, difficulty);
            // Only the change in stars is applied, which keeps totalPoints equal to the sum over
            // all recorded stats.
            totalPoints.put(difficulty, totalPoints.get(difficulty) + stars - prevStars);

            int played = 0;
            for (int i = 1; i < Game.GameType.values().length; i++)
            {
                if (playerStats.getCount(difficulty, Game.GameType.values()[i]) > 0)
                {
                    played++;
                }
            }
            // Fraction of game types (excluding the first) with any count. For example, 3 of 4
            // types played gives 0.75.
            double value = (played * 1.0) / (Game.GameType.values().length - 1);

            if (statValues.get(playerStats.key) == null)
            {
                statValues.put(playerStats.key, new SparseArray<Double>(difficulties.length));
            }

            statValues.get(playerStats.key).put(difficulty, value);
        }

        updateAverages(playerStats);

        // Stored last, so the next call compares against this stat. On a SparseArray, append
        // replaces the value for an existing key just as put does.
        userStats.append(playerStats.key, playerStats);
    }

    /**
     * Copies the values in ascending key order. If userStats is null, the result is an empty list.
     */
    public final List<PlayerStats> getAllStats()
    {
        List result;
        if (userStats == null)
            result = new ArrayList<PlayerStats>();
        else
        {
            result = new ArrayList<PlayerStats>(userStats.size());
            for (int i = 0; i < userStats.size(); i++)
                result.add(userStats.valueAt(i));
        }

        return result;
    }
}
