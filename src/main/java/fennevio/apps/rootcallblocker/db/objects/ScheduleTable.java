/*
 * Finds schedule events for the scheduling logic. getNextEventTime finds the soonest future start
 * or end among enabled schedules. getCurrentSchedule finds the first enabled schedule whose window
 * contains a given time, reading the cached schedule list rather than running a query.
 */
package fennevio.apps.rootcallblocker.db.objects;

import android.text.format.DateUtils;

import java.util.Calendar;

import fennevio.apps.rootcallblocker.db.DataFactory;
import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DbTable;

public final class ScheduleTable extends DbTable<Schedule> {
	
	public ScheduleTable() {
		super(Schedule.class);
	}
	
	public final DataSource<Schedule> openIterator() {
		return query(null, null, new String[0]);
	}
	
	/**
	 * Returns Long.MAX_VALUE when no enabled schedule has a future start or end.
	 */
	public final long getNextEventTime() {
		final long timeNow = System.currentTimeMillis();
		long closestEventTime = Long.MAX_VALUE;
		
		final DataSource<Schedule> schedules = openIterator();
		for (final Schedule schedule : schedules) {
			if (schedule.disabled)
				continue;
			
			// schedule start
			final Calendar startCal = schedule.getNextStart(timeNow);
			// The strict timeNow comparison drops a start set to the current minute, because its
			// zeroed seconds can place it just before now.
			if (startCal != null && timeNow < startCal.getTimeInMillis() && closestEventTime > startCal.getTimeInMillis())
				closestEventTime = startCal.getTimeInMillis();
			
			// schedule end
			final Calendar stopCal = schedule.getNextEnd(timeNow);
			if (stopCal != null && timeNow < stopCal.getTimeInMillis() && closestEventTime > stopCal.getTimeInMillis())
				closestEventTime = stopCal.getTimeInMillis();
		}
		schedules.close();
		
		Logger.logf("Schedules.getNextEventTime(): Next event at: %s",
				DateUtils.formatDateTime(AppContext.context, closestEventTime, DateUtils.FORMAT_ABBREV_ALL));
		
		return closestEventTime;
	}
	
	public static Schedule getCurrentSchedule(final long now) {
		Logger.log("Schedules.getCurrentSchedule()");
		
		for (final Schedule schedule : DataFactory.Cache.INSTANCE.schedules) {
			boolean isRunning = false;
			final Calendar timeNow = Calendar.getInstance();
			timeNow.setTimeInMillis(now);
			
			// The day bit is DAY_OF_WEEK minus one, so Sunday (1) is bit 0 and Saturday (7) is bit
			// 6; a zero mask never runs.
			final boolean today = ((1 << (timeNow.get(Calendar.DAY_OF_WEEK) - 1)) & schedule.daysMask) != 0;
			if (schedule.daysMask != 0) {
				final Calendar start = Calendar.getInstance();
				start.setTimeInMillis(now);
				start.set(Calendar.MINUTE, schedule.startTime % 60);
				start.set(Calendar.HOUR_OF_DAY, schedule.startTime / 60);
				
				final Calendar end = Calendar.getInstance();
				end.setTimeInMillis(now);
				// An end past midnight sets HOUR_OF_DAY to 24 or more, and a lenient Calendar, the
				// default, rolls it over: start 1380 plus duration 120 gives hour 25, which is
				// 01:00 the next day.
				end.set(Calendar.MINUTE, (schedule.startTime + schedule.duration) % 60);
				end.set(Calendar.HOUR_OF_DAY, (schedule.startTime + schedule.duration) / 60);
				
				// started at or before now and ends after now - is running
				if (today && (start.before(timeNow) || start.equals(timeNow)) && end.after(timeNow)) {
					isRunning = true;
				}
				// spanning 2 days?
				else {
					// Tries yesterday's run that crossed midnight into today, when yesterday's
					// bit is set.
					start.add(Calendar.DAY_OF_YEAR, -1);
					if (((1 << (start.get(Calendar.DAY_OF_WEEK) - 1)) & schedule.daysMask) != 0) {
						end.add(Calendar.DAY_OF_YEAR, -1);
						// started at or before now and ends after now - is running
						if ((start.before(timeNow) || start.equals(timeNow)) && end.after(timeNow))
							isRunning = true;
					}
				}
			}
			
			// The disabled check comes after the window test, so a disabled schedule is passed
			// over and a later schedule can still be returned.
			if (isRunning && !schedule.disabled) {
				return schedule;
			}
		}
		
		Logger.log("Schedules.getCurrentSchedule(): none exists");
		return null;
	}
	
}
