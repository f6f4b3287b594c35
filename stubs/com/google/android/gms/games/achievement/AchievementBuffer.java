package com.google.android.gms.games.achievement;

import java.util.List;

/**
 * Stand-in for the Play Games achievement buffer (com.google.android.gms.games.achievement.AchievementBuffer:
 * getCount() the count, get(i) one achievement, release() releases); the Play Games SDK cannot be
 * had here.
 */
public final class AchievementBuffer {
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int index) {
        return achievements.get(index);
    }

    public void release() {
    }
}
