/*
 * Builds hit maps keyed by plain words such as "type" and "category", unlike Google Analytics' hit
 * builders, which use "&t" and "&ec".
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's hit builders (Google-Analytics-style), which cannot be had
 * here: each builder makes the key/value map that AnalyticsSession.send and AnalyticsTracker.send
 * take.
 */
public final class AnalyticsEvent {
	private AnalyticsEvent() {
	}

	public static final class EventBuilder {
		private final Map<String, String> hit = new HashMap<>();

		public EventBuilder() {
			hit.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(hit);
		}
	}

	public static final class ExceptionEventBuilder {
		private final Map<String, String> hit = new HashMap<>();

		public ExceptionEventBuilder() {
			hit.put("type", "exception");
		}

		public ExceptionEventBuilder setDescription(String description) {
			hit.put("description", description);
			return this;
		}

		public ExceptionEventBuilder setFatal(boolean fatal) {
			hit.put("fatal", fatal ? "1" : "0");
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(hit);
		}
	}
}
