package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Play Games achievement as loaded, which cannot be had here. The code reads it
 * through obfuscated names: b() the id, c() the type (0 standard, 1 incremental), k() the state
 * (0 unlocked, 1 revealed), l() the current steps of an incremental one.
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

    public String b() {
        return id;
    }

    public int c() {
        return type;
    }

    public int k() {
        return state;
    }

    public int l() {
        return currentSteps;
    }
}
