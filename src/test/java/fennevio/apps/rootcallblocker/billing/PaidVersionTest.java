/*
 * Checks the paid features of the entries page: the entry limit and imports from plain-text and
 * CSV files. Each test creates a list with EntryListTable.createListOfType and opens it through
 * the ContactsFragmentTest helper. file() writes a named text file to the cache dir, and choose()
 * answers the chooser the page just started with a file Uri as an OK result. Imports finish later
 * than the pick, so the tests poll with waitFor before asserting. The paid flag is set through
 * PaidForTests.setPaid, in the first test partway through so that both sides are checked.
 */
package fennevio.apps.rootcallblocker.billing;

import static fennevio.apps.rootcallblocker.ui.fragments.ContactsFragmentTest.entry;
import static fennevio.apps.rootcallblocker.ui.fragments.ListsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.ui.CSVImportActivity;
import fennevio.apps.rootcallblocker.ui.EntryBehaviorActivity;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivity;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivityTest;
import fennevio.apps.rootcallblocker.ui.fragments.ContactsFragmentTest;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.phone.call.CallAction;

/**
 * What the paid version adds on the entries page: more than five entries in a list, and imports
 * from text and CSV files.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidVersionTest {

	/**
	 * The name is kept as given because the CSV import decides by its extension.
	 */
	private static File file(String name, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** Picks a file in the chooser the page opened. */
	private static void choose(ContactsFragmentTest page, File file) {
		// Consumes the next started activity, so it must be the chooser the last menu action
		// opened, or this assertion fails.
		Intent chooser = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Delivers RESULT_OK with the file's Uri as data, the way a file picker would reply.
		shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void sixthEntryOfAListIsSavedOnlyWhenPaid() throws Exception {
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		// Five entries fill the list to the limit of the unpaid version.
		for (int i = 1; i <= 5; i++) {
			entry(list, null, "+1555000" + i);
		}
		Entry fresh = new Entry();
		fresh.listId = list._id;
		EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class, EntryEditorActivity.createEditIntent(fresh)).setup().get();
		((EditText) editor.findViewById(R.id.numberText)).setText("+15550006");
		// Unpaid, saving a sixth entry is refused: the editor stays open and the count stays at 5.
		EntryEditorActivityTest.done(editor);
		assertFalse(editor.isFinishing());
		assertEquals(5, list.getEntryCount());

		PaidForTests.setPaid(true);
		// The same editor saves once paid, so the limit is checked when saving, not when the
		// editor opens.
		EntryEditorActivityTest.done(editor);
		assertTrue(editor.isFinishing());
		assertEquals(6, list.getEntryCount());

		ContactsFragmentTest page = new ContactsFragmentTest();
		page.open(list);
		// With six entries and paid, the create menu opens the editor straight away.
		page.menu(R.id.menu_create_contact, false);
		assertEquals(EntryEditorActivity.class.getName(), shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void textFileImportsOneNumberALineOrNothing() throws Exception {
		PaidForTests.setPaid(true);
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_WHITE);
		ContactsFragmentTest page = new ContactsFragmentTest();
		page.open(list);

		page.menu(R.id.menu_import_from_file, false);
		// Three lines give three entries; the padded " 555-0002 " line still counts as a number.
		choose(page, file("numbers.txt", "+15550001\n 555-0002 \n+15550003\n"));
		waitFor(() -> list.getEntryCount() == 3);
		assertEquals(3, list.getEntryCount());
		// Ordered by _id, so the first entry comes from the first line of the file.
		Entry imported = DataFactory.instance.entries.findByListId(list._id, "_id").iterator().next();
		assertEquals("+15550001", imported.entryNumber);
		assertEquals(Entry.TYPE_NUMBER, imported.entryType);
		// A white list gives its imported numbers CallAction.Allow.
		assertEquals(CallAction.Allow.code, imported.callHandling);

		// All or nothing: an empty line, or a line over 70 characters, imports no number.
		String longLine = "+1555000000000000000000000000000000000000000000000000000000000000000000";
		// Each file has a valid first line, yet the whole file is refused, which leaves the count
		// at 3.
		for (String text : new String[] {"+15550004\n\n+15550005\n", "+15550004\n" + longLine + "\n"}) {
			page.menu(R.id.menu_import_from_file, false);
			choose(page, file("bad.txt", text));
			waitFor(() -> "No numbers found in the file".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			assertEquals("No numbers found in the file", ShadowToast.getTextOfLatestToast());
			// Resetting the toast keeps the next waitFor from matching the toast of this round.
			ShadowToast.reset();
		}
		assertEquals(3, list.getEntryCount());

		// Into the exceptions list the behaviour for the numbers is asked first.
		AppConfig.setRootMode(true);
		// openIterator() returns the exceptions list, the one list where the import asks for a
		// behaviour first.
		EntryList exceptions = DataFactory.instance.entryLists.openIterator();
		page.open(exceptions);
		page.menu(R.id.menu_import_from_file, false);
		choose(page, file("numbers.txt", "+15550007\n+15550008\n"));
		// Nothing is saved yet; the page first starts EntryBehaviorActivity and waits for its
		// result.
		waitFor(() -> shadowOf(page.activity).peekNextStartedActivity() != null);
		Intent ask = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(EntryBehaviorActivity.class.getName(), ask.getComponent().getClassName());
		EntryBehaviorActivity behaviour = Robolectric.buildActivity(EntryBehaviorActivity.class, ask).setup().get();
		// Item 1 of the call-handling choice is expected to become CallAction.Hangup on every
		// imported entry.
		shadowOf(EntryEditorActivityTest.clickRow(behaviour, R.id.prefContactCallHandling)).clickOnItem(1);
		EntryEditorActivityTest.done(behaviour);
		assertEquals(Activity.RESULT_OK, shadowOf(behaviour).getResultCode());
		// The behaviour screen itself saves nothing; the entries are only written once its result
		// reaches the page.
		assertEquals(0, exceptions.getEntryCount());
		// Passes the behaviour screen's result intent back to the page as if it had returned
		// normally.
		shadowOf(page.activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(behaviour).getResultIntent());
		waitFor(() -> exceptions.getEntryCount() == 2);
		assertEquals(2, exceptions.getEntryCount());
		for (Entry entry : DataFactory.instance.entries.findByListId(exceptions._id, null)) {
			assertEquals(CallAction.Hangup.code, entry.callHandling);
		}
	}

	@Test
	public void csvMenuOpensTheImportForACsvOrTextFile() throws Exception {
		PaidForTests.setPaid(true);
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		ContactsFragmentTest page = new ContactsFragmentTest();
		page.open(list);

		page.menu(R.id.menu_import_from_csv, false);
		// A .doc file is refused with a toast before any activity starts.
		choose(page, file("people.doc", "name,phone\n"));
		assertNull(shadowOf(page.activity).getNextStartedActivity());
		assertEquals("Choose a file ending in .csv or .txt", ShadowToast.getTextOfLatestToast());

		// An upper-case .CSV is accepted, so the extension check ignores case.
		File csv = file("people.CSV", "name,phone\n");
		page.menu(R.id.menu_import_from_csv, false);
		choose(page, csv);
		Intent next = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(CSVImportActivity.class.getName(), next.getComponent().getClassName());
		// The CSV screen gets the Uri as a string and the target list id.
		assertEquals(Uri.fromFile(csv).toString(), next.getStringExtra("EXTRA_CSV_PATH"));
		assertEquals(list._id, next.getIntExtra("EXTRA_LIST_ID", 0));
	}
}
