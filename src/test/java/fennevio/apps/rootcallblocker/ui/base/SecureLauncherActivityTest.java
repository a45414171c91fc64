/*
 * Checks that the app's launcher entry only forwards and then finishes. With root not yet
 * requested, it starts the wizard. Later, it starts the main screen with the stored password hash
 * and the launching intent's extras. The entry class is not named in the test: launcherIntent
 * finds it through the package manager, so the test follows whichever MAIN/LAUNCHER activity is
 * enabled.
 */
package fennevio.apps.rootcallblocker.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SecureLauncherActivityTest {

	@Test
	public void firstStartOpensWizardLaterStartsOpenMainScreen() throws Exception {
		// The root-requested flag picks the target, so each build is preceded by the value it must
		// see.
		AppConfig.setRootRequested(false);
		Intent launch = launcherIntent();

		Activity first = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
		assertEquals(WizardActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// the entry only passes on: leaving the wizard leaves the app, not a blank screen
		assertTrue(first.isFinishing());

		AppConfig.setRootRequested(true);
		// The extra "keep" shows that the entry's extras are forwarded: the main screen must read
		// 7, where the default 0 would mean it was dropped.
		Activity later = Robolectric.buildActivity(activityClass(launch), launch.putExtra("keep", 7)).setup().get();
		Intent main = shadowOf(later).getNextStartedActivity();
		assertEquals(RcbMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(AppConfig.getPasswordHash(), main.getStringExtra("password"));
		assertEquals(7, main.getIntExtra("keep", 0));
		assertTrue(later.isFinishing());
	}

	/**
	 * The launcher's view: the one enabled MAIN/LAUNCHER activity of the app.
	 */
	static Intent launcherIntent() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// A component counts when it is enabled explicitly, or when it is left at the default
		// state and the manifest marks it enabled. Explicitly disabled launcher components are
		// skipped, and the first match is returned.
		for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
			ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			int state = pm.getComponentEnabledSetting(component);
			if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					|| (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.activityInfo.enabled)) {
				// The copy drops the package and names the component, so activityClass and
				// buildActivity can read the class from it.
				return new Intent(main).setPackage(null).setComponent(component);
			}
		}
		throw new AssertionError("no enabled launcher activity");
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		// Loads the class named by the intent's component, so the intent must carry an explicit
		// component, as launcherIntent's result does.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}
}
