/*
 * Tests the home-screen widget end to end by creating it through Robolectric's AppWidgetManager
 * shadow and driving the app's settings and log table. Each step changes a setting or inserts log
 * rows, then polls the widget's view until the provider has redrawn it, so the steps build on one
 * another's state. The first and last steps click the widget and check where the tap goes: a
 * PhoneManager service start while root is missing, and the WidgetDialog activity once the service
 * is off.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.WidgetDialog;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.CallLogHelper;
import tiny.lib.phone.events.PhoneEvent;
import tiny.lib.phone.types.Direction;
import tiny.lib.phone.types.EventType;
import tiny.lib.sorm.Database;

@RunWith(RobolectricTestRunner.class)
public class RCBWidgetProviderTest {

	/**
	 * Shared by the test and the helpers. Robolectric gives each test a fresh application, so
	 * settings and the database start from an install's defaults.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsActiveListCountsLogoColourAndOpensWidgetDialog() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The view is the provider's layout as the widget host would render it. Later asserts read
		// it again after each redraw rather than keeping old TextViews' text.
		View view = widgets.getViewFor(widgets.createWidget(RCBWidgetProvider.class, R.layout.standard_widget_layout));

		// a fresh install in root mode has no root yet: says so, and a tap goes to the setup
		assertEquals(app.getString(R.string.persist_notif_no_root_title), text(view, R.id.tvActiveList));
		// Drains every service started during widget creation, so the next started service read
		// below can only come from the click.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		view.findViewById(R.id.widget).performClick();
		Intent tap = shadowOf(app).getNextStartedService();
		assertEquals(PhoneManager.class.getName(), tap.getComponent().getClassName());
		assertEquals("PROCESS_PERSIST_NOTIFICATION_NO_ROOT", tap.getAction());

		// without root: the active list follows a change
		AppConfig.setRootMode(false);
		// Creates a list named "Work" and makes it the active one. The await below passes only
		// after the provider reacts and redraws.
		AppConfig.setActiveListIdAsDefault(EntryListTable.createListOfType("Work", 0)._id);
		await(() -> "Work".equals(text(view, R.id.tvActiveList)));

		// new events: 1000 and more blocked calls show as 999+
		Database.get().execute("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 999)"
				+ " INSERT INTO logs (type, isNew, time) SELECT 0, 1, i FROM n");
		// The SQL above inserts 999 new rows with times 1 to 999. With this call at 1000, the
		// first count the test expects reaches 1000, and the widget caps it as "999+". The single
		// SMS below gives the second count, 1.
		CallLogHelper.logCallForEntry(PhoneEvent.create(EventType.Call, Direction.Incoming, "+15551230001", null, true, 1000), null);
		CallLogHelper.logCallForEntry(PhoneEvent.create(EventType.Sms, Direction.Incoming, "+15551230002", "hi", true, 2000), null);
		await(() -> app.getString(R.string.widget_event_counts, "999+", "1").equals(text(view, R.id.tvEventCount)));

		// service off, logo hidden, dark colour
		AppConfig.setDaemonServiceEnabled(false);
		await(() -> app.getString(R.string.service_disabled).equals(text(view, R.id.tvActiveList)));
		AppConfig.setWidgetLogoEnabled(false);
		await(() -> view.findViewById(R.id.logo).getVisibility() == View.GONE);
		AppConfig.setThemeIndex(1);
		// Read before the await because the lambda can capture only an effectively final local.
		int dark = app.getResources().getColor(R.color.widget_bg_dark);
		await(() -> ((ColorDrawable) view.findViewById(R.id.content).getBackground()).getColor() == dark);

		view.findViewById(R.id.widget).performClick();
		assertEquals(WidgetDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Polls at most 500 times with a 20 ms sleep, so about 10 seconds. Each round first idles the
	 * main looper so posted widget updates run before the condition is checked. On timeout it
	 * throws AssertionError, which fails the test.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
