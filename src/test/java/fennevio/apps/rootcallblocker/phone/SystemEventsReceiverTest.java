/*
 * Checks the outgoing-call hook: an ordinary number is dialled unchanged and starts nothing, while
 * the configured dialer code yields no number to call and a PROCESS_DIALER_CODE_MATCH service
 * start, which PhoneManager turns into opening the main screen with the password.
 */
package fennevio.apps.rootcallblocker.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsReceiverTest {

	/** Dials the number the way the phone does: an ordered broadcast whose result is the number to call. */
	private static String dial(Application app, String number) {
		// The ordered broadcast starts with the number as result data; the final receiver reads
		// what the app's receiver left, e.g. null for the dialer code.
		final String[] result = new String[1];
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		// Delivers the ordered broadcast and then its final receiver.
		ShadowLooper.idleMainLooper();
		return result[0];
	}

	@Test
	public void dialerCodeIsNotCalledAndOpensMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.setPasswordHash("*#1234#");
		AppConfig.setPasswordType(2);
		AppConfig.setPasswordEnabled(true);
		shadowOf(app).clearStartedServices();

		assertEquals("5551234", dial(app, "5551234"));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(dial(app, "*#1234#"));
		Intent match = shadowOf(app).getNextStartedService();
		assertEquals("PROCESS_DIALER_CODE_MATCH", match.getAction());

		Robolectric.buildService(PhoneManager.class, match).create().startCommand(0, 1);
		Intent main = null;
		// Polls up to 250 times, 20 ms apart, because the activity start may come after
		// startCommand returns.
		for (int i = 0; i < 250 && main == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			main = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(main);
		assertEquals(RcbMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("set_page", -1));
		assertEquals(AppConfig.getPasswordHash(), main.getStringExtra("password"));
		// Only these three flags are checked; any other flag on the intent is masked off.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, main.getFlags() & flags);
		// The main screen must accept this intent and stay open.
		assertFalse(Robolectric.buildActivity(RcbMainActivity.class, main).setup().get().isFinishing());
	}
}
