/*
 * Tests EventBus delivery. It uses three recorders: one registered twice on overlapping names, one
 * subscribed, and one registered to be called on the poster's thread. Posting from the test thread
 * reaches each matching recorder once. A post from a worker reaches the poster-thread listener at
 * once on the worker, and the others only after the main looper runs. A recorder the test stops
 * referencing gets collected, and the bus goes on working without it.
 */
package tiny.lib.misc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	/**
	 * Records each event with its parameters, such as "a[1, x]", and the thread of the last call.
	 */
	static final class Recorder implements EventBus.Listener {
		final List<String> calls = new ArrayList<String>();
		Thread thread;

		@Override
		public void onEvent(String event, Object... params) {
			calls.add(event + Arrays.toString(params));
			thread = Thread.currentThread();
		}
	}

	/**
	 * Each way of registering hears its events once; a main-thread listener hears a post from a
	 * worker on the main looper, a plain one on the worker; a listener its owner drops is let go.
	 */
	@Test
	public void deliversUnderEachNameOnTheThreadAskedForAndLetsDroppedListenersGo() throws Exception {
		Recorder registered = new Recorder();
		Recorder subscribed = new Recorder();
		Recorder onPoster = new Recorder();
		EventBus.register(registered, "a", "b");
		// Registering "a" a second time still leads to a single delivery of "a", as the first
		// asserts show.
		EventBus.register(registered, "a");
		EventBus.subscribe(subscribed, "a");
		// false asks for delivery on the posting thread, not the main looper.
		EventBus.getInstance().register(onPoster, false, "a");

		EventBus.post("a", 1, "x");
		EventBus.postValue("b", true);
		// No listener has "c", so every call list is unchanged by this post.
		EventBus.post("c");
		assertEquals(Arrays.asList("a[1, x]", "b[true]"), registered.calls);
		assertEquals(Arrays.asList("a[1, x]"), subscribed.calls);
		assertEquals(Arrays.asList("a[1, x]"), onPoster.calls);

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				EventBus.post("a", 2);
			}
		});
		worker.start();
		worker.join();
		assertEquals(2, onPoster.calls.size());
		assertSame(worker, onPoster.thread);
		// The main-thread listeners have not heard the worker's post yet; it waits on the main
		// looper until the idle below.
		assertEquals(2, registered.calls.size());
		ShadowLooper.idleMainLooper();
		assertEquals("a[2]", registered.calls.get(2));
		assertSame(Looper.getMainLooper().getThread(), registered.thread);
		assertEquals(2, subscribed.calls.size());

		WeakReference<Recorder> dropped = new WeakReference<Recorder>(subscribed);
		subscribed = null;
		// Drops the only strong reference and asks for collection up to 50 times, sleeping 10 ms
		// in between, until the weak reference clears.
		for (int i = 0; i < 50 && dropped.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull("the bus holds listeners weakly", dropped.get());
		EventBus.post("a", 3);
		// The post still reaches the remaining listeners after one was collected.
		assertEquals(3, onPoster.calls.size());
	}
}
