/*
 * Exercises the screen that shows one list's entries. It covers name filtering, the sort cycle,
 * opening and deleting entries through the selection bar, the unpaid caps and paid-only file
 * import, and importing a picked text file. open builds the details activity, finds its
 * ContactsFragment and waits until the adapter holds the list's entry count. menu presses an item
 * on either the main or the selection action bar. Both helpers write the public activity and
 * fragment fields that the tests and shown() read.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static fennevio.apps.rootcallblocker.ui.fragments.ListsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.ui.ContactsBrowser;
import fennevio.apps.rootcallblocker.ui.EntryEditorActivity;
import fennevio.apps.rootcallblocker.ui.ListDetailsActivity;
import tiny.lib.ui.widget.ExActionBar;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

	/**
	 * Replaced by each call to open.
	 */
	public ListDetailsActivity activity;
	public ContactsFragment fragment;

	/**
	 * Saves a new entry into the list. A null name makes a number-only entry, which the sort
	 * checks use.
	 */
	public static Entry entry(EntryList list, String name, String number) {
		Entry entry = new Entry();
		entry.listId = list._id;
		entry.entryName = name;
		entry.entryNumber = number;
		entry.save();
		return entry;
	}

	public void open(EntryList list) throws InterruptedException {
		activity = Robolectric.buildActivity(ListDetailsActivity.class, ListDetailsActivity.createIntent(list._id)).setup().get();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) {
				fragment = (ContactsFragment) f;
			}
		}
		// The count is read before waiting, and the wait ends only when the adapter holds exactly
		// that many rows.
		int count = list.getEntryCount();
		waitFor(() -> fragment.getAdapter() != null && fragment.getAdapter().getCount() == count);
		// Drains every activity started while opening, so later getNextStartedActivity calls see
		// only starts caused by the test's own actions.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	/**
	 * With selectionBar false this picks the bar whose id is actionBar; with true, any other
	 * ExActionBar in the container. The first match handles the item, and the looper is idled so
	 * that the work the click posted runs.
	 */
	public void menu(int itemId, boolean selectionBar) {
		ViewGroup bars = activity.findViewById(R.id.actionBarsContainer);
		for (int i = 0; i < bars.getChildCount(); i++) {
			View bar = bars.getChildAt(i);
			if (bar instanceof ExActionBar && (bar.getId() == R.id.actionBar) != selectionBar) {
				((ExActionBar) bar).onClick(((ExActionBar) bar).findMenuItem(itemId));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no bar");
	}

	/**
	 * Numbers in adapter order, which is the order the tests compare.
	 */
	private List<String> shown() {
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < fragment.getAdapter().getCount(); i++) {
			numbers.add(((Entry) fragment.getAdapter().getItem(i)).entryNumber);
		}
		return numbers;
	}

	@Test
	public void entriesFilterSortSelectDeleteAndOpen() throws Exception {
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		entry(list, "Dave", "+15550001");
		entry(list, "alice", "+15550002");
		entry(list, null, "+15550003");
		open(list);

		EditText filter = activity.findViewById(R.id.findNameEdit);
		// "dave" matches the name "Dave", so the filter ignores case.
		filter.setText("dave");
		waitFor(() -> fragment.getAdapter().getCount() == 1);
		assertEquals(List.of("+15550001"), shown());
		filter.setText("");
		waitFor(() -> fragment.getAdapter().getCount() == 3);

		// Sort cycle: newest first, then by name (numbers without a name last).
		menu(R.id.menu_sort, false);
		// The first press puts the last-saved entry (+15550003) on top.
		waitFor(() -> shown().get(0).equals("+15550003"));
		assertEquals(List.of("+15550003", "+15550002", "+15550001"), shown());
		menu(R.id.menu_sort, false);
		// The second press orders by name regardless of case: "alice" comes before "Dave" even
		// though 'D' sorts before 'a' in plain character order, and the nameless entry goes last.
		waitFor(() -> shown().get(0).equals("+15550002"));
		assertEquals(List.of("+15550002", "+15550001", "+15550003"), shown());

		ListView view = fragment.getListView();
		// Row 1 in name order is +15550001, which reaches the editor serialized in the "entry"
		// bundle extra.
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, 1);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(EntryEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("+15550001", ((Entry) new Entry().readFromBundle(editor.getBundleExtra("entry"), "entry")).entryNumber);

		// A long click on row 0 selects that row. Deleting it leaves two rows, still in name
		// order.
		fragment.onItemLongClick(view, null, 0, 0);
		menu(R.id.menu_delete, true);
		waitFor(() -> fragment.getAdapter().getCount() == 2);
		assertEquals(List.of("+15550001", "+15550003"), shown());
		fragment.onItemLongClick(view, null, 0, 0);
		menu(R.id.menu_select_all, true);
		// Select all checks both remaining rows.
		assertEquals(2, fragment.getAdapter().getCheckedCount());
		menu(R.id.menu_delete, true);
		waitFor(() -> fragment.getAdapter().getCount() == 0);
		assertEquals(0, list.getEntryCount());

		// all rows of a filtered view: the hidden ones stay
		entry(list, "Dave", "+15550004");
		entry(list, null, "+15550005");
		// The new entries appear without reopening, so the adapter follows changes to the stored
		// list.
		waitFor(() -> fragment.getAdapter().getCount() == 2);
		filter.setText("dave");
		waitFor(() -> fragment.getAdapter().getCount() == 1);
		// With the filter on, the long click selects the one visible row. The delete removes only
		// that row, and clearing the filter shows the nameless entry was kept.
		fragment.onItemLongClick(view, null, 0, 0);
		menu(R.id.menu_delete, true);
		filter.setText("");
		waitFor(() -> shown().equals(List.of("+15550005")));
		assertEquals(1, list.getEntryCount());
	}

	private static String lastDialogMessage() {
		// The newest alert dialog's message as text.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Four entries still let a new entry open the editor. At five entries, creating and importing
	 * both refuse with a dialog, and the exceptions list refuses at one.
	 */
	@Test
	public void unpaidCapsListsAtFiveEntriesAndExceptionsAtOneAndLocksFileImport() throws Exception {
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		for (int i = 1; i <= 4; i++) {
			entry(list, null, "+1555000" + i);
		}
		open(list);
		menu(R.id.menu_create_contact, false);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(EntryEditorActivity.class.getName(), editor.getComponent().getClassName());
		// A new entry comes prefilled with the list's id.
		assertEquals(list._id, ((Entry) new Entry().readFromBundle(editor.getBundleExtra("entry"), "entry")).listId);

		entry(list, null, "+15550005");
		waitFor(() -> fragment.getAdapter().getCount() == 5);
		menu(R.id.menu_create_contact, false);
		// No activity may start, and the latest dialog, from the import button, names the cap.
		activity.findViewById(R.id.btnImport).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(lastDialogMessage().contains("up to 5 entries"));
		// The footer under a full list offers the paid version.
		ListView view = fragment.getListView();
		// The footer is the adapter's last row.
		int footer = view.getAdapter().getCount() - 1;
		View footerView = view.getAdapter().getView(footer, null, view);
		assertEquals(View.VISIBLE, footerView.getVisibility());
		view.performItemClick(footerView, footer, footer);
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("billing"));

		// Importing from a text or CSV file is for the paid version only.
		menu(R.id.menu_import_from_file, false);
		// Neither file import starts a picker; the latest dialog names the full version.
		menu(R.id.menu_import_from_csv, false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(lastDialogMessage().contains("files needs the full version"));

		// The list used here is the one the refusal message calls the exceptions list; one entry
		// in it already reaches the cap.
		EntryList exceptions = DataFactory.instance.entryLists.openIterator();
		entry(exceptions, null, "+15550009");
		open(exceptions);
		menu(R.id.menu_create_contact, false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(lastDialogMessage().contains("1 entry in the exceptions list"));
	}

	@Test
	public void pickedTextFileIsReadThroughTheContentResolver() throws Exception {
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		open(list);
		// Android 7+ pickers answer with a content:// Uri.
		Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/12");
		// The shadow resolver serves these bytes for this Uri, so the import must open the content
		// through the resolver rather than as a file path.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream("+15550001\n+15550002\n+15550003\n".getBytes("UTF-8")));
		// Request code 1 is handled as a picked text file, one number per line.
		fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> fragment.getAdapter().getCount() == 3);
		assertEquals(List.of("+15550001", "+15550002", "+15550003"), shown());

		// A file that can't be read imports nothing, not the numbers of the read before.
		fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/file.txt"))));
		// The toast is awaited because the import finishes through the main looper.
		waitFor(() -> "No numbers found in the file".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("No numbers found in the file", ShadowToast.getTextOfLatestToast());
		// The count stays at the three entries read before.
		assertEquals(3, list.getEntryCount());
	}
}
