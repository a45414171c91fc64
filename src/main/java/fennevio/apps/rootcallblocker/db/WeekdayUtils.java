/*
 * Counts the days from a calendar date to the next weekday present in a bit mask.
 */
package fennevio.apps.rootcallblocker.db;

import java.util.Calendar;

public final class WeekdayUtils {
    private static int[] dayOrder = new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private WeekdayUtils() {
    }

    public static int daysUntilNextMatch(Calendar calendar, int dayMask) {
        if (dayMask == 0) {
            return -1;
        }

        // Maps Monday to Saturday onto 1 to 6 and Sunday onto 7, so mod 7 gives Sunday bit 0. On a
        // Wednesday with only Friday (32) set, it returns 2; if no bit 0 to 6 matches, it returns
        // 7.
        int weekDay = Calendar.SUNDAY + (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int daysUntil = 0;

        for (; daysUntil < 7; ++daysUntil) {
            int dayFlags = 1 << (weekDay + daysUntil) % 7;
            if ((dayMask & dayFlags) > 0)
                break;
        }
        return daysUntil;
    }
}
