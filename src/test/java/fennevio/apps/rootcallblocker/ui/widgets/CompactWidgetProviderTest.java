/*
 * Creates a compact widget through ShadowAppWidgetManager and checks that its indicators and
 * background follow the daemon service state. A tap on the widget starts PhoneManager, which the
 * helper runs by hand because Robolectric only records service starts. With a password enabled,
 * the tap opens WidgetDialog instead, and the state switches only after the correct password.
 * Updates to AppConfig and the widget arrive asynchronously, so checks go through
 * RCBWidgetProviderTest.await.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.phone.PhoneManager;
import fennevio.apps.rootcallblocker.ui.WidgetDialog;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class CompactWidgetProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsServiceStateAndTapTogglesItOrAsksForThePasswordFirst() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		View view = widgets.getViewFor(widgets.createWidget(CompactWidgetProvider.class, R.layout.compact_widget_layout));
		// The service starts enabled, so the on indicator shows and the off indicator is gone.
		assertEquals(View.VISIBLE, view.findViewById(R.id.indicatorOn).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.indicatorOff).getVisibility());

		// a tap switches blocking off through PhoneManager
		tap(view);
		RCBWidgetProviderTest.await(() -> !AppConfig.isDaemonServiceEnabled());
		RCBWidgetProviderTest.await(() -> view.findViewById(R.id.indicatorOff).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view.findViewById(R.id.indicatorOn).getVisibility());

		// style 1: the state is the background colour
		AppConfig.setCompactWidgetStyle(1);
		// In style 1 the off state is shown by the alert background colour, and the off indicator
		// stays hidden.
		int alert = app.getResources().getColor(R.color.compact_widget_alert_bg);
		RCBWidgetProviderTest.await(() -> background(view) == alert);
		assertEquals(View.GONE, view.findViewById(R.id.indicatorOff).getVisibility());

		// protected: the tap opens WidgetDialog, which switches only after the password
		AppConfig.setPasswordHash("1234");
		AppConfig.setPasswordType(0);
		AppConfig.setPasswordEnabled(true);
		tap(view);
		Intent ask = null;
		// Polls up to 500 times at 20 ms for the dialog's activity start, since it may arrive
		// after the service command returns.
		for (int i = 0; i < 500 && ask == null; i++) {
			Thread.sleep(20);
			ask = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(WidgetDialog.class.getName(), ask.getComponent().getClassName());
		WidgetDialog dialog = Robolectric.buildActivity(WidgetDialog.class, ask).setup().get();
		// The dialog alone changes nothing; the service stays off until the password is accepted.
		assertFalse(AppConfig.isDaemonServiceEnabled());
		((EditText) dialog.findViewById(R.id.editPassword)).setText("1234");
		dialog.findViewById(R.id.buttonOk).performClick();
		assertTrue(AppConfig.isDaemonServiceEnabled());
		assertTrue(dialog.isFinishing());
		// Once enabled again, the widget background returns to the configured widget colour.
		int on = AppConfig.getWidgetBackgroundColor();
		RCBWidgetProviderTest.await(() -> background(view) == on);
	}

	private void tap(View view) {
		// Drains earlier service starts so the next one read is the intent this tap sent.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		view.findViewById(R.id.widget).performClick();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(PhoneManager.class.getName(), intent.getComponent().getClassName());
		// Builds PhoneManager with that intent and delivers one start command with flags 0 and
		// start id 1.
		Robolectric.buildService(PhoneManager.class, intent).create().startCommand(0, 1);
	}

	private static int background(View view) {
		// The content view's background must be a ColorDrawable; any other drawable fails the
		// cast.
		return ((ColorDrawable) view.findViewById(R.id.content).getBackground()).getColor();
	}
}
