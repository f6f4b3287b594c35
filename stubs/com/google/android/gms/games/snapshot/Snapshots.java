package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Games saved-games API (com.google.android.gms.games.snapshot.Snapshots,
 * reached as Games.Snapshots; results Snapshots.CommitSnapshotResult for a commit and
 * Snapshots.OpenSnapshotResult for an open); the Play Games SDK cannot be had here. Snapshots are
 * kept in memory, by name, for the process:
 * - open(client, name, create) opens: status 4000 when there is none and create is false, 4004
 *   when a conflict waits (getSnapshot() the stored copy, getConflictingSnapshot() the conflicting
 *   one, getConflictId() the conflict id), else 0;
 * - commitAndClose(client, snapshot, change) commits: a snapshot opened before the stored one last
 *   changed does not overwrite it but becomes its conflict, which the next open reports;
 * - resolveConflict(client, conflictId, snapshot) resolves the conflict by storing the chosen
 *   snapshot.
 */
public final class Snapshots {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NOT_FOUND = 4000;
    public static final int STATUS_CONFLICT = 4004;

    private static final class Stored {
        byte[] data = new byte[0];
        long progressValue;
        int version;
        Snapshot conflict;
        String conflictId;
    }

    private final Map<String, Stored> store = new HashMap<>();
    private int conflictCount;

    /** The one instance is Games.Snapshots. */
    public Snapshots() {
    }

    /** Result of an open or a resolve. */
    public static final class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;
        private final String conflictId;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(int status, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
            this.status = new Status(status);
            this.snapshot = snapshot;
            this.conflictId = conflictId;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    /** Result of a commit. */
    public static final class CommitSnapshotResult implements Result {
        private final Status status;

        CommitSnapshotResult(int status) {
            this.status = new Status(status);
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private static Snapshot copyOf(String name, Stored stored) {
        return new Snapshot(name, stored.progressValue, stored.data, stored.version);
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing) {
        GoogleApiClient.checkConnected(client);
        Stored stored = store.get(name);
        if (stored == null) {
            if (!createIfMissing)
                return new PendingResult<>(new OpenSnapshotResult(STATUS_NOT_FOUND, null, null, null));
            stored = new Stored();
            store.put(name, stored);
        }
        if (stored.conflict != null)
            return new PendingResult<>(new OpenSnapshotResult(STATUS_CONFLICT, copyOf(name, stored), stored.conflictId,
                    new Snapshot(name, stored.conflict.getMetadata().getProgressValue(), stored.conflict.data(), stored.version)));
        return new PendingResult<>(new OpenSnapshotResult(STATUS_OK, copyOf(name, stored), null, null));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        GoogleApiClient.checkConnected(client);
        String name = snapshot.uniqueName();
        long progressValue = change.progressValue != null ? change.progressValue : snapshot.getMetadata().getProgressValue();
        Stored stored = store.get(name);
        if (stored == null) {
            stored = new Stored();
            store.put(name, stored);
        }
        Snapshot committed = new Snapshot(name, progressValue, snapshot.data(), snapshot.baseVersion);
        if (snapshot.baseVersion != stored.version) {
            // Another commit came first: this one waits as the conflicting copy.
            stored.conflict = committed;
            stored.conflictId = name + "-conflict-" + (++conflictCount);
        } else {
            stored.data = committed.data();
            stored.progressValue = progressValue;
            stored.version++;
        }
        return new PendingResult<>(new CommitSnapshotResult(STATUS_OK));
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot resolved) {
        GoogleApiClient.checkConnected(client);
        String name = resolved.uniqueName();
        Stored stored = store.get(name);
        if (stored == null || stored.conflict == null || !conflictId.equals(stored.conflictId))
            return new PendingResult<>(new OpenSnapshotResult(STATUS_NOT_FOUND, null, null, null));
        stored.data = resolved.data();
        stored.progressValue = resolved.getMetadata().getProgressValue();
        stored.version++;
        stored.conflict = null;
        stored.conflictId = null;
        return new PendingResult<>(new OpenSnapshotResult(STATUS_OK, copyOf(name, stored), null, null));
    }
}
