/*
 * A stored weekly time window for one list: startTime and duration are minutes, and daysMask holds
 * one bit per weekday. The two methods find the next calendar time at which the window starts or
 * ends after a given instant.
 */
package fennevio.apps.rootcallblocker.db.objects;

import java.util.Calendar;

import fennevio.apps.rootcallblocker.db.WeekdayUtils;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotations.Column;
import tiny.lib.sorm.annotations.Index;
import tiny.lib.sorm.annotations.IndexColumn;
import tiny.lib.sorm.annotations.Indexes;
import tiny.lib.sorm.annotations.Table;

@Table(name = "schedules")
@Indexes(indexes = @Index(name = "schedules_index", columns = @IndexColumn(name = Schedule._listId)))
public class Schedule extends PersistentDbObject {

	public static final String _listId = "listId";

	@Column
	public boolean disabled = false;

	@Column
	public int listId;

	@Column
	public int startTime;

	@Column
	public int duration;

	@Column
	public int daysMask;

	public long eventTime;

	// Remainder of division by 60 for non-negative minutes; 125 gives 5.
	private static int minuteOfHour(final int minute) {
		return minute - (minute / 60) * 60;// % 60
	}

	public final Calendar getNextEnd(final long timeMillis) {
		// A schedule crossing midnight, e.g. 1380 + 120 = 1500, ends at 01:00 on the day after each
		// of its days.
		int stopTime = startTime + duration;
		int stopDays = daysMask;
		if (stopTime >= 1440) {
			stopTime -= 1440;
			// Rotates the seven-bit mask one place up, with bit 6 wrapping to bit 0, so the end of
			// a run that starts on a day is checked against the following day.
			stopDays = ((daysMask << 1) | (daysMask >> 6)) & 0x7F;
		}

		final Calendar now = Calendar.getInstance();
		now.setTimeInMillis(timeMillis);

		final int minNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// A stop minute earlier than now moves to tomorrow; an equal minute stays today, so the
		// result can lie seconds before timeMillis.
		if (stopTime < minNow)
			now.add(Calendar.DAY_OF_YEAR, 1);

		now.set(Calendar.HOUR_OF_DAY, stopTime / 60);
		now.set(Calendar.MINUTE, minuteOfHour(stopTime));
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		final int daysNext = WeekdayUtils.daysUntilNextMatch(now, stopDays);
		if (daysNext > 0)
			now.add(Calendar.DAY_OF_WEEK, daysNext);

		// A negative day count from WeekdayUtils means no matching day, and null is returned.
		return daysNext < 0 ? null : now;
	}

	public final Calendar getNextStart(final long timeMillis) {
		final Calendar now = Calendar.getInstance();
		now.setTimeInMillis(timeMillis);

		final int minNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if (startTime < minNow)
			now.add(Calendar.DAY_OF_YEAR, 1);

		now.set(Calendar.HOUR_OF_DAY, startTime / 60);
		now.set(Calendar.MINUTE, minuteOfHour(startTime));
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		final int daysNext = WeekdayUtils.daysUntilNextMatch(now, daysMask);
		if (daysNext > 0)
			now.add(Calendar.DAY_OF_WEEK, daysNext);

		return daysNext < 0 ? null : now;
	}

}
