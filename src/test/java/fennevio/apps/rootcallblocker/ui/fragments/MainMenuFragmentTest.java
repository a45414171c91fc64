/*
 * Robolectric test of the side menu: its rows, moving the pager, closing the menu, and the
 * purchase offer while nothing is bought. menuOf finds the MainMenuFragment, and rows reads the
 * adapter items as strings.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainMenuFragmentTest {

	@Test
	public void menuListsPagesMovesPagerAndOffersPurchaseWhileUnpaid() {
		RcbMainActivity main = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
		// Lets the activity's posted startup work run before the menu rows are read.
		ShadowLooper.idleMainLooper();
		MainMenuFragment menu = menuOf(main);
		assertEquals(Arrays.asList("Logs", "Lists", "Schedules", "Settings", "Backup", "Help", main.getString(R.string.main_menu_buy)), rows(menu));

		main.menu.showMenu();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Row 4 is Backup. It moves the pager to page 4 and closes the menu.
		shadowOf(menu.getListView()).performItemClick(4);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ViewPager pager = main.findViewById(R.id.viewPager);
		assertEquals(4, pager.getCurrentItem());
		assertFalse(main.menu.isMenuShowing());

		// Row 6 is the buy row. With nothing bought it shows a toast and leaves the pager on page
		// 4.
		shadowOf(menu.getListView()).performItemClick(6);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("nothing was bought"));
		assertEquals(4, pager.getCurrentItem());

		// while the menu is open its banner turns (3, 2, ...) to the buy offer, which starts a purchase
		main.menu.showMenu();
		// Advancing the clock 31 seconds with the menu open lets the banner run through its
		// countdown to the buy offer.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		TextView offer = menu.banner.findViewById(R.id.title);
		assertEquals(main.getString(R.string.widgetBuy).toUpperCase(), offer.getText().toString());
		// Cleared so the check below sees only the toast from the banner click.
		ShadowToast.reset();
		menu.banner.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("nothing was bought"));
	}

	public static MainMenuFragment menuOf(RcbMainActivity main) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MainMenuFragment) {
				return (MainMenuFragment) fragment;
			}
		}
		throw new AssertionError("no side menu");
	}

	public static List<String> rows(MainMenuFragment menu) {
		ListAdapter adapter = menu.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is cast to String, so the adapter must hold plain strings.
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}
}
