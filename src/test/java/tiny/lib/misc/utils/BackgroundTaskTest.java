/*
 * Tests BackgroundTask.onUiThread. Called from a task running on BackgroundExecutor, it posts the
 * runnable to the main looper, so nothing runs until the test idles that looper. Called on the
 * main thread, it runs the runnable at once. The record runnable notes the thread each call ran
 * on.
 */
package tiny.lib.misc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

	/**
	 * From a worker, onUiThread posts to the main looper; on the main thread it runs at once.
	 */
	@Test
	public void onUiThreadRunsOnTheMainLooper() throws Exception {
		// Synchronized because the worker and the main thread may both touch the list.
		final List<Thread> ran = Collections.synchronizedList(new ArrayList<Thread>());
		final Runnable record = new Runnable() {
			@Override
			public void run() {
				ran.add(Thread.currentThread());
			}
		};
		final CountDownLatch done = new CountDownLatch(1);
		BackgroundTask task = new BackgroundTask() {
			@Override
			public void run() {
				onUiThread(record);
				done.countDown();
			}
		};
		BackgroundExecutor.execute(task);
		// Waits for the worker to finish, at most 5 seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Still empty: the post waits on the main looper, which the test has not idled yet.
		assertTrue(ran.isEmpty());
		ShadowLooper.idleMainLooper();
		Thread main = Looper.getMainLooper().getThread();
		assertEquals(Arrays.asList(main), ran);

		// The test thread is the main looper's thread here, so the call runs inline with no idle
		// needed.
		task.onUiThread(record);
		assertEquals(Arrays.asList(main, main), ran);
	}
}
