/*
 * Robolectric tests of the main activity. The first checks that the pager holds six page fragments
 * in a fixed order, that intentForPage selects the starting page and that a new intent moves the
 * pager. It also checks that opening from an event notification cancels that notification and
 * resets its count. The second lays the window out at 480 by 800 and checks that each bar button
 * is at least as wide as its icon and inside the bar.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.notifications.Notifications;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.misc.menu.ActionMenuItem;
import tiny.lib.ui.widget.ExActionBar;

@RunWith(RobolectricTestRunner.class)
public class RcbMainActivityTest {

	@Test
	public void sixPagesInOrderSetPageOpensOneAndEventNotificationIsCleared() {
		// The activity is started on page 5, the last one.
		ActivityController<RcbMainActivity> controller = Robolectric.buildActivity(RcbMainActivity.class, RcbMainActivity.intentForPage(5)).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		RcbMainActivity main = controller.get();
		assertEquals(5, main.pager.getCurrentItem());
		FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) main.pager.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < pages.getCount(); i++) {
			// getItem creates a page fragment, whose class name is compared in order.
			names.add(pages.getItem(i).getClass().getSimpleName());
		}
		assertEquals(Arrays.asList("LogsFragment", "ListsFragment", "SchedulesFragment", "SettingsFragment", "BackupFragment", "HelpFragment"), names);

		// A new intent on the running activity moves the pager without rebuilding the activity.
		controller.newIntent(RcbMainActivity.intentForPage(2));
		assertEquals(2, main.pager.getCurrentItem());

		// a blocked call was notified; its notification opens the Logs page and is cleared
		Notifications notifications = Notifications.getInstance();
		// The count is raised first so that the reset to 0 checked below is a real change.
		notifications.helper.incCount(0);
		notifications.showEventNotification(0, "Caller", System.currentTimeMillis(), "Entry", "5550100");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(manager).getNotification(0));
		// The event_notification extra makes the activity cancel notification 0 and zero its
		// count.
		controller.newIntent(RcbMainActivity.intentForPage(0).putExtra("event_notification", true));
		assertEquals(0, main.pager.getCurrentItem());
		assertNull(shadowOf(manager).getNotification(0));
		assertEquals(0, AppConfig.getNotifCount(0));
	}

	@Test
	public void barButtonsGetRoomForTheirIcons() {
		RcbMainActivity main = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		View screen = main.getWindow().getDecorView();
		// Views have zero size until they are measured and laid out, which would make the width
		// checks meaningless.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		ExActionBar bar = main.findViewById(R.id.actionBar);
		int items = 0;
		for (MenuItem item : bar.getMenu()) {
			View button = ((ActionMenuItem) item).actionView;
			Rect onBar = new Rect(0, 0, button.getWidth(), button.getHeight());
			((ViewGroup) bar).offsetDescendantRectToMyCoords(button, onBar);
			assertTrue(item.getTitle() + " " + onBar, onBar.width() >= item.getIcon().getIntrinsicWidth() && onBar.right <= bar.getWidth());
			items++;
		}
		// The bar is expected to hold exactly three items.
		assertEquals(3, items);
	}
}
