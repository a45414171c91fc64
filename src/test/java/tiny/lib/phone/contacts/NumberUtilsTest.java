/*
 * Tests NumberUtils with the network country set to Russia, so national numbers starting with 8
 * read as +7. It covers normalizing, the reversed minimum-match key, and validity. Special or text
 * numbers such as "-1" and "MegaFon" pass through unchanged and equal only themselves. It also
 * checks the masking that log rows get in the database, through LogEntry saves and a raw query.
 */
package tiny.lib.phone.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import tiny.lib.phone.utils.Telephony;
import tiny.lib.sorm.Database;

@RunWith(RobolectricTestRunner.class)
public class NumberUtilsTest {

	/** A phone in Russia: national numbers are read as +7. */
	@Before
	public void setUp() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("ru");
		// Registers after the country is set, so the Telephony helper sees "ru".
		Telephony.register(RuntimeEnvironment.getApplication());
	}

	@Test
	public void normalizeRawFormAndMinMatchLeaveSpecialAndTextNumbersAlone() {
		assertEquals("+79123456789", NumberUtils.normalize("+7 (912) 345-67-89"));
		assertEquals("+79123456789", NumberUtils.formatRaw("8 912 345-67-89"));
		assertEquals("+79123456789", NumberUtils.toRawNumber("+7 912 345 67 89"));
		// The key is the last seven digits reversed: "+79123456789" ends in 3456789, which gives
		// "9876543". A shorter number like "123" is reversed whole.
		assertEquals("9876543", NumberUtils.toMinMatch("+79123456789"));
		assertEquals(NumberUtils.toMinMatch("+79123456789"), NumberUtils.toMinMatch("8 (912) 345-67-89"));
		assertEquals("321", NumberUtils.toMinMatch("123"));
		assertNull(NumberUtils.toMinMatch(null));
		// Special codes, the empty string and names are returned as they came by both normalize
		// and formatRaw.
		for (String kept : new String[]{"-1", "-2", "", "MegaFon"}) {
			assertEquals(kept, NumberUtils.normalize(kept));
			assertEquals(kept, NumberUtils.formatRaw(kept));
		}
		assertFalse(NumberUtils.isValidNumber("-1"));
		assertFalse(NumberUtils.isValidNumber("MegaFon"));
		assertTrue(NumberUtils.isValidNumber("+7 912 345-67-89"));
	}

	@Test
	public void sameNumberCountsNationalAndInternationalFormsButSpecialOnlyWhenEqual() {
		// "8 912..." is the national form of "+7 912..." in Russia, so both count as the same
		// number.
		assertTrue(NumberUtils.isSameNumber("+79123456789", "8 912 345-67-89"));
		assertFalse(NumberUtils.isSameNumber("+79123456789", "+79123456780"));
		assertTrue(NumberUtils.isSameNumber("-1", "-1"));
		assertFalse(NumberUtils.isSameNumber("-1", "-2"));
		assertFalse(NumberUtils.isSameNumber("-1", "+79123456789"));
		assertTrue(NumberUtils.isSameNumber("Bank", "Bank"));
		assertFalse(NumberUtils.isSameNumber("Bank", "Bank2"));
		assertFalse(NumberUtils.isSameNumber(null, "+79123456789"));
	}

	/**
	 * Masked columns: the database holds the masked form, the same text always gives the same stored
	 * value (so log rows group by groupKey and LogsFragment finds them by the masked key), and
	 * the object gets the plain text back.
	 */
	@Test
	public void maskedColumnsStoreOneFormPerTextAndReadBackPlain() {
		NumberUtils.TextMasker masker = new NumberUtils.TextMasker();
		// Two spellings of one number, which normalize to the same "+79123456789".
		for (String number : new String[]{"+7 912 345-67-89", "8 (912) 3456789"}) {
			LogEntry entry = new LogEntry();
			entry.number = number;
			entry.body = "hi";
			entry.save();
		}
		// Both rows fall into one group, so the stored groupKey is the same masked value for both
		// spellings. The number column holds masked text, so the digits "912" do not appear in it.
		Cursor c = Database.getInstance().rawQuery("SELECT groupKey, number, COUNT(*) FROM logs GROUP BY groupKey", null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(masker.mask("+79123456789"), c.getString(0));
			assertFalse(c.getString(1).contains("912"));
			assertEquals(2, c.getInt(2));
		} finally {
			c.close();
		}
		// Loaded through the object layer, the fields come back unmasked: groupKey as the
		// normalized number and number as one of the saved spellings.
		LogEntry read = (LogEntry) DataFactory.instance.logEntries.findFirst(item -> "hi".equals(((LogEntry) item).body));
		assertEquals("+79123456789", read.groupKey);
		assertTrue(read.number.equals("+7 912 345-67-89") || read.number.equals("8 (912) 3456789"));
		// Text that was never masked comes back from unmask unchanged.
		assertEquals("+7912", masker.unmask("+7912"));
		assertEquals("Привет, 1", masker.unmask(masker.mask("Привет, 1")));
		assertNull(masker.mask(null));
	}
}
