package fennevio.apps.rootcallblocker.ui;

import java.util.Comparator;

import tiny.lib.phone.records.PhoneRecord;

/**
 * Orders PhoneRecord objects by ascending date-time. A null first entry against a non-null second
 * compares lower. Objects of another type throw ClassCastException.
 */
public final class CallLogDateComparator implements Comparator {

        @Override
        public final int compare(Object arg0, Object arg1) {

                PhoneRecord first = (PhoneRecord) arg0;
                final PhoneRecord second = (PhoneRecord) arg1;

                if (first == null || second == null) {
                        return (first == second) ? 0 : ((second == null) ? 1 : -1);
                }

                // Equal times return 0 here; the final comparison alone would give -1 for them.
                if (first.getDateTime() == second.getDateTime()) {
                        return 0;
                }

                return first.getDateTime() > second.getDateTime() ? 1 : -1;
        }
}
