/*
 * Exercises AddScheduleDialog's Done checks: a list must be picked through SelectingListActivity,
 * at least one weekday checked, and the range must not overlap another schedule, including the
 * part of a range that runs past midnight. Times are minutes from midnight and days a bit mask;
 * helpers set the RoundSpinner, click weekday boxes by position and press Done, and each refusal
 * is read from the latest AlertDialog.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.comps.SchedulingService;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.ui.widgets.RoundSpinner;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class AddScheduleDialogTest {

	/**
	 * Box positions, not mask bits: clicking MONDAY (place 0) saves mask 1 << 1, and the stored
	 * schedules use 1 << 1 for Monday and 1 << 6 for Saturday.
	 */
	private static final int MONDAY = 0, SATURDAY = 5, SUNDAY = 6; // places in the weekday row

	private final Application app = RuntimeEnvironment.getApplication();
	private int listId;

	@Before
	public void noSchedules() {
		// Gives Done a real list id to pick.
		listId = AppConfig.getDefaultActiveListId();
		// the install's start of the notification service is not the scheduler's
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void doneRefusesNoListNoDaysAndOverlapElseSavesAndStartsScheduler() {
		// Monday 08:00 for 120 minutes, ending at 10:00.
		Schedule morning = schedule(8 * 60, 2 * 60, 1 << 1);

		// list_id 0 leaves no list chosen, so Done refuses on the list first.
		AddScheduleDialog dialog = open(new Intent(app, AddScheduleDialog.class).putExtra("list_id", 0));
		times(dialog, 9, 11);
		done(dialog);
		assertEquals(app.getString(R.string.dialog_schedule_list_unchecked), latestMessage());

		// the list comes from SelectingListActivity
		dialog.findViewById(R.id.list_prof).performClick();
		Intent pick = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(SelectingListActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("list_id", listId));
		EntryList list = DataFactory.Holder.instance.entryLists.getById(listId);
		assertEquals(list.listName, ((TextView) dialog.findViewById(R.id.list_prof_name)).getText().toString());
		done(dialog);
		assertEquals(app.getString(R.string.dialog_schedule_days_not_select), latestMessage());

		day(dialog, MONDAY);
		done(dialog);
		// 9-11 overlaps the 8-10 schedule on Monday, so Done refuses and the dialog stays open.
		assertTrue(latestMessage().startsWith(app.getString(R.string.schedule_overlap_message)));
		assertFalse(dialog.isFinishing());

		// right after the other one: saved, and the scheduler started
		times(dialog, 10, 12);
		// 10-12 starts exactly when 8-10 ends; touching ends are not an overlap, so this saves.
		done(dialog);
		assertTrue(dialog.isFinishing());
		List<Schedule> all = DataFactory.Holder.instance.schedules.getAll();
		assertEquals(2, all.size());
		// The order getAll returns is not relied on; the schedule that is not morning is the new
		// one.
		Schedule saved = all.get(0)._id == morning._id ? all.get(1) : all.get(0);
		assertEquals(listId, saved.listId);
		assertEquals(10 * 60, saved.startTime);
		assertEquals(2 * 60, saved.duration);
		assertEquals(1 << 1, saved.daysMask);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SchedulingService.class.getName(), started.getComponent().getClassName());
		assertEquals("CHANGING_ACTION_ALARM", started.getAction());

		// opened to edit, a schedule does not clash with itself
		dialog = open(new Intent(app, AddScheduleDialog.class).putExtra("schedule_id", morning._id));
		// 7-10 overlaps morning's stored 8-10 and ends where 10-12 starts; it saves, so the edited
		// schedule is left out of the check.
		times(dialog, 7, 10);
		done(dialog);
		assertTrue(dialog.isFinishing());
		assertEquals(7 * 60, DataFactory.Holder.instance.schedules.getById(morning._id).startTime);
	}

	/**
	 * Morning has only Monday, so the click unchecks every day; the day must stay unchecked after
	 * recreate, and confirming on back must refuse with the no-days message and leave the stored
	 * mask.
	 */
	@Test
	public void aDayUncheckedBeforeARotationStaysUncheckedAndLeavingWithNoDaysSavesNothing() {
		Schedule morning = schedule(8 * 60, 2 * 60, 1 << 1);
		ActivityController<AddScheduleDialog> controller = Robolectric.buildActivity(AddScheduleDialog.class,
				new Intent(app, AddScheduleDialog.class).putExtra("schedule_id", morning._id)).setup();
		day(controller.get(), MONDAY);
		AddScheduleDialog dialog = controller.recreate().get();
		dialog.onBackPressed();
		// Confirms with the positive button of the alert that back shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.dialog_schedule_days_not_select), latestMessage());
		assertEquals(1 << 1, DataFactory.Holder.instance.schedules.getById(morning._id).daysMask);
	}

	@Test
	public void overlapPastMidnightCountsOnTheNextDayAlsoFromSaturdayToSunday() {
		// 22:00 plus 480 minutes runs to 06:00 the next morning.
		schedule(22 * 60, 8 * 60, 1 << 1); // Monday 22:00 - Tuesday 06:00
		// Place 1 is Tuesday, the day after MONDAY; 01-03 falls in the wrapped part, so Done
		// refuses.
		assertFalse(saves(1, 3, 1)); // Tuesday 01:00 - 03:00
		assertTrue(saves(7, 9, 1)); // Tuesday 07:00 - 09:00

		schedule(22 * 60, 8 * 60, 1 << 6); // Saturday 22:00 - Sunday 06:00
		// From Saturday the wrapped part falls on Sunday, so the check wraps around the week too.
		assertFalse(saves(1, 3, SUNDAY));
	}

	/**
	 * Opens a new dialog, picks the list, sets the range and one day and presses Done; a finishing
	 * dialog means it saved.
	 */
	private boolean saves(int from, int to, int day) {
		AddScheduleDialog dialog = open(new Intent(app, AddScheduleDialog.class));
		dialog.findViewById(R.id.list_prof).performClick();
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("list_id", listId));
		times(dialog, from, to);
		day(dialog, day);
		done(dialog);
		return dialog.isFinishing();
	}

	private Schedule schedule(int start, int duration, int days) {
		Schedule schedule = new Schedule();
		schedule.listId = listId;
		schedule.startTime = start;
		schedule.duration = duration;
		schedule.daysMask = days;
		schedule.save();
		return schedule;
	}

	private static AddScheduleDialog open(Intent intent) {
		return Robolectric.buildActivity(AddScheduleDialog.class, intent).setup().get();
	}

	private static void times(AddScheduleDialog dialog, int from, int to) {
		RoundSpinner spinner = dialog.findViewById(R.id.time_spinner);
		// Whole hours only; minutes are always 0 here.
		spinner.setStartTime(from, 0);
		spinner.setStopTime(to, 0);
	}

	private static void day(AddScheduleDialog dialog, int place) {
		((ViewGroup) dialog.findViewById(R.id.checkers)).getChildAt(place).performClick();
	}

	/** Done is the action bar's icon area, which ExActionBar gives the id -3. */
	private static void done(AddScheduleDialog dialog) {
		dialog.actionBar.findViewById(-3).performClick();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
