package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service's entry point (a Google-Analytics-style instance), which
 * cannot be had here. It hands out trackers and keeps every hit sent to it in memory (and in the
 * log) instead of sending it anywhere.
 */
public final class AnalyticsSession {
	private static AnalyticsSession instance;

	/** Every hit sent, oldest first. */
	public final List<Map<String, String>> hits = new ArrayList<>();

	private AnalyticsSession() {
	}

	public static synchronized AnalyticsSession getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsSession();
		}
		return instance;
	}

	public AnalyticsTracker newTracker() {
		return new AnalyticsTracker(this);
	}

	public synchronized void send(Map<String, String> hit) {
		hits.add(new HashMap<>(hit));
		Log.d("Analytics", hit.toString());
	}
}
