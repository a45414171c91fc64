/*
 * Drives SchedulingService by hand with a test-controlled clock and alarm manager.
 * runSchedulingService() takes every queued service start and calls onHandleIntent on a freshly
 * built service, so each run is synchronous. fire() moves the clock to an alarm's trigger time
 * before firing it, so the service sees that time as now. Times come from at(), a weekday and time
 * in one fixed week, which keeps the expected trigger times constant. The clock only ever moves by
 * the difference to the target.
 */
package fennevio.apps.rootcallblocker.comps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.utils.AppConfig;

/**
 * The schedule code reads System.currentTimeMillis(); instrumenting its packages makes that the
 * host clock, which the test advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"fennevio.apps.rootcallblocker.comps", "fennevio.apps.rootcallblocker.db.objects"})
public class SchedulingServiceTest {

	// Created with the test instance; all service and alarm lookups go through it.
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void switchesListAtScheduleStartAndEnd() {
		// Monday 07:00, an hour before the schedule starts.
		setClock(at(Calendar.MONDAY, 7, 0));
		// End mode 0 returns to the default list when a schedule ends.
		AppConfig.setScheduleEndMode(0);
		int defaultList = AppConfig.getDefaultActiveListId();
		int dayList = EntryListTable.createListOfType("Day", 0)._id;
		int evening = EntryListTable.createListOfType("Evening", 0)._id;
		Schedule schedule = new Schedule();
		schedule.listId = dayList;
		// Times are in minutes: 8 * 60 = 480 is 08:00, and 600 minutes run it until 18:00.
		schedule.startTime = 8 * 60;
		schedule.duration = 10 * 60;
		// Bit dayOfWeek - 1: MONDAY is 2, so bit 1, with bit 0 for Sunday as in WeekdayUtilsTest.
		schedule.daysMask = 1 << (Calendar.MONDAY - 1);
		schedule.save();

		AppConfig.setSchedulesEnabled(true);
		// At 07:00 no schedule is running, so the default list stays active and the next alarm is
		// the 08:00 start.
		runSchedulingService();
		assertEquals(defaultList, AppConfig.getActiveListId());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(at(Calendar.MONDAY, 8, 0), alarm.getTriggerAtMs());

		fire(alarm);
		assertEquals(dayList, AppConfig.getActiveListId());
		alarm = alarms().peekNextScheduledAlarm();
		// After the start fires, the next alarm is the end at 08:00 + 600 minutes = 18:00.
		assertEquals(at(Calendar.MONDAY, 18, 0), alarm.getTriggerAtMs());

		// end mode 1: the list chosen for the end, not the default one
		AppConfig.setScheduleEndMode(1);
		AppConfig.setCustomScheduleListId(evening);
		fire(alarm);
		assertEquals(evening, AppConfig.getActiveListId());
		// Only Monday is set, so the next start is the same time a week later: 7 * 24 * 3600 *
		// 1000L = 604,800,000 ms, with L keeping the product in long.
		assertEquals(at(Calendar.MONDAY, 8, 0) + 7 * 24 * 3600 * 1000L, alarms().peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void scheduleOnOneDayRunsPastMidnightIntoTheNext() {
		// Monday 21:00; a 22:00 start lasting 240 minutes ends at Tuesday 02:00.
		setClock(at(Calendar.MONDAY, 21, 0));
		AppConfig.setScheduleEndMode(0);
		int defaultList = AppConfig.getDefaultActiveListId();
		Schedule schedule = new Schedule();
		schedule.listId = EntryListTable.createListOfType("Night", 0)._id;
		schedule.startTime = 22 * 60;
		schedule.duration = 4 * 60;
		schedule.daysMask = 1 << (Calendar.MONDAY - 1);
		schedule.save();

		AppConfig.setSchedulesEnabled(true);
		runSchedulingService();
		fire(alarms().peekNextScheduledAlarm());
		assertEquals(schedule.listId, AppConfig.getActiveListId());
		// The end alarm falls on Tuesday although only Monday's bit is set.
		assertEquals(at(Calendar.TUESDAY, 2, 0), alarms().peekNextScheduledAlarm().getTriggerAtMs());

		// a restart after midnight keeps Monday's run
		setClock(at(Calendar.TUESDAY, 1, 0));
		app.startService(SchedulingService.createIntent("ACTION_CONFIG_CHANGED"));
		runSchedulingService();
		assertEquals(schedule.listId, AppConfig.getActiveListId());

		// The 02:00 end alarm returns to the default list, as end mode 0 requires.
		fire(alarms().peekNextScheduledAlarm());
		assertEquals(defaultList, AppConfig.getActiveListId());
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		setClock(alarm.getTriggerAtMs());
		// Firing delivers the alarm's intent, which queues the service start handled next.
		alarms().fireAlarm(alarm);
		runSchedulingService();
	}

	private void runSchedulingService() {
		Intent intent;
		// Drains every queued start; starts of other services are taken off the queue and ignored.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (SchedulingService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(SchedulingService.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	/** The given weekday and time in the first full week of 1970, local time. */
	private static long at(int dayOfWeek, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Clearing zeroes seconds and milliseconds, so each result is exact to the minute.
		c.clear();
		// Day of month is 4 + dayOfWeek - SUNDAY: MONDAY (2) gives 5 and TUESDAY (3) gives 6, so
		// later weekdays always fall later in the same week.
		c.set(1970, Calendar.JANUARY, 4 + dayOfWeek - Calendar.SUNDAY, hour, minute);
		return c.getTimeInMillis();
	}

	private static void setClock(long time) {
		// Moves the clock by the difference between the target and the current uptime.
		ShadowSystemClock.advanceBy(Duration.ofMillis(time - SystemClock.uptimeMillis()));
	}
}
