/*
 * Checks that SmsLogSource, through a list from DataSourceFactory, gives each message's address,
 * body, date and direction, and finds a message by id. Messages are inserted into HostLogProvider,
 * which is registered under the "sms" authority, and are read back through an ObjectList that is
 * closed at the end.
 */
package tiny.lib.phone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.Telephony.Sms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.phone.records.SmsRecord;
import tiny.lib.sorm.cursor.DataSourceFactory;
import tiny.lib.sorm.cursor.ObjectList;

@RunWith(RobolectricTestRunner.class)
public class SmsLogSourceTest {

	/**
	 * Returns the new message's id, parsed from the URI the provider returns.
	 */
	private static int insert(String address, String body, long date, int type) {
		ContentValues values = new ContentValues();
		values.put(Sms.ADDRESS, address);
		values.put(Sms.BODY, body);
		values.put(Sms.DATE, date);
		values.put(Sms.TYPE, type);
		return (int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(PhoneBookUtils.ProviderUris.SmsUris.CONTENT_URI, values));
	}

	/** Inbox messages are incoming, every other box outgoing; bodies and ids come along. */
	@Test
	public void messagesComeWithBodyDirectionAndById() {
		Robolectric.setupContentProvider(HostLogProvider.class, "sms");
		int inbox = insert("+79123456789", "hello", 1000, Sms.MESSAGE_TYPE_INBOX);
		insert("555", "sent", 2000, Sms.MESSAGE_TYPE_SENT);
		insert("556", "draft", 3000, Sms.MESSAGE_TYPE_DRAFT);

		@SuppressWarnings("unchecked")
		ObjectList<SmsRecord> messages = DataSourceFactory.create(new SmsLogSource());
		try {
			List<String> seen = new ArrayList<String>();
			for (SmsRecord message : messages) {
				seen.add(message.getNumber() + " " + message.getBody() + " " + message.direction + " " + message.getDateTime());
			}
			// Messages come oldest first here, unlike the call log. The inbox message reads as
			// Incoming, and both the sent and the draft message read as Outgoing.
			assertEquals(Arrays.asList("+79123456789 hello Incoming 1000", "555 sent Outgoing 2000", "556 draft Outgoing 3000"), seen);
			assertEquals("hello", messages.getItemById(inbox).getBody());
			// An id with no row gives null.
			assertNull(messages.getItemById(inbox + 100));
		} finally {
			messages.close();
		}
	}
}
