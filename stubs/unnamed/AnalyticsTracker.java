package unnamed;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a tracker of the analytics service (Google-Analytics-style), which cannot be had
 * here. Made by AnalyticsSession.newTracker(); its hits go to that session's in-memory record.
 */
public final class AnalyticsTracker {
	public boolean started;
	public boolean autoTracking;
	private final AnalyticsSession session;
	public boolean exceptionReporting;
	public boolean autoActivityTracking;

	AnalyticsTracker(AnalyticsSession session) {
		this.session = session;
	}

	public void start() {
		started = true;
	}

	public void sendScreen(Activity activity) {
		Map<String, String> hit = new HashMap<>();
		hit.put("type", "screenview");
		hit.put("screen", activity.getClass().getName());
		session.send(hit);
	}

	public void send(Map<String, String> hit) {
		session.send(hit);
	}

	public void setExceptionReporting(boolean enabled) {
		exceptionReporting = enabled;
	}

	public void setAutoActivityTracking(boolean enabled) {
		autoActivityTracking = enabled;
	}
}
