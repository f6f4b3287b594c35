package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the app's asynchronous tasks. {@link #execute} runs {@link #doInBackground} on a worker
 * thread; the values given to {@link #publishProgress} reach {@link #onProgressUpdate}, the returned
 * value reaches {@link #onResult} and an exception thrown by doInBackground reaches {@link #onFailed},
 * all on the main thread. After {@link #cancel} nothing more is delivered. A task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

	/** Values of {@link #status}. */
	public static final class TaskStatus {
		/** Not running: not started yet, or its result, error or cancellation has been handled. */
		public static final int IDLE = 0;
		/** Started; the result is still to come. */
		public static final int PENDING = 1;
		/** Done (used by callers that track the steps of a load). */
		public static final int FINISHED = 2;

		private TaskStatus() {}
	}

	private static final Executor EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BackgroundTask #" + count.getAndIncrement());
			thread.setDaemon(true);
			return thread;
		}
	});

	public volatile int status = TaskStatus.IDLE;

	private volatile boolean cancelled;
	private boolean executed;
	private Thread worker;
	private Handler handler;

	/** Runs on a worker thread. */
	public abstract Result doInBackground(Params... params);

	/** Main thread: doInBackground returned result. */
	public void onResult(Result result) {
	}

	/** Main thread: doInBackground threw error. */
	public void onFailed(Exception error) {
	}

	/** Main thread: values passed to publishProgress. */
	public void onProgressUpdate(Progress... values) {
	}

	/** Starts the task; a task can be executed only once. */
	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		synchronized (this) {
			if (executed)
				throw new IllegalStateException("BackgroundTask can be executed only once");
			executed = true;
		}
		handler = new Handler(Looper.getMainLooper());
		status = TaskStatus.PENDING;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				Exception error = null;
				synchronized (BackgroundTask.this) {
					worker = Thread.currentThread();
				}
				try {
					if (!cancelled)
						result = doInBackground(params);
				} catch (Exception e) {
					error = e;
				} finally {
					synchronized (BackgroundTask.this) {
						worker = null;
						// an interrupt from cancel() must not reach the pool's next task
						Thread.interrupted();
					}
				}
				deliver(result, error);
			}
		});
		return this;
	}

	/** Called from doInBackground: the values reach onProgressUpdate on the main thread. */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		if (cancelled || handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled)
					onProgressUpdate(values);
			}
		});
	}

	/**
	 * Stops delivery of progress, result and error, and interrupts the worker thread.
	 *
	 * @return true if the task was still pending
	 */
	public final boolean cancel() {
		synchronized (this) {
			if (cancelled || status != TaskStatus.PENDING)
				return false;
			cancelled = true;
			if (worker != null)
				worker.interrupt();
		}
		status = TaskStatus.IDLE;
		return true;
	}

	private void deliver(final Result result, final Exception error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cancelled)
					return;
				status = TaskStatus.IDLE;
				if (error != null)
					onFailed(error);
				else
					onResult(result);
			}
		});
	}
}
