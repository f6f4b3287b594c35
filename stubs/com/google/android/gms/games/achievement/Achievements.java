package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games achievements API (com.google.android.gms.games.achievement.Achievements,
 * reached as Games.Achievements; load result Achievements.LoadAchievementsResult); the Play Games
 * SDK cannot be had here. The local player's achievements are kept in memory for the process:
 * unlock(client, id) unlocks one, increment(client, id, steps) adds steps to an incremental one
 * (100 steps unlock it, the scale AchievementsManager reports on), load(client) loads every
 * achievement touched so far.
 */
public final class Achievements {
    static final int TOTAL_STEPS = 100;

    private static final class Entry {
        int type = Achievement.TYPE_STANDARD;
        int state = Achievement.STATE_REVEALED;
        int steps;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /** The one instance is Games.Achievements. */
    public Achievements() {
    }

    /**
     * Result of a load: getStatus() the status, getAchievements() the achievements, release()
     * releases.
     */
    public static final class LoadAchievementsResult implements Result {
        private final Status status;
        private final AchievementBuffer buffer;

        LoadAchievementsResult(int status, AchievementBuffer buffer) {
            this.status = new Status(status);
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public AchievementBuffer getAchievements() {
            return buffer;
        }

        public void release() {
        }
    }

    private Entry entry(String id) {
        Entry e = entries.get(id);
        if (e == null) {
            e = new Entry();
            entries.put(id, e);
        }
        return e;
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        GoogleApiClient.checkConnected(client);
        entry(id).state = Achievement.STATE_UNLOCKED;
    }

    public synchronized void increment(GoogleApiClient client, String id, int steps) {
        GoogleApiClient.checkConnected(client);
        Entry e = entry(id);
        e.type = Achievement.TYPE_INCREMENTAL;
        e.steps = Math.min(TOTAL_STEPS, e.steps + steps);
        if (e.steps >= TOTAL_STEPS)
            e.state = Achievement.STATE_UNLOCKED;
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client) {
        GoogleApiClient.checkConnected(client);
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, Entry> e : entries.entrySet())
            list.add(new Achievement(e.getKey(), e.getValue().type, e.getValue().state, e.getValue().steps));
        return new PendingResult<>(new LoadAchievementsResult(0, new AchievementBuffer(list)));
    }
}
