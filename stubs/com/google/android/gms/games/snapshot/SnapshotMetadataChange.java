package com.google.android.gms.games.snapshot;

/**
 * Stand-in for the Play Games saved-game metadata change
 * (com.google.android.gms.games.snapshot.SnapshotMetadataChange; its Builder: setProgressValue(progress)
 * sets the progress value, build() builds); the Play Games SDK cannot be had here.
 */
public final class SnapshotMetadataChange {
    /** The progress value to store, or null to keep the snapshot's own. */
    public final Long progressValue;

    SnapshotMetadataChange(Long progressValue) {
        this.progressValue = progressValue;
    }

    public static final class Builder {
        private Long progressValue;

        public Builder() {
        }

        public Builder setProgressValue(long progressValue) {
            this.progressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(progressValue);
        }
    }
}
