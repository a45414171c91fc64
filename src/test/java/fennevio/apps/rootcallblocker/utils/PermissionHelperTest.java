/*
 * Tests the runtime-permission flow of the main screen on an install that asked for root but runs
 * without it. Launching the activity requests four permissions. A refusal brings up a dialog with
 * Retry, which asks again, and Cancel, which closes it without asking. A full grant continues with
 * no dialog. The answer helper plays the system's reply by calling onRequestPermissionsResult
 * directly.
 */
package fennevio.apps.rootcallblocker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

	@Before
	public void installedWithoutRoot() {
		AppConfig.setRootRequested(true);
		AppConfig.setRootMode(false);
	}

	@Test
	public void refusalOffersRetryOrCancelAndGrantGoesOn() {
		RcbMainActivity main = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// with the phone state, what hanging up, the notifications and the auto-reply need
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
				Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));

		// One denial is enough for the failure dialog; answer denies every permission in the
		// request.
		answer(main, asked, PackageManager.PERMISSION_DENIED);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.message_failed_obtain_permissions), shadowOf(dialog).getMessage().toString());
		assertEquals(main.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
		// Retry issued a fresh request object, not a reuse of the first one.
		assertNotSame(asked, again);

		answer(main, again, PackageManager.PERMISSION_DENIED);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		// Cancel closed the dialog and issued no further request.
		assertSame(again, shadowOf(main).getLastRequestedPermission());

		// granted: no question left open, no dialog
		RcbMainActivity later = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		answer(later, shadowOf(later).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
		// Comparing with the cancelled dialog shows the grant opened no new dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
	}

	/**
	 * Marks the permissions granted on the shadow application first when granting, so later
	 * permission checks agree with the reply. It then fills one result per requested permission,
	 * delivers them with the request's own code, and idles the main looper so the reaction runs.
	 */
	private static void answer(RcbMainActivity activity, ShadowActivity.PermissionsRequest request, int result) {
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		ShadowLooper.idleMainLooper();
	}
}
