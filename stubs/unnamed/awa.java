package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Games saved-games (snapshots) API, which the code names by its obfuscated
 * name awa (reached as asz.p; results awa.a for a commit and awa.b for an open); the Play Games
 * SDK cannot be had here. Snapshots are kept in memory, by name, for the process:
 * - a(client, name, create) opens: status 4000 when there is none and create is false, 4004 when
 *   a conflict waits (c() the stored copy, e() the conflicting one, d() the conflict id), else 0;
 * - a(client, snapshot, change) commits: a snapshot opened before the stored one last changed does
 *   not overwrite it but becomes its conflict, which the next open reports;
 * - a(client, conflictId, snapshot) resolves the conflict by storing the chosen snapshot.
 */
public final class awa {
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

    awa() {
    }

    /** Result of an open or a resolve. */
    public static final class b implements Result {
        private final Status status;
        private final Snapshot snapshot;
        private final String conflictId;
        private final Snapshot conflictingSnapshot;

        b(int status, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
            this.status = new Status(status);
            this.snapshot = snapshot;
            this.conflictId = conflictId;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot c() {
            return snapshot;
        }

        public String d() {
            return conflictId;
        }

        public Snapshot e() {
            return conflictingSnapshot;
        }
    }

    /** Result of a commit. */
    public static final class a implements Result {
        private final Status status;

        a(int status) {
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

    public synchronized PendingResult<b> a(GoogleApiClient client, String name, boolean createIfMissing) {
        GoogleApiClient.checkConnected(client);
        Stored stored = store.get(name);
        if (stored == null) {
            if (!createIfMissing)
                return new PendingResult<>(new b(STATUS_NOT_FOUND, null, null, null));
            stored = new Stored();
            store.put(name, stored);
        }
        if (stored.conflict != null)
            return new PendingResult<>(new b(STATUS_CONFLICT, copyOf(name, stored), stored.conflictId,
                    new Snapshot(name, stored.conflict.b().m(), stored.conflict.data(), stored.version)));
        return new PendingResult<>(new b(STATUS_OK, copyOf(name, stored), null, null));
    }

    public synchronized PendingResult<a> a(GoogleApiClient client, Snapshot snapshot, avz change) {
        GoogleApiClient.checkConnected(client);
        String name = snapshot.uniqueName();
        long progressValue = change.progressValue != null ? change.progressValue : snapshot.b().m();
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
        return new PendingResult<>(new a(STATUS_OK));
    }

    public synchronized PendingResult<b> a(GoogleApiClient client, String conflictId, Snapshot resolved) {
        GoogleApiClient.checkConnected(client);
        String name = resolved.uniqueName();
        Stored stored = store.get(name);
        if (stored == null || stored.conflict == null || !conflictId.equals(stored.conflictId))
            return new PendingResult<>(new b(STATUS_NOT_FOUND, null, null, null));
        stored.data = resolved.data();
        stored.progressValue = resolved.b().m();
        stored.version++;
        stored.conflict = null;
        stored.conflictId = null;
        return new PendingResult<>(new b(STATUS_OK, copyOf(name, stored), null, null));
    }
}
