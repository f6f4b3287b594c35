package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Play Games achievement as loaded (com.google.android.gms.games.achievement.Achievement),
 * which cannot be had here: getAchievementId() the id, getType() the type (0 standard,
 * 1 incremental), getState() the state (0 unlocked, 1 revealed), getCurrentSteps() the current
 * steps of an incremental one.
 */
public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final int type;
    private final int state;
    private final int currentSteps;

    public Achievement(String id, int type, int state, int currentSteps) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }
}
