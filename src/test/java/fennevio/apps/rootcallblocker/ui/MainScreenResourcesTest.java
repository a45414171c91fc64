/*
 * Robolectric test that opens the main screen at page 0 and walks the side menu. For each name in
 * main_items it clicks the row, finds the fragment that is now showing, locates its action bar,
 * and checks the title and the menu items that the page's handlers act on. The helpers find a
 * fragment by class in the support fragment manager, find a bar by depth-first search when it has
 * no id, pick the sibling selection bar, and assert that each menu id exists with a non-empty
 * title.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.fragments.BackupFragment;
import fennevio.apps.rootcallblocker.ui.fragments.HelpFragment;
import fennevio.apps.rootcallblocker.ui.fragments.ListsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.LogsFragment;
import fennevio.apps.rootcallblocker.ui.fragments.MainMenuFragment;
import fennevio.apps.rootcallblocker.ui.fragments.SchedulesFragment;
import fennevio.apps.rootcallblocker.ui.fragments.SettingsFragment;
import tiny.lib.misc.menu.ActionMenu;
import tiny.lib.ui.widget.ExActionBar;

@RunWith(RobolectricTestRunner.class)
public class MainScreenResourcesTest {

	/**
	 * The side menu lists main_items (then the buy row), each row opens the page of that name, and
	 * the bars of the logs, lists and schedules pages carry the menu items their handlers act on.
	 */
	@Test
	public void sideMenuPagesAndBarMenusResolve() {
		// Idling for up to one second lets delayed work, such as attaching fragments, finish
		// before the menu is read.
		RcbMainActivity main = Robolectric.buildActivity(RcbMainActivity.class, RcbMainActivity.intentForPage(0)).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		String[] pages = main.getResources().getStringArray(R.array.main_items);
		// The pinned array also fixes the order that pageClasses must follow index by index.
		assertArrayEquals(new String[] {"Logs", "Lists", "Schedules", "Settings", "Backup", "Help"}, pages);
		List<Class<? extends Fragment>> pageClasses = Arrays.asList(LogsFragment.class, ListsFragment.class, SchedulesFragment.class, SettingsFragment.class,
				BackupFragment.class, HelpFragment.class);

		ListView rows = find(main, MainMenuFragment.class).getListView();
		// There is one more row than there are pages, and the last one is the buy row.
		assertEquals(pages.length + 1, rows.getAdapter().getCount());
		assertEquals(main.getString(R.string.main_menu_buy), rows.getAdapter().getItem(pages.length));
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], rows.getAdapter().getItem(i));
			// The item is clicked with no row view; position and id are both the index.
			rows.performItemClick(null, i, i);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Fragment page = find(main, pageClasses.get(i));
			// the backup page builds its bar in code, without an id
			ExActionBar bar = i == 4 ? firstBar(page.getView()) : page.getView().findViewById(R.id.actionBar);
			// Only pages 1 to 5 have their bar title compared with the page name.
			if (i > 0) {
				assertEquals(pages[i], bar.getTitle());
			}
			if (i == 0) {
				assertItems(bar.getMenu(), R.id.menu_search, R.id.quick_add, R.id.set_viewed, R.id.import_from_system, R.id.test_number);
				assertItems(selectionBar(bar).getMenu(), R.id.menu_select_all, R.id.menu_delete, R.id.menu_cancel, R.id.menu_copy,
						R.id.menu_copy_text, R.id.menu_copy_number, R.id.menu_quick_add_selected, R.id.test_selected_number);
				// The debug menu is not on the bar, so it is inflated into a fresh ActionMenu to
				// check that its ids resolve with titles.
				ActionMenu debug = new ActionMenu(main, false);
				new MenuInflater(main).inflate(R.menu.logs_debug, debug);
				assertItems(debug, R.id.fake_phone_event, R.id.in_call_preview, R.id.get_number_type_test);
			} else if (i == 1) {
				assertItems(bar.getMenu(), R.id.menu_add, R.id.test_number);
				assertItems(selectionBar(bar).getMenu(), R.id.menu_copy, R.id.menu_select_all, R.id.menu_delete, R.id.menu_cancel);
			} else if (i == 2) {
				assertItems(bar.getMenu(), R.id.menu_add);
				assertItems(selectionBar(bar).getMenu(), R.id.menu_select_all, R.id.menu_delete, R.id.menu_cancel);
			}
		}
	}

	/**
	 * Fails on the first id that is missing or has an empty title.
	 */
	private static void assertItems(ActionMenu menu, int... ids) {
		for (int id : ids) {
			assertNotNull(menu.findItem(id));
			assertFalse(TextUtils.isEmpty(menu.findItem(id).getTitle()));
		}
	}

	/**
	 * The multi-select bar the page puts beside its main bar.
	 */
	private static ExActionBar selectionBar(ExActionBar bar) {
		// Searches the bar's parent and returns the first other ExActionBar; if there is none, it
		// throws.
		ViewGroup container = (ViewGroup) bar.getParent();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof ExActionBar && child != bar) {
				return (ExActionBar) child;
			}
		}
		throw new AssertionError("no selection bar");
	}

	/**
	 * Depth-first and pre-order: a view that is itself a bar wins, and otherwise children are
	 * searched in order. The loop guard stops at leaf views, and the result is null when no bar is
	 * found.
	 */
	private static ExActionBar firstBar(View view) {
		if (view instanceof ExActionBar) {
			return (ExActionBar) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ExActionBar bar = firstBar(((ViewGroup) view).getChildAt(i));
			if (bar != null) {
				return bar;
			}
		}
		return null;
	}

	/**
	 * isInstance also accepts subclasses, and the first match in the manager's list is returned.
	 */
	private static <T extends Fragment> T find(RcbMainActivity main, Class<T> type) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
