package com.google.android.gms.games.snapshot;

/**
 * Stand-in for the Play Games saved-game metadata (com.google.android.gms.games.snapshot.SnapshotMetadata),
 * which cannot be had here: the progress value a commit last set, read by getProgressValue().
 */
public final class SnapshotMetadata {
    final String uniqueName;
    final long progressValue;

    SnapshotMetadata(String uniqueName, long progressValue) {
        this.uniqueName = uniqueName;
        this.progressValue = progressValue;
    }

    public long getProgressValue() {
        return progressValue;
    }
}
