/*
 * Checks that CallLogSource, read through a list from DataSourceFactory, gives call-log rows
 * newest first with each call type turned into a direction, and that the list finds a row by its
 * id. The test first registers HostLogProvider under the call-log authority and inserts rows
 * through the content resolver. It then reads the rows back through the ObjectList and closes it
 * at the end.
 */
package tiny.lib.phone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.phone.records.CallLogRecord;
import tiny.lib.sorm.cursor.DataSourceFactory;
import tiny.lib.sorm.cursor.ObjectList;

@RunWith(RobolectricTestRunner.class)
public class CallLogSourceTest {

	/**
	 * Returns the new row's id, which the provider appends to the URI that insert gives back.
	 */
	private static int insert(String number, long date, int type) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.DATE, date);
		values.put(Calls.TYPE, type);
		return (int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, values));
	}

	/** As the log import and the browser read the phone's call log: newest first, by id. */
	@Test
	public void callsComeNewestFirstWithTheirDirectionAndById() {
		// The provider must be registered before the first insert, because the inserts go to this
		// authority through the content resolver.
		Robolectric.setupContentProvider(HostLogProvider.class, CallLog.AUTHORITY);
		int incoming = insert("+79123456789", 1000, Calls.INCOMING_TYPE);
		insert("555", 2000, Calls.OUTGOING_TYPE);
		insert("556", 3000, Calls.MISSED_TYPE);
		insert("557", 4000, Calls.REJECTED_TYPE);
		insert("558", 5000, Calls.BLOCKED_TYPE);

		@SuppressWarnings("unchecked")
		ObjectList<CallLogRecord> calls = DataSourceFactory.create(new CallLogSource());
		try {
			List<String> seen = new ArrayList<String>();
			for (CallLogRecord call : calls) {
				seen.add(call.getNumber() + " " + call.direction + " " + call.getDateTime());
			}
			// The dates run from 5000 down to 1000, the reverse of the insert order. Rejected and
			// blocked calls come back as "Missed", the same as a missed call.
			assertEquals(Arrays.asList("558 Missed 5000", "557 Missed 4000", "556 Missed 3000", "555 Outgoing 2000",
					"+79123456789 Incoming 1000"), seen);
			CallLogRecord byId = calls.getItemById(incoming);
			assertEquals("+79123456789", byId.getNumber());
			assertEquals(incoming, calls.getItemId(byId));
			// An id with no row gives null.
			assertNull(calls.getItemById(incoming + 100));
		} finally {
			// Closing in finally releases the list even when an assertion fails.
			calls.close();
		}
	}
}
