/*
 * Tests Dialogs, whose dialogs open over the activity in front. That holds even after setActivity
 * pins an older activity, as this test does with a help screen before starting the wizard. It
 * checks the wizard's exit confirm for title, message and Yes/No labels, and that No keeps the
 * wizard open. It then checks that a confirm built with three label ids reports the pressed button
 * to its listener and ignores Back when not cancelable.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.ui.HelpActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * A confirm opens over the screen in front, even while an earlier screen is still pinned by
	 * setActivity (as the contacts page does for its import), shows its texts and button labels in
	 * order, and hands the pressed button to its callback; a non-cancelable one outlasts Back.
	 */
	@Test
	public void confirmOpensOverTheFrontScreenAndHandsThePressedButtonToItsCallback() throws Exception {
		Activity pinned = Robolectric.buildActivity(HelpActivity.class, HelpActivity.createIntent(Uri.parse("help://wizard"))).setup().get();
		// Pins the help screen, which is no longer the front activity once the wizard starts
		// below.
		Dialogs.setActivity((HelpActivity) pinned);
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, WizardActivity.createIntent()).setup().get();
		ShadowLooper.idleMainLooper();

		// the wizard's exit question: No keeps it open
		wizard.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's context wraps the wizard, not the pinned help screen.
		assertSame(wizard, ((ContextWrapper) exit.getContext()).getBaseContext());
		assertEquals(wizard.getString(R.string.rcb_app_name), shadowOf(exit).getTitle().toString());
		assertEquals(wizard.getString(R.string.msgConfirmExit), shadowOf(exit).getMessage().toString());
		assertEquals("Yes", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(exit.isShowing());
		assertFalse(wizard.isFinishing());

		final List<Integer> pressed = new ArrayList<Integer>();
		// The three label ids fill the positive, negative and neutral buttons in that order. false
		// makes the dialog non-cancelable.
		AlertDialog confirm = Dialogs.confirm("Title", "Message", false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pressed.add(which);
			}
		}, R.string.yes, R.string.no, R.string.cancel);
		confirm.show();
		confirm.onBackPressed();
		assertTrue(confirm.isShowing());
		assertEquals("Cancel", confirm.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The listener gets the dialog's button constant, here BUTTON_POSITIVE, as which.
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) pressed.get(0));
		assertFalse(confirm.isShowing());
	}
}
