/*
 * Runs DaemonDetector under Robolectric with RootHost told through a system property to grant
 * root. It then follows one round trip: the detector issues the daemon start command, a call event
 * reaches PhoneManager as a service intent, and PhoneManager's answer comes back as a request to
 * the daemon. The steps finish on the main looper or later, so await polls a condition while
 * idling that looper. The listener records its result in a field that the polling reads.
 */
package tiny.lib.phone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.phone.PhoneManager;
import tiny.lib.misc.root.host.RootHost;
import tiny.lib.phone.daemon.protocol.DaemonRequests;
import tiny.lib.phone.daemon.service.DaemonServiceHelper;

@RunWith(RobolectricTestRunner.class)
public class DaemonDetectorTest {

	/**
	 * Volatile so that a write from any thread is seen by the polling in await.
	 */
	private volatile String outcome;

	@Before
	public void setUp() {
		// Set before each test so that RootHost grants the su request.
		System.setProperty(RootHost.PROPERTY_ROOT, "grant");
	}

	/**
	 * Tries up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each time
	 * so posted messages run. The final assertTrue fails the test if the condition never held.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	/**
	 * As the wizard's root page runs it: the detector starts the daemon through su, then a call the
	 * daemon reports reaches PhoneManager's subscribed action and its answer goes back to the daemon.
	 */
	@Test
	public void grantedRootStartsTheDaemonAndASubscribedCallEventIsAnswered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DaemonDetector detector = new DaemonDetector();
		detector.listener = new DaemonDetector.DetectionListener(new TextView(app), new ProgressBar(app), new TextView(app)) {
			@Override
			public void onError(Exception e) {
				outcome = "error " + e;
			}

			@Override
			public void onDetectionFailed() {
				outcome = "failed";
			}

			@Override
			public void onDetectionSucceeded() {
				outcome = "succeeded";
			}
		};
		// Starts detection by posting MSG_ATTEMPT to the detector's own handler.
		detector.handler.obtainMessage(DaemonDetector.MSG_ATTEMPT, 0, 0).sendToTarget();
		await(() -> outcome != null);
		assertEquals("succeeded", outcome);
		// RootHost records the commands run through it, so this shows the start command was
		// issued.
		assertTrue(RootHost.commands().contains(DaemonRequests.DAEMON_COMMAND + " start"));

		// The subscription must exist before the event, or no intent is started for it.
		DaemonServiceHelper.Holder.INSTANCE.subscribe(DaemonRequests.EVENT_CALL, PhoneManager.createIntent("rcb2_manager_call_event"));
		assertEquals(1, RootHost.callEvent("+79123456789", TelephonyManager.CALL_STATE_RINGING, false, 1));
		Intent delivered;
		// Other services may have been started before this one, so the loop skips ahead to the
		// intent with the subscribed action. assertNotNull fails if the queue runs out first.
		do {
			delivered = shadowOf(app).getNextStartedService();
			assertNotNull(delivered);
		} while (!"rcb2_manager_call_event".equals(delivered.getAction()));
		assertEquals(PhoneManager.class.getName(), delivered.getComponent().getClassName());

		// Handing the delivered intent to a fresh PhoneManager makes it handle the event.
		Robolectric.buildService(PhoneManager.class, delivered).create().startCommand(0, 1);
		// The answer is sent asynchronously, so the test waits for it.
		await(() -> !RootHost.requests().isEmpty());
		Intent answer = RootHost.requests().get(0);
		assertEquals("BaseCallHandler.ACTION_APPLY_CALL_ACTION", answer.getAction());
		assertEquals("+79123456789", answer.getStringExtra("key"));
		// The slot 1 given with the event must come back. The default -1 fails the check if the
		// extra is missing.
		assertEquals(1, answer.getIntExtra(DaemonRequests.EXTRA_SLOT, -1));
	}
}
