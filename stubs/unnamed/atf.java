package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Games achievements API, which the code names by its obfuscated name atf
 * (reached as asz.f; load result atf.a); the Play Games SDK cannot be had here. The local player's
 * achievements are kept in memory for the process: a(client, id) unlocks one, a(client, id, steps)
 * adds steps to an incremental one (100 steps unlock it, the scale AchievementsManager reports
 * on), b(client) loads every achievement touched so far.
 */
public final class atf {
    static final int TOTAL_STEPS = 100;

    private static final class Entry {
        int type = Achievement.TYPE_STANDARD;
        int state = Achievement.STATE_REVEALED;
        int steps;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    atf() {
    }

    /** Result of a load: getStatus() the status, c() the achievements, a() releases. */
    public static final class a implements Result {
        private final Status status;
        private final ate buffer;

        a(int status, ate buffer) {
            this.status = new Status(status);
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public ate c() {
            return buffer;
        }

        public void a() {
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

    public synchronized void a(GoogleApiClient client, String id) {
        GoogleApiClient.checkConnected(client);
        entry(id).state = Achievement.STATE_UNLOCKED;
    }

    public synchronized void a(GoogleApiClient client, String id, int steps) {
        GoogleApiClient.checkConnected(client);
        Entry e = entry(id);
        e.type = Achievement.TYPE_INCREMENTAL;
        e.steps = Math.min(TOTAL_STEPS, e.steps + steps);
        if (e.steps >= TOTAL_STEPS)
            e.state = Achievement.STATE_UNLOCKED;
    }

    public synchronized PendingResult<a> b(GoogleApiClient client) {
        GoogleApiClient.checkConnected(client);
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, Entry> e : entries.entrySet())
            list.add(new Achievement(e.getKey(), e.getValue().type, e.getValue().state, e.getValue().steps));
        return new PendingResult<>(new a(0, new ate(list)));
    }
}
