/*
 * Sends analytics events through the static session field for user actions, social targets,
 * progress and exceptions. Each event is built with AnalyticsEvent builders as a category, an
 * action and a label. The static tracker and analytics fields must be assigned before any method
 * that uses them is called, because those methods dereference them directly. Exceptions also go to
 * Firebase Crash: fatal ones are reported with their stack, and the others are logged as warnings
 * carrying the same formatted text.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

public final class Analytics {

	public static AnalyticsTracker tracker;
	public static AnalyticsSession analytics;

	/**
	 * Starts the tracker once, guarded by its started flag, so repeated calls do nothing.
	 */
	public static void initTracker() {
		if(!tracker.started) {
			tracker.start();
		}
	}

	/**
	 * Ids run from 1 to 12 in the same order as the name table in logUserAction, which reads that
	 * table at the id minus one.
	 */
	public static final class ActionId {
		public static final int GAME_CANCEL = 1;
		public static final int GAME_REPEAT = 2;
		public static final int GAME_BACK = 3;
		public static final int GAME_NEXT = 4;
		public static final int MAIN_BACK = 5;
		public static final int RATE = 6;
		public static final int MORE_APPS = 7;
		public static final int REMOVE_ADS = 8;
		public static final int PLUS_ONE = 9;
		public static final int LIKE = 10;
		public static final int PURCHASE = 11;
		public static final int GAME_CENTER = 12;

		private static final int[] ALL = new int[] { 
				GAME_CANCEL,
				GAME_REPEAT,
				GAME_BACK,
				GAME_NEXT,
				MAIN_BACK,
				RATE,
				MORE_APPS,
				REMOVE_ADS,
				PLUS_ONE,
				LIKE,
				PURCHASE,
				GAME_CENTER
		};

		protected ActionId() {
		}
	}

	/**
	 * Logs a user action. 
	 * The action id is converted into an action name and sent to the analytics
	 * 
	 * @param actionId one of the {@link ActionId} values
	 */
	public static void logUserAction(int actionId) {
		logUserAction(actionId, "");
	}

	/**
	 * Looks the name up by position: GAME_CANCEL (1) reads index 0 and GAME_CENTER (12) reads
	 * index 11, while any id outside 1..12 throws ArrayIndexOutOfBoundsException.
	 */
	public static void logUserAction(int actionId, String label) {
		final String[] actionIds = new String[] {
				"ua-game_cancel",
				"ua-game_repeat",
				"ua-game_back",
				"ua-game_next",
				"ua-main_back",
				"ua-rate",
				"ua-more_apps",
				"ua-remove_ads",
				"ua-plus_one",
				"ua-like",
				"ua-purchase",
				"ua-game_center"
		};

		analytics.send(new AnalyticsEvent.EventBuilder()
		.setCategory("user-action")
		.setAction(actionIds[actionId-1])
		.setLabel(label)
		.build());
	}

	public static void trackScreen(Activity activity) {
		if(!tracker.started) {
			tracker.sendScreen(activity);
		}
	}

	public static void logException(Exception e, boolean fatal) {
		// The description is the ReportFormatter text, tagged with the name of the calling thread.
		analytics.send(new AnalyticsEvent.ExceptionEventBuilder()
		.setDescription(new CrashReporter.ReportFormatter().format(Thread.currentThread().getName(), e))
		.setFatal(fatal)
		.build());

		// Fatal errors are reported as exceptions to Firebase Crash
		if(fatal) {
			FirebaseCrash.log("Error");
			FirebaseCrash.report(e);
		} else {
			FirebaseCrash.logcat(Log.WARN, "Warning", new CrashReporter.ReportFormatter().format(Thread.currentThread().getName(), e));
		}

	}

	/**
	 * Social events carry the target as their action and a null label.
	 */
	public static void logSocial(String target) {
		analytics.send(new AnalyticsEvent.EventBuilder()
		.setCategory("user-social")
		.setAction(target)
		.setLabel(null)
		.build());
	}

	/**
	 * Logs a progress report.
	 * 
	 * @param clazz  The action of the progress event
	 * @param target The label of the progress event
	 */
	public static void logProgress(String clazz, String target) {
		analytics.send(new AnalyticsEvent.EventBuilder()
		. setCategory("user-progress")
		. setAction(clazz)
		. setLabel(target)
		.build());
	}

}
