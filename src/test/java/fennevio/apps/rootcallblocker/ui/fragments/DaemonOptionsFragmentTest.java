/*
 * Checks that the daemon options screen reads the options, saves changes, and sends them with a
 * restart through the root host. The system property makes the root host grant root. open waits
 * until the status summary reports the daemon running, and only then are the options checked.
 * After the restart, the bundle from RootHost.options() must carry the new values, and a screen
 * opened afterwards must show them.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.ui.DaemonOptionsActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.misc.root.host.RootHost;

@RunWith(RobolectricTestRunner.class)
public class DaemonOptionsFragmentTest {

	/**
	 * Checks once, then up to 250 more times, 20 ms apart (about five seconds), idling the main
	 * looper between checks.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		boolean met = done.call();
		for (int i = 0; i < 250 && !met; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			met = done.call();
		}
		assertTrue(met);
	}

	/** Opens the screen and waits until it has read the options and shows the daemon running. */
	private static DaemonOptionsFragment open() throws Exception {
		DaemonOptionsActivity activity = Robolectric.buildActivity(DaemonOptionsActivity.class).setup().get();
		// The options fragment is the activity's first fragment.
		DaemonOptionsFragment options = (DaemonOptionsFragment) activity.getSupportFragmentManager().getFragments().get(0);
		await(() -> options.prefDaemonStatus.getSummary() != null
				&& options.prefDaemonStatus.getSummary().toString().startsWith("Running, version"));
		return options;
	}

	@Test
	public void optionsAreReadChangedAndDaemonRestartedWithThem() throws Exception {
		System.setProperty(RootHost.PROPERTY_ROOT, "grant");
		AppConfig.setRootMode(true);
		AppConfig.setRootRequested(true);

		DaemonOptionsFragment options = open();
		assertTrue(options.prefUseDefaults.isChecked());
		assertEquals(0, options.prefRilOptions.getIndex());
		options.prefUseDefaults.setChecked(false);
		options.prefRilOptions.setIndex(1);
		options.prefPhoneOptions.setSelectedItems(new boolean[]{false, true, false});
		// The click goes to the restart row's first child view.
		options.prefRestartDaemon.getChildAt(0).performClick();
		// The options are read only after the restart command is recorded.
		await(() -> RootHost.commands().contains("phoned restart"));
		Bundle sent = RootHost.options();
		assertFalse(sent.getBoolean("useDefaults"));
		assertEquals(1, sent.getInt("rilMode"));
		// Item 1 of the three phone options is sent as secondPhoneOption, and item 0 as
		// firstPhoneOption.
		assertTrue(sent.getBoolean("secondPhoneOption") && !sent.getBoolean("firstPhoneOption"));

		DaemonOptionsFragment reopened = open();
		assertFalse(reopened.prefUseDefaults.isChecked());
		assertEquals(1, reopened.prefRilOptions.getIndex());
		assertTrue(reopened.prefPhoneOptions.getSelectedItems()[1]);
	}
}
