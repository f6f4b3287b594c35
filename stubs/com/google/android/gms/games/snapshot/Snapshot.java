package com.google.android.gms.games.snapshot;

/**
 * Stand-in for an opened Play Games saved game (com.google.android.gms.games.snapshot.Snapshot),
 * which cannot be had here: a copy of a stored snapshot, with the store version it was opened at
 * (so the store can see a stale commit). getMetadata() the metadata, getSnapshotContents() the
 * contents.
 */
public final class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;
    /** The version of the stored snapshot this copy was opened from. */
    public final int baseVersion;

    public Snapshot(String uniqueName, long progressValue, byte[] data, int baseVersion) {
        this.metadata = new SnapshotMetadata(uniqueName, progressValue);
        this.contents = new SnapshotContents(data.clone());
        this.baseVersion = baseVersion;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public String uniqueName() {
        return metadata.uniqueName;
    }

    /** The current bytes, for the stand-in store. */
    public byte[] data() {
        return contents.data.clone();
    }
}
