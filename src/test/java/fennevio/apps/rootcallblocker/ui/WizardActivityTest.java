/*
 * Robolectric test of the setup wizard when root is unavailable. The first page is the no-root
 * screen, and the first Next moves to page 1 with root mode off and root marked as requested. The
 * second Next asks for READ_PHONE_STATE, and granting it opens the main screen on page 1 and
 * finishes the wizard. Opened again with createShowIntent, the wizard asks for confirmation before
 * Back closes it.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

	@Test
	public void withoutRootNextAsksPhoneStateThenOpensListsAndBackExits() {
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, WizardActivity.createIntent()).setup().get();
		ShadowLooper.idleMainLooper();
		// this SDK offers no root test: the first page is the no-root screen
		assertEquals(wizard.getString(R.string.rootFailedInOreoText), ((TextView) wizard.wizard.pages.get(0).getView().findViewById(R.id.text)).getText().toString());
		Button next = wizard.findViewById(R.id.wizardButtonNext);
		// On the no-root page, the Next button carries the proceed-without-root label.
		assertEquals(wizard.getString(R.string.noRootProceedWithNoRoot), next.getText().toString());

		next.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, wizard.wizard.viewPager.getCurrentItem());
		assertFalse(AppConfig.isRootMode());
		assertTrue(AppConfig.isRootRequested());

		next.performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
		// The permission is granted both in the shadow application and through the result
		// callback, so any check the wizard makes also sees it as granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RcbMainActivity.class.getName(), main.getComponent().getClassName());
		// The main screen is asked to open on page 1.
		assertEquals(1, main.getIntExtra("set_page", -1));
		assertTrue(wizard.isFinishing());

		Activity again = Robolectric.buildActivity(WizardActivity.class, WizardActivity.createShowIntent()).setup().get();
		again.onBackPressed();
		ShadowLooper.idleMainLooper();
		// Back alone does not close this wizard; it shows a dialog first.
		assertFalse(again.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(again.isFinishing());
	}
}
