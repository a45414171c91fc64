/*
 * Checks that WeekdayUtils.daysUntilNextMatch counts days forward from the calendar's weekday to
 * the next set bit of a weekday mask. It gives 0 when today's bit is set and -1 when the mask is
 * empty.
 */
package fennevio.apps.rootcallblocker.db;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class WeekdayUtilsTest {

	private static Calendar day(int dayOfWeek) {
		// Only the weekday is set; the rest of the date comes from the current time.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		return c;
	}

	@Test
	public void daysUntilNextMatchingWeekday() {
		// bit 0 is Sunday, bit 6 Saturday
		assertEquals(0, WeekdayUtils.daysUntilNextMatch(day(Calendar.SUNDAY), 1));
		assertEquals(1, WeekdayUtils.daysUntilNextMatch(day(Calendar.SUNDAY), 1 << 1));
		assertEquals(1, WeekdayUtils.daysUntilNextMatch(day(Calendar.SATURDAY), 1));
		// From Monday, Sunday's bit 0 is six days ahead.
		assertEquals(6, WeekdayUtils.daysUntilNextMatch(day(Calendar.MONDAY), 1));
		assertEquals(-1, WeekdayUtils.daysUntilNextMatch(day(Calendar.MONDAY), 0));
		// Bit 7, one past Saturday, gives 7.
		assertEquals(7, WeekdayUtils.daysUntilNextMatch(day(Calendar.MONDAY), 1 << 7));
	}
}
