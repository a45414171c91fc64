/*
 * Robolectric tests that drive the list settings screen the way a user would: click a preference
 * row, answer the dialog it opens, then read the list back by id to check what was stored. The
 * helpers share the activity field, and each helper idles the main looper so posted UI work has
 * run before the next step. One test runs in root mode and edits the name, call and message
 * handling, logging, notifications, the exceptions switch and keyword blocking. The other runs
 * without root and checks the reduced call choices and the disabled message row.
 */
package fennevio.apps.rootcallblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.phone.call.CallAction;
import tiny.lib.ui.preference.meta.MetaListPreference;
import tiny.lib.ui.widget.ExActionBar;

@RunWith(RobolectricTestRunner.class)
public class ListDetailsActivityTest {

	/**
	 * Built by each test before any helper runs; pref looks views up in it.
	 */
	private ListDetailsActivity activity;

	private View pref(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Clicks the row's first child rather than the preference view itself, idles so a dialog can
	 * appear, and returns the newest dialog. Rows that toggle without a dialog still return
	 * whatever dialog was last shown, and callers ignore it in that case.
	 */
	private static AlertDialog clickRow(View pref) {
		((ViewGroup) pref).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Presses the positive button and idles, so the save that follows the press has run before
	 * anything is read back.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Calls notifyChanged on the list table and then reads the list by id; every check of saved
	 * values goes through this helper.
	 */
	private static EntryList stored(int id) {
		DataFactory.instance.entryLists.notifyChanged();
		return DataFactory.instance.entryLists.get(id);
	}

	@Test
	public void settingsPageEditsAndSavesTheList() throws Exception {
		// Root mode is set before the activity is built, so the screen is created in root mode.
		AppConfig.setRootMode(true);
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		activity = Robolectric.buildActivity(ListDetailsActivity.class, ListDetailsActivity.createIntent(list._id)).setup().get();
		// The settings button reveals the preference rows that the steps below click.
		activity.findViewById(R.id.btnSettings).performClick();
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = clickRow(pref(R.id.prefListName));
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("  Night ");
		ok(dialog);
		assertEquals("Night", stored(list._id).listName);
		assertEquals("Night", ((ExActionBar) activity.findViewById(R.id.actionBar)).getTitle());

		// In root mode, the seventh call handling choice (index 6) stores the AnswerAndHold code.
		shadowOf(clickRow(pref(R.id.prefCallHandling))).clickOnItem(6);
		assertEquals(CallAction.AnswerAndHold.code, stored(list._id).callHandling);
		shadowOf(clickRow(pref(R.id.prefMessageHandling))).clickOnItem(1);
		assertFalse(stored(list._id).messageBlocking);

		// Logging and notifications are multi-choice dialogs: clicking one item flips only that
		// flag, and the other flag keeps its earlier value.
		dialog = clickRow(pref(R.id.prefLogging));
		shadowOf(dialog).clickOnItem(0);
		ok(dialog);
		dialog = clickRow(pref(R.id.prefNotifications));
		shadowOf(dialog).clickOnItem(1);
		ok(dialog);
		EntryList saved = stored(list._id);
		assertFalse(saved.loggingCalls);
		assertTrue(saved.loggingMessages);
		assertTrue(saved.notificationCalls);
		assertFalse(saved.notificationMessages);

		// This row saves its switch on a single click, with no dialog to confirm.
		clickRow(pref(R.id.prefIgnoreExceptions));
		assertTrue(stored(list._id).ignoreExceptions);

		// The words switch with no words yet opens the words dialog; the words and the switch are saved.
		dialog = clickRow(pref(R.id.prefMessageContentHandling));
		((EditText) dialog.findViewById(R.id.editTagText)).setText("prize");
		ok(dialog);
		// The same positive button is pressed a second time; after both presses exactly one
		// keyword is stored and the switch is on.
		ok(dialog);
		saved = stored(list._id);
		assertEquals(Arrays.asList("prize"), saved.messageContentKeywords);
		assertTrue(saved.messageBlockingByContent);
		// Now that a keyword is stored, a click on the row only turns the switch off.
		clickRow(pref(R.id.prefMessageContentHandling));
		assertFalse(stored(list._id).messageBlockingByContent);
	}

	@Test
	public void withoutRootCallsAreAllowedOrHungUpAndMessagesLocked() throws Exception {
		// Without root the screen offers fewer call actions.
		AppConfig.setRootMode(false);
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		list.callHandling = CallAction.Ignore.code;
		list.save();
		activity = Robolectric.buildActivity(ListDetailsActivity.class, ListDetailsActivity.createIntent(list._id)).setup().get();

		MetaListPreference calls = (MetaListPreference) pref(R.id.prefCallHandling);
		// A list stored with the Ignore code shows at index 1 here, and the third label is empty,
		// so that choice is blank in this mode.
		assertEquals(1, calls.getIndex());
		assertEquals("", calls.getEntryLabel(2));
		assertFalse(pref(R.id.prefMessageHandling).isEnabled());
		// The first choice stores the Allow code.
		shadowOf(clickRow(calls)).clickOnItem(0);
		assertEquals(CallAction.Allow.code, stored(list._id).callHandling);
	}
}
