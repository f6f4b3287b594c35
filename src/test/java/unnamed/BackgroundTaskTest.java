package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

	/** Doubles its parameter in the background, reporting 50 on the way; can fail or block. */
	static final class DoubleTask extends BackgroundTask<Integer, Integer, Integer> {
		boolean fail;
		CountDownLatch gate;
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		volatile Thread workerThread;
		volatile boolean interrupted;
		Thread hookThread;
		Integer result;
		Exception error;
		final List<Integer> progress = new ArrayList<>();

		@Override
		public Integer doInBackground(Integer... params) {
			try {
				workerThread = Thread.currentThread();
				started.countDown();
				publishProgress(50);
				if (gate != null) {
					try {
						gate.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
				if (fail)
					throw new IllegalStateException("boom");
				return params[0] * 2;
			} finally {
				done.countDown();
			}
		}

		@Override
		public void onResult(Integer result) {
			hookThread = Thread.currentThread();
			this.result = result;
		}

		@Override
		public void onFailed(Exception error) {
			hookThread = Thread.currentThread();
			this.error = error;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			progress.add(values[0]);
		}
	}

	/** Runs the main looper until the task has delivered (status back to IDLE). */
	private static void finish(BackgroundTask<?, ?, ?> task) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (task.status == BackgroundTask.TaskStatus.PENDING && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resultAndProgressReachMainThreadAfterBackgroundWork() throws Exception {
		DoubleTask task = new DoubleTask();
		assertEquals(BackgroundTask.TaskStatus.IDLE, task.status);

		task.execute(21);
		assertEquals(BackgroundTask.TaskStatus.PENDING, task.status);
		finish(task);

		assertEquals(Integer.valueOf(42), task.result);
		assertNull(task.error);
		assertEquals(Arrays.asList(50), task.progress);
		assertSame(Looper.getMainLooper().getThread(), task.hookThread);
		assertNotSame(Looper.getMainLooper().getThread(), task.workerThread);
		assertEquals(BackgroundTask.TaskStatus.IDLE, task.status);
	}

	@Test
	public void exceptionInBackgroundReachesOnFailed() throws Exception {
		DoubleTask task = new DoubleTask();
		task.fail = true;

		task.execute(1);
		finish(task);

		assertTrue(task.error instanceof IllegalStateException);
		assertEquals("boom", task.error.getMessage());
		assertNull(task.result);
		assertSame(Looper.getMainLooper().getThread(), task.hookThread);
		assertEquals(BackgroundTask.TaskStatus.IDLE, task.status);
	}

	@Test
	public void cancelInterruptsWorkerAndDropsResult() throws Exception {
		DoubleTask task = new DoubleTask();
		task.gate = new CountDownLatch(1);

		task.execute(5);
		assertTrue(task.started.await(5, TimeUnit.SECONDS));
		assertTrue(task.cancel());
		assertEquals(BackgroundTask.TaskStatus.IDLE, task.status);
		assertTrue(task.done.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(task.interrupted);
		assertNull(task.result);
		assertNull(task.error);
		assertTrue(task.progress.isEmpty());
		assertFalse(task.cancel());
	}

	@Test(expected = IllegalStateException.class)
	public void taskRunsOnlyOnce() throws Exception {
		DoubleTask task = new DoubleTask();
		task.execute(1);
		finish(task);
		task.execute(1);
	}
}
