/*
 * Launches the main activity unpaid, counts the side-menu rows through the MainMenuFragmentTest
 * helpers, then sets paid and checks the list of rows again. The menu is the same fragment
 * throughout, so the change must reach it while it is already showing.
 */
package fennevio.apps.rootcallblocker.billing;

import static fennevio.apps.rootcallblocker.ui.fragments.MainMenuFragmentTest.menuOf;
import static fennevio.apps.rootcallblocker.ui.fragments.MainMenuFragmentTest.rows;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.fragments.MainMenuFragment;

/**
 * In this package because only tests here may tell the billing stand-in that the pro version
 * was bought.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseStateTest {

	@Test
	public void sideMenuDropsBuyRowOncePaid() {
		RcbMainActivity main = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
		// Runs any work posted during startup before the rows are read.
		ShadowLooper.idleMainLooper();
		MainMenuFragment menu = menuOf(main);
		// Unpaid, the menu has seven rows; once paid, the buy row is gone and six remain.
		assertEquals(7, rows(menu).size());

		PaidForTests.setPaid(true);
		// Runs any work the purchase update posted before the rows are read again.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Logs", "Lists", "Schedules", "Settings", "Backup", "Help"), rows(menu));
	}
}
