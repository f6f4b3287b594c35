/*
 * Runs one background task that opens and closes the word database and then obtains the stats
 * database, reporting the outcome through InitListener; a static flag makes a second initialize
 * call a no-op while a task is in flight.
 */
package unnamed;

import android.content.Context;

/**
 * Opens the databases in a background task so that the UI thread doesn't block
 */

public final class DataInitializer {
	/**
	 * Cleared only after the listener has been called, so calling initialize from inside
	 * onInitFinished returns without starting a task.
	 */
	private static boolean isRunning = false;

	public interface InitListener {
		Context getContext();
		void onInitFinished(Exception error);
	}

	public static void initialize(InitListener listener){
		if ( isRunning == true ) return;
		isRunning = true;
		new InitTask(listener).execute();
	}

	static final class InitTask extends BackgroundTask<Void, Integer, Boolean> {
		private final InitListener callback;

		public InitTask(InitListener listener){
			callback = listener;
		}

		@Override
		public final void onFailed(Exception error) {
			super.onFailed(error);
			if ( callback != null )
				callback.onInitFinished(error);
			else error.printStackTrace();
			isRunning = false;
		}

		@Override
		public final void onResult(Boolean result) {
			super.onResult(result);
			// A false result is turned into an exception, so a listener only has to test the
			// argument for null.
			callback.onInitFinished(result ? null : new RuntimeException("Initialization failed"));
			isRunning = false;
		}

		@Override
		public final void onProgressUpdate(Integer[]parcent) {
			super.onProgressUpdate(parcent);
			parcent[0].intValue();
		}

		@Override
		public final Boolean doInBackground(Void... params) {

			WordDatabase.getInstance( callback.getContext() ).open();
			// The close goes through getInstance with a null context, after the previous line has
			// supplied the real one.
			WordDatabase.getInstance( (Context)null ).close();
			publishProgress(50);
			StatsDatabase.getInstance(callback.getContext());

			publishProgress(100);

			return true;
		}
	}
}
