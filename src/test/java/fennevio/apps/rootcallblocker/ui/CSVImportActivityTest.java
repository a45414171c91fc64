/*
 * Drives the CSV import screen end to end. `open` feeds an in-memory CSV through the content
 * resolver to a list's entries page, and that page starts the import screen. The tests then mark
 * columns, tap DONE and read the saved entries back from the database. The fixture has a quoted
 * name holding a comma, a row with an empty second number and an all-empty row, and the expected
 * results show which of these become entries. The second test adds the trip through the behaviour
 * screen that an exceptions list needs before anything is stored.
 */
package fennevio.apps.rootcallblocker.ui;

import static fennevio.apps.rootcallblocker.ui.fragments.ListsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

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
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.ui.fragments.ContactsFragmentTest;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.phone.call.CallAction;

@RunWith(RobolectricTestRunner.class)
public class CSVImportActivityTest {

	/**
	 * The quotes keep "Smith, Anna" as one field, so each row splits into four columns, which the
	 * column count check relies on. Bob's empty Mobile field and the blank last row yield no
	 * entries in the expected results.
	 */
	private static final String CSV = "Name,Phone,Mobile,Note\n"
			+ "\"Smith, Anna\",+15550001,+15550002,x\n"
			+ "Bob,+15550003,,\n"
			+ ",,,\n";

	/** Picks the CSV on the list's entries page as an Android 7+ picker does, as a content:// Uri. */
	private CSVImportActivity open(EntryList list) throws Exception {
		Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apeople.csv");
		// Registers the bytes under the picked Uri so the import screen reads the CSV through the
		// ordinary content resolver; this must happen before the fragment receives the result.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(CSV.getBytes("UTF-8")));
		ContactsFragmentTest page = new ContactsFragmentTest();
		page.open(list);
		// Hands the Uri to the entries page as a successful picker result; the page then starts
		// the import screen, whose intent is the next started activity.
		page.fragment.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(picked));
		CSVImportActivity activity = Robolectric.buildActivity(CSVImportActivity.class, shadowOf(page.activity).getNextStartedActivity()).setup().get();
		// Runs the work posted during setup, so the columns list is filled before the caller marks
		// anything.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Marks the column in the given row as the name (R.id.llName) or a phone (R.id.llPhone). */
	private static void mark(CSVImportActivity activity, int column, int what) {
		ListView columns = activity.findViewById(R.id.list);
		// Builds the column's row from the list's own adapter and clicks the marker inside it, so
		// the click reaches the same handler as a tap without any scrolling.
		columns.getAdapter().getView(column, null, columns).findViewById(what).performClick();
	}

	private static List<String> imported(EntryList list) {
		List<String> rows = new ArrayList<>();
		// Sorted by _id, so entries come back in the order they were saved. Each is rendered as
		// name=number so the whole list compares in one assert.
		for (Entry entry : DataFactory.instance.entries.findByListId(list._id, "_id")) {
			rows.add(entry.entryName + "=" + entry.entryNumber);
		}
		return rows;
	}

	@Test
	public void markedNameAndPhoneColumnsBecomeEntries() throws Exception {
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		CSVImportActivity activity = open(list);
		// The header has four fields; only the digits of the label are compared, so its wording
		// can change freely.
		assertEquals("4", ((TextView) activity.findViewById(R.id.tvColCount)).getText().toString().replaceAll("\\D", ""));

		// Marking column 1 as a phone twice and tapping DONE must leave the screen open, with an
		// alert that carries a message.
		mark(activity, 1, R.id.llPhone);
		mark(activity, 1, R.id.llPhone);
		EntryEditorActivityTest.done(activity);
		assertFalse(activity.isFinishing());
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).length() > 0);

		// Name from column 0 and phones from columns 1 and 2. Anna gets one entry per number, Bob
		// only one because his Mobile field is empty, and the blank row gives none.
		mark(activity, 0, R.id.llName);
		mark(activity, 1, R.id.llPhone);
		mark(activity, 2, R.id.llPhone);
		EntryEditorActivityTest.done(activity);
		waitFor(activity::isFinishing);
		assertEquals(List.of("Smith, Anna=+15550001", "Smith, Anna=+15550002", "Bob=+15550003"), imported(list));
	}

	@Test
	public void importIntoExceptionsAsksTheBehaviourFirst() throws Exception {
		AppConfig.setRootMode(true);
		EntryList exceptions = DataFactory.instance.entryLists.openIterator();
		CSVImportActivity activity = open(exceptions);
		mark(activity, 0, R.id.llName);
		mark(activity, 1, R.id.llPhone);
		EntryEditorActivityTest.done(activity);

		// DONE on this list starts the behaviour screen instead of finishing; its intent is kept
		// to return the answer against.
		Intent ask = shadowOf(activity).getNextStartedActivity();
		EntryBehaviorActivity behaviour = Robolectric.buildActivity(EntryBehaviorActivity.class, ask).setup().get();
		shadowOf(EntryEditorActivityTest.clickRow(behaviour, R.id.prefContactCallHandling)).clickOnItem(1);
		EntryEditorActivityTest.done(behaviour);
		// Nothing is written until the chosen behaviour comes back to the import screen.
		assertEquals(0, exceptions.getEntryCount());
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(behaviour).getResultIntent());
		waitFor(activity::isFinishing);
		// Only column 1 is marked as a phone here, so Anna's second number is not imported, and
		// every saved entry carries the Hangup action chosen above.
		assertEquals(List.of("Smith, Anna=+15550001", "Bob=+15550003"), imported(exceptions));
		for (Entry entry : DataFactory.instance.entries.findByListId(exceptions._id, null)) {
			assertEquals(CallAction.Hangup.code, entry.callHandling);
		}
	}
}
