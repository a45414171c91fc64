/*
 * Builds an old-layout "rcbdatabase" file before each test, then drives RcbMainActivity through
 * the old-database import offer. The unpaid launch comes first and must not show the import prompt
 * or touch the file. After PaidForTests.setPaid(true), a second launch shows the prompt. Accepting
 * it runs the import, and the test waits until a dialog other than the prompt is the latest one.
 * The remaining checks read the converted lists, entries and logs through
 * DataFactory.Holder.instance and expect the old file to be gone. The paid flag is static, so the
 * order of the two launches matters.
 */
package fennevio.apps.rootcallblocker.billing;

import static fennevio.apps.rootcallblocker.ui.fragments.LogsFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import tiny.lib.phone.call.CallAction;

/**
 * The old-database import is pro-only, so this test sits in the billing package, where the billing
 * stand-in can be set paid.
 */
@RunWith(RobolectricTestRunner.class)
public class OldDatabaseImportTest {

	private Application app;

	/**
	 * An old "rcbdatabase" file in the old layout: one block-list profile with one entry and an
	 * auto-reply template, one exception, one blocked call and one blocked message.
	 */
	@Before
	public void oldDatabase() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The file must exist at the app's database path before the activity starts, since the
		// activity decides from that file whether to offer an import.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("rcbdatabase"), null);
		old.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY, profile_name TEXT, working_mode INTEGER, default_block_mode INTEGER, default_sms_block_mode INTEGER, auto_reply INTEGER, sms_template_id INTEGER, call_log_mode INTEGER)");
		old.execSQL("CREATE TABLE sms_templates (_id INTEGER PRIMARY KEY, sms_text TEXT)");
		old.execSQL("CREATE TABLE blacklist (_id INTEGER PRIMARY KEY, profile_id INTEGER, phone_number TEXT, block_mode INTEGER, sms_block_mode INTEGER, contact_name TEXT, entry_type INTEGER, logging_mode INTEGER)");
		old.execSQL("CREATE TABLE whitelist (_id INTEGER PRIMARY KEY, profile_id INTEGER, phone_number TEXT, contact_name TEXT, entry_type INTEGER)");
		old.execSQL("CREATE TABLE exceptions (_id INTEGER PRIMARY KEY, exception_type INTEGER, phone_number TEXT, contact_name TEXT, entry_type INTEGER, block_mode INTEGER, sms_block_mode INTEGER, logging_mode INTEGER)");
		old.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY, phone_number TEXT, call_time INTEGER)");
		old.execSQL("CREATE TABLE smslist (_id INTEGER PRIMARY KEY, phone_number TEXT, receive_time INTEGER, sms_text TEXT)");
		// Id 7 is the value the profile row refers to in sms_template_id; the import must resolve
		// it to this text, which is checked as the list's autoReplyText.
		old.execSQL("INSERT INTO sms_templates VALUES (7, 'Busy, call later')");
		// Profile 3 becomes the "Old work" list. Its default_block_mode 2 is expected to come out
		// as CallAction.Ignore, and auto_reply 1 with template 7 as the reply text.
		old.execSQL("INSERT INTO profiles VALUES (3, 'Old work', 1, 2, 2, 1, 7, 1)");
		// Linked to profile 3 by profile_id; block_mode 1 is expected to come out as
		// CallAction.Hangup on the imported entry.
		old.execSQL("INSERT INTO blacklist VALUES (1, 3, '+15551230001', 1, 0, 'Spammer', 0, 0)");
		// An exception row carries no profile id; it is expected in the exceptions list, allowed
		// and with call logging off.
		old.execSQL("INSERT INTO exceptions VALUES (1, 1, '+15551230009', 'Mom', 0, 0, 0, 0)");
		// One blocked call and one blocked message, which together should become exactly two log
		// entries.
		old.execSQL("INSERT INTO entries VALUES (1, '+15551230001', 1000)");
		old.execSQL("INSERT INTO smslist VALUES (1, '+15551230002', 2000, 'win a prize')");
		// Closed here so the activity's import opens a finished file and not one this test still
		// holds.
		old.close();
	}

	@Test
	public void proImportsOldDatabaseThenOffersRestart() throws Exception {
		// unpaid: no offer, the old file stays
		Robolectric.buildActivity(RcbMainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Either no dialog or a dialog with another message passes; only the import prompt is
		// ruled out. String.valueOf keeps a null message from throwing.
		assertTrue(shown == null || !app.getString(R.string.msgImportOldDatabase).equals(String.valueOf(shadowOf(shown).getMessage())));
		assertTrue(app.getDatabasePath("rcbdatabase").exists());

		// Setting paid before building the second activity is what makes the prompt appear on that
		// launch.
		PaidForTests.setPaid(true);
		Robolectric.buildActivity(RcbMainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msgImportOldDatabase), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The import finishes later than the click, so this waits for the next dialog instead of
		// reading it at once.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
		assertEquals(app.getString(R.string.msgAppRestartRequired),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A successful import deletes the old file.
		assertFalse(app.getDatabasePath("rcbdatabase").exists());

		EntryList work = null;
		// If several lists share the name, the last match wins; the check only needs one.
		for (EntryList list : DataFactory.Holder.instance.lists.getAll()) {
			if ("Old work".equals(list.listName)) {
				work = list;
			}
		}
		assertNotNull(work);
		assertEquals(0, work.listType);
		// Matches the profile's default_block_mode of 2.
		assertEquals(CallAction.Ignore.code, work.callHandling);
		assertEquals("Busy, call later", work.autoReplyText);
		assertEquals(1, work.getEntries().size());
		Entry blocked = work.getEntries().get(0);
		assertEquals("+15551230001", blocked.entryNumber);
		assertEquals("Spammer", blocked.entryName);
		assertEquals(CallAction.Hangup.code, blocked.callHandling);

		// exceptions go to the exceptions list, allowed and not logged
		Entry mom = null;
		// openIterator() returns the exceptions list.
		for (Entry e : DataFactory.Holder.instance.lists.openIterator().getEntries()) {
			if ("+15551230009".equals(e.entryNumber)) {
				mom = e;
			}
		}
		assertNotNull(mom);
		assertEquals(CallAction.Allow.code, mom.callHandling);
		assertFalse(mom.loggingCalls);

		List<LogEntry> logs = DataFactory.Holder.instance.logEntries.getAll();
		assertEquals(2, logs.size());
		// The two logs are not in a fixed order, so they are told apart by type: type 0 is the
		// call and the other is the message.
		LogEntry call = logs.get(0).type == 0 ? logs.get(0) : logs.get(1);
		LogEntry sms = logs.get(0).type == 0 ? logs.get(1) : logs.get(0);
		assertEquals("+15551230001", call.number);
		// The old call_time of 1000 is kept as the log time.
		assertEquals(1000, call.time);
		assertEquals("+15551230002", sms.number);
		assertEquals("win a prize", sms.body);
	}
}
