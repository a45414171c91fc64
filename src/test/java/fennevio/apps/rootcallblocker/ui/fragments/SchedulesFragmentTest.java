/*
 * Robolectric test of the schedules page: the running mark, the enable toggle, edit, add, delete
 * through the selection bar, and the schedule end mode preference. Stored state is read back by
 * raw SQL through column. Service and activity starts are read from Robolectric's queues, which
 * drainStartedServices, startedScheduler and nextStarted consume. Each assertion therefore sees
 * only what happened after the previous drain. await waits for the list view's rendered children
 * rather than the adapter.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.comps.SchedulingService;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.ui.AddScheduleDialog;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.SelectingListActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.sorm.Database;
import tiny.lib.ui.widget.ExActionBar;

@RunWith(RobolectricTestRunner.class)
public class SchedulesFragmentTest {

	@Test
	public void schedulesPageMarksTogglesDeletesAddsOpensAndSetsEndMode() throws Exception {
		int listId = AppConfig.getDefaultActiveListId();
		// Minute 0 for 1440 minutes on all seven day bits runs at any time.
		Schedule always = schedule(listId, 0, 1440, 0x7F, false);
		// Starts at 1320 minutes (22:00), lasts 480 minutes, only day bit 1, and is stored
		// disabled.
		Schedule off = schedule(listId, 22 * 60, 8 * 60, 1 << 1, true);
		AppConfig.setSchedulesEnabled(true);

		RcbMainActivity activity = Robolectric.buildActivity(RcbMainActivity.class, RcbMainActivity.intentForPage(2)).setup().get();
		SchedulesFragment page = schedulesPage(activity);
		ListView list = page.getListView();
		// Counts rendered child views minus the headers, because the test then reaches into each
		// row view.
		await(() -> list.getChildCount() - list.getHeaderViewsCount() == 2);
		int headers = list.getHeaderViewsCount();

		// the running schedule is marked, the switched-off one is not
		assertEquals(View.VISIBLE, list.getChildAt(headers).findViewById(R.id.schIsActive).getVisibility());
		assertEquals(View.GONE, list.getChildAt(headers + 1).findViewById(R.id.schIsActive).getVisibility());

		// toggle on: stored and the scheduler asked to look again
		drainStartedServices();
		list.getChildAt(headers + 1).findViewById(R.id.enableScheduleLayout).performClick();
		// Stored as a string from SQLite: "0" after enabling, "1" after the second click turns it
		// off again.
		assertEquals("0", column("disabled", off._id));
		assertEquals("CHANGING_ACTION_ALARM", startedScheduler().getAction());
		list.getChildAt(headers + 1).findViewById(R.id.enableScheduleLayout).performClick();
		assertEquals("1", column("disabled", off._id));

		// open one to edit
		list.performItemClick(list.getChildAt(headers), headers, always._id);
		assertEquals(always._id, nextStarted(activity, AddScheduleDialog.class).getIntExtra("schedule_id", 0));

		// add
		ExActionBar bar = page.getView().findViewById(R.id.actionBar);
		bar.onClick(bar.getMenu().findItem(R.id.menu_add));
		// Add from the page's own bar passes list_id 0.
		assertEquals(0, nextStarted(activity, AddScheduleDialog.class).getIntExtra("list_id", -1));

		// delete the checked one only
		drainStartedServices();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(headers + 1), headers + 1, off._id);
		ExActionBar selectionBar = selectionBar(page);
		selectionBar.onClick(selectionBar.getMenu().findItem(R.id.menu_delete));
		// column returns null when no row has that id.
		assertNull(column("_id", off._id));
		assertEquals(always._id + "", column("_id", always._id));
		await(() -> list.getChildCount() - headers == 1);
		assertEquals("CHANGING_ACTION_ALARM", startedScheduler().getAction());

		// end mode 1: a list picked through SelectingListActivity
		int evening = EntryListTable.createListOfType("Evening", 0)._id;
		((ViewGroup) page.prefScheduleEndMode).getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = nextStarted(activity, SelectingListActivity.class);
		assertEquals(0, AppConfig.getScheduleEndMode());
		// Returning a list id switches end mode to 1 and makes that list the default active list.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("list_id", evening));
		assertEquals(1, AppConfig.getScheduleEndMode());
		assertEquals(evening, AppConfig.getDefaultActiveListId());

		// end mode 0: back to the default list
		((ViewGroup) page.prefScheduleEndMode).getChildAt(0).performClick();
		// Item 0 sets end mode 0 and puts back the default list saved at the start.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, AppConfig.getScheduleEndMode());
		assertEquals(listId, AppConfig.getDefaultActiveListId());
	}

	private static Schedule schedule(int listId, int start, int duration, int days, boolean disabled) {
		Schedule schedule = new Schedule();
		schedule.listId = listId;
		schedule.startTime = start;
		schedule.duration = duration;
		schedule.daysMask = days;
		schedule.disabled = disabled;
		schedule.save();
		return schedule;
	}

	private static String column(String name, int id) {
		// The column name is put into the SQL text and the id is bound as a parameter. Returns
		// null if no row matches.
		try (android.database.Cursor c = Database.get().rawQuery("SELECT " + name + " FROM schedules WHERE _id = ?", new String[]{id + ""})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static void drainStartedServices() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
	}

	/**
	 * Consumes started services until it reaches a SchedulingService intent. Any other service
	 * intent before it is dropped.
	 */
	private static Intent startedScheduler() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (SchedulingService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError("SchedulingService not started");
	}

	/**
	 * Consumes started activities until one targets cls, dropping the ones before it.
	 */
	private static Intent nextStarted(Activity activity, Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	/** The selection bar ExMultiSelectFragment adds beside the page's own bar. */
	private static ExActionBar selectionBar(SchedulesFragment page) {
		// Searches inside the page's own view, so a container with the same id on another page
		// cannot match.
		ViewGroup container = page.getView().findViewById(R.id.actionBarsContainer);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof ExActionBar && container.getChildAt(i).getId() != R.id.actionBar) {
				return (ExActionBar) container.getChildAt(i);
			}
		}
		throw new AssertionError("no selection bar");
	}

	static SchedulesFragment schedulesPage(RcbMainActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof SchedulesFragment) {
				return (SchedulesFragment) f;
			}
		}
		throw new AssertionError("no schedules page");
	}

	/**
	 * Same polling as LogsFragmentTest.await: up to 500 rounds of 20 ms, idling the looper before
	 * each check, and failing on timeout.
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
