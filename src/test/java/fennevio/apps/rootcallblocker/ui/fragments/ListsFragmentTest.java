/*
 * Robolectric tests that drive the lists page of the main activity through its list view and
 * action bars, then check what was stored in DataFactory and AppConfig. openListsPage opens the
 * activity on page 1, finds the ListsFragment and waits until its adapter shows at least as many
 * rows as DataFactory holds. Each test must therefore create its lists before calling it. click,
 * longClick and menu turn an EntryList or a menu id into a ListView position (adapter index plus
 * header count) or a bar click. position fails the test when a list is not in the adapter.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.ui.AddListDialog;
import fennevio.apps.rootcallblocker.ui.ListDetailsActivity;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.ui.widget.ExActionBar;

@RunWith(RobolectricTestRunner.class)
public class ListsFragmentTest {

	/**
	 * Polls at most 250 times, 20 ms apart (about 5 seconds), running the main looper each round.
	 * It never fails on its own: on timeout it just returns, and the caller's next assertion or
	 * position() lookup reports the problem.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One more idle so tasks posted in the same round that made the condition true have run
		// before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private RcbMainActivity activity;
	private ListsFragment fragment;

	private void openListsPage() throws InterruptedException {
		// setup() takes the activity through create, start and resume, so the page fragments are
		// attached by the time the fragment manager is searched.
		activity = Robolectric.buildActivity(RcbMainActivity.class, RcbMainActivity.intentForPage(1)).setup().get();
		// If several ListsFragment instances were attached, the last one found is kept.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ListsFragment) {
				fragment = (ListsFragment) f;
			}
		}
		assertNotNull(fragment);
		waitFor(() -> fragment.getAdapter().getCount() >= DataFactory.instance.entryLists.size());
	}

	private void click(EntryList list) {
		ListView view = fragment.getListView();
		// position() is an adapter index, but the ListView counts header rows first; with one
		// header, adapter row 2 is list position 3.
		int pos = view.getHeaderViewsCount() + position(list);
		// A real row view is built from the adapter so the click listener receives a view. The
		// position is also passed as the row id.
		view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
	}

	private void longClick(EntryList list) {
		int pos = fragment.getListView().getHeaderViewsCount() + position(list);
		// Calls the fragment's long-click handler directly with a null view, which checks the row
		// and enters selection mode without any layout pass.
		fragment.onItemLongClick(fragment.getListView(), null, pos, pos);
	}

	private int position(EntryList list) {
		for (int i = 0; i < fragment.getAdapter().getCount(); i++) {
			// Matches on _id rather than object identity, because the adapter holds its own loaded
			// copies of the lists.
			if (((EntryList) fragment.getAdapter().getItem(i))._id == list._id) {
				return i;
			}
		}
		throw new AssertionError("list not shown: " + list.listName);
	}

	private void menu(int itemId, boolean selectionBar) {
		// With selectionBar false the bar whose id is actionBar is clicked. With true it is any
		// other ExActionBar in the container, which is the selection bar.
		android.view.ViewGroup bars = fragment.getView().findViewById(R.id.actionBarsContainer);
		for (int i = 0; i < bars.getChildCount(); i++) {
			android.view.View bar = bars.getChildAt(i);
			if (bar instanceof ExActionBar && (bar.getId() == R.id.actionBar) != selectionBar) {
				((ExActionBar) bar).onClick(((ExActionBar) bar).findMenuItem(itemId));
				return;
			}
		}
		throw new AssertionError("no bar");
	}

	private static Entry entry(EntryList list, String number) {
		Entry entry = new Entry();
		entry.listId = list._id;
		entry.entryNumber = number;
		// Saved at once so the entry counts toward its list before the page loads.
		entry.save();
		return entry;
	}

	@Test
	public void clickActivatesListConfirmsOverScheduleAndOpensExceptions() throws Exception {
		EntryList work = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		EntryList home = EntryListTable.createListOfType("Home", EntryList.TYPE_WHITE);
		openListsPage();

		// A first click on an inactive list makes it both the active list and the default active
		// list.
		click(work);
		assertEquals(work._id, AppConfig.getActiveListId());
		assertEquals(work._id, AppConfig.getDefaultActiveListId());
		// A click on the list that is already active only shows a toast naming it.
		click(work);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Work"));
		// Empties the queue of started activities, so the next read sees only the activity started
		// by the details icon.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		ListView view = fragment.getListView();
		view.getAdapter().getView(view.getHeaderViewsCount() + position(work), null, view).findViewById(R.id.ivDetails).performClick();
		assertEquals(work._id, shadowOf(activity).getNextStartedActivity().getIntExtra("list_id", 0));

		// A schedule running now: the click asks first, and yes turns schedules off.
		Schedule schedule = new Schedule();
		schedule.listId = work._id;
		schedule.startTime = 0;
		// 1440 minutes from minute 0 spans the whole day, and 127 sets all seven low bits of the
		// day mask. This is the same shape SchedulesFragmentTest treats as always running.
		schedule.duration = 24 * 60;
		schedule.daysMask = 127;
		schedule.save();
		AppConfig.setSchedulesEnabled(true);
		click(home);
		// With a schedule running, the click does not switch lists yet; it waits on the
		// confirmation dialog.
		assertEquals(work._id, AppConfig.getActiveListId());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper so the positive button's work has finished before the active list is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals(home._id, AppConfig.getActiveListId());
		assertFalse(AppConfig.isSchedulesEnabled());

		// The exceptions list is never activated: its details open.
		EntryList exceptions = DataFactory.instance.entryLists.openIterator();
		click(exceptions);
		// Clicking the exceptions list leaves the active list as it was, still home.
		assertEquals(home._id, AppConfig.getActiveListId());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(exceptions._id, next.getIntExtra("list_id", 0));
	}

	@Test
	public void addMenuCreatesBlackOrWhiteList() throws Exception {
		openListsPage();
		// Add sits on the main bar, not the selection bar, and starts the AddListDialog activity.
		menu(R.id.menu_add, false);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddListDialog.class.getName(), intent.getComponent().getClassName());
		int before = DataFactory.instance.entryLists.size();

		// The dialog is built from the captured intent, so it gets the same extras the page sent.
		AddListDialog dialog = Robolectric.buildActivity(AddListDialog.class, intent).setup().get();
		EditText name = dialog.findViewById(R.id.etListName);
		// An empty name sets an error on the field and creates no list, so the count stays as
		// before.
		dialog.findViewById(R.id.btnAdd).performClick();
		assertNotNull(name.getError());
		assertEquals(before, DataFactory.instance.entryLists.size());

		// The name is padded with spaces, yet the lookup below finds "Family", so the dialog trims
		// before saving. llRadioWhite is the row that picks the white type.
		name.setText("  Family ");
		dialog.findViewById(R.id.llRadioWhite).performClick();
		dialog.findViewById(R.id.btnAdd).performClick();
		assertTrue(dialog.isFinishing());
		EntryList made = DataFactory.instance.entryLists.findFirst(l -> "Family".equals(l.listName));
		assertEquals(EntryList.TYPE_WHITE, made.listType);

		// The same intent is reused for a second dialog, which picks black through its radio
		// button.
		dialog = Robolectric.buildActivity(AddListDialog.class, intent).setup().get();
		((EditText) dialog.findViewById(R.id.etListName)).setText("Spam");
		dialog.findViewById(R.id.rbBlack).performClick();
		dialog.findViewById(R.id.btnAdd).performClick();
		assertEquals(EntryList.TYPE_BLACK, DataFactory.instance.entryLists.findFirst(l -> "Spam".equals(l.listName)).listType);
	}

	@Test
	public void copyMenuCopiesSelectedListsWithEntries() throws Exception {
		EntryList work = EntryListTable.createListOfType("Work", EntryList.TYPE_WHITE);
		entry(work, "+15550001");
		entry(work, "+15550002");
		openListsPage();

		longClick(work);
		// Copy is on the selection bar, so the long click above must first put the page into
		// selection mode.
		menu(R.id.menu_copy, true);
		// Waits both for the copy and for selection mode to end. Checking only the first condition
		// could read the mode before it is reset.
		waitFor(() -> DataFactory.instance.entryLists.findFirst(l -> "Copy of Work".equals(l.listName)) != null
				&& fragment.getMode() == ExMultiSelectFragment.SelectionMode.Normal);
		EntryList copy = DataFactory.instance.entryLists.findFirst(l -> "Copy of Work".equals(l.listName));
		assertNotNull(copy);
		assertEquals(EntryList.TYPE_WHITE, copy.listType);
		// Both lists hold the two entries afterwards, so the entries were copied and the original
		// was left intact.
		assertEquals(2, copy.getEntryCount());
		assertEquals(2, work.getEntryCount());
		assertEquals(ExMultiSelectFragment.SelectionMode.Normal, fragment.getMode());
	}

	@Test
	public void deleteMenuSkipsActiveListAndDetachesSchedules() throws Exception {
		EntryList work = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		EntryList home = EntryListTable.createListOfType("Home", EntryList.TYPE_BLACK);
		entry(work, "+15550001");
		Schedule schedule = new Schedule();
		schedule.listId = work._id;
		// No startTime is set here. Only the link to work and the disabled flag are checked after
		// the delete.
		schedule.daysMask = 127;
		schedule.duration = 60;
		schedule.save();
		// Makes home both active and default before the page opens, so the delete below has to
		// skip it.
		AppConfig.setActiveListIdAsDefault(home._id);
		openListsPage();

		longClick(home);
		longClick(work);
		// Deletes work and skips home in a single action.
		menu(R.id.menu_delete, true);
		waitFor(() -> DataFactory.instance.entryLists.get(work._id) == null
				&& fragment.getMode() == ExMultiSelectFragment.SelectionMode.Normal);
		assertEquals(null, DataFactory.instance.entryLists.get(work._id));
		assertEquals(0, DataFactory.instance.entries.query(null, "listId = ?", String.valueOf(work._id)).size());
		Schedule detached = DataFactory.instance.schedules.get(schedule._id);
		// The schedule survives the delete but loses its list (listId 0) and is disabled.
		assertEquals(0, detached.listId);
		assertTrue(detached.disabled);
		assertNotNull(DataFactory.instance.entryLists.get(home._id));

		// The active list alone: kept, and the user is told why.
		longClick(home);
		menu(R.id.menu_delete, true);
		waitFor(() -> fragment.getAdapter().getCheckedCount() == 0);
		assertNotNull(DataFactory.instance.entryLists.get(home._id));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("cannot be deleted"));
	}
}
