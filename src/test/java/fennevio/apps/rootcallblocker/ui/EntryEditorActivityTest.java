/*
 * Tests the entry editor and supplies the action bar and preference helpers that the other screen
 * tests share. `tap` finds the first action bar text starting with a label, climbs to the nearest
 * ancestor with a click listener and clicks it. `clickRow` opens a preference row and returns the
 * dialog it showed, and `ok` confirms a dialog. Each helper idles the main looper after clicking,
 * so posted work has run before the caller checks state. The tests create, validate, move and
 * re-edit an entry, and store behaviour settings for the exceptions list.
 */
package fennevio.apps.rootcallblocker.ui;

import static fennevio.apps.rootcallblocker.ui.fragments.ListsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.phone.call.CallAction;

@RunWith(RobolectricTestRunner.class)
public class EntryEditorActivityTest {

	/** Taps the action bar's "DONE" icon. */
	public static void done(Activity activity) {
		tap(activity, "DONE");
	}

	/** Taps the action bar's icon whose label starts with the given text. */
	public static void tap(Activity activity, String label) {
		View view = find(activity.findViewById(R.id.actionBar), label);
		// The label is often a child of the clickable item, so the search walks up the parents
		// until one has a listener.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View find(View view, String text) {
		// Searches depth-first in child order. The first TextView whose text starts with the label
		// wins, so a short label also matches a longer one that begins with it.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static AlertDialog clickRow(Activity activity, int prefId) {
		((ViewGroup) activity.findViewById(prefId)).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		// Returns whichever dialog was shown last, so the click must have opened a new one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static Entry only(EntryList list) {
		// Notifies the entries table first, then asserts the list holds exactly one entry and
		// returns it.
		DataFactory.instance.entries.notifyChanged();
		assertEquals(1, list.getEntryCount());
		return DataFactory.instance.entries.findByListId(list._id, null).iterator().next();
	}

	@Test
	public void doneSavesNameWildcardNumberListAndOverridesButNeedsANumber() throws Exception {
		AppConfig.setRootMode(true);
		EntryList spam = EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK);
		EntryList other = EntryListTable.createListOfType("Other", EntryList.TYPE_BLACK);
		Entry fresh = new Entry();
		fresh.listId = spam._id;
		EntryEditorActivity activity = Robolectric.buildActivity(EntryEditorActivity.class, EntryEditorActivity.createEditIntent(fresh)).setup().get();
		ShadowLooper.idleMainLooper();

		EditText number = activity.findViewById(R.id.numberText);
		// DONE with no number keeps the editor open, sets an error on the number field and saves
		// nothing.
		done(activity);
		assertFalse(activity.isFinishing());
		assertNotNull(number.getError());
		assertEquals(0, spam.getEntryCount());

		((EditText) activity.findViewById(R.id.nameText)).setText("Pizza");
		number.setText("+1555*");
		// A * in the number ticks the wildcard box on its own.
		assertTrue(((CheckBox) activity.findViewById(R.id.wcCheckBox)).isChecked());

		Spinner lists = activity.findViewById(R.id.listSelector);
		waitFor(() -> lists.getAdapter() != null);
		int pos = 0;
		// Finds the spinner position of the other list by id and fires the selection listener
		// directly; the save below then puts the entry in that list.
		while (((EntryList) lists.getAdapter().getItem(pos))._id != other._id) {
			pos++;
		}
		lists.getOnItemSelectedListener().onItemSelected(lists, null, pos, pos);
		ShadowLooper.idleMainLooper();

		// Behaviour page of a black list: the call override switch, then its action.
		clickRow(activity, R.id.prefContactCallCheck);
		// The override switch is turned on before the action is chosen; choice 2 is stored as
		// Ignore.
		shadowOf(clickRow(activity, R.id.prefContactCallHandling)).clickOnItem(2);
		done(activity);
		assertTrue(activity.isFinishing());
		assertEquals(0, spam.getEntryCount());
		// The entry is saved only in the list picked in the spinner, none in the list it started
		// in.
		Entry saved = only(other);
		assertEquals("Pizza", saved.entryName);
		assertEquals("+1555*", saved.entryNumber);
		assertEquals(Entry.TYPE_WILDCARD, saved.entryType);
		assertTrue(saved.hasOverrideCallHandling());
		assertEquals(CallAction.Ignore.code, saved.callHandling);

		// Opened again, the stored entry is changed in place.
		activity = Robolectric.buildActivity(EntryEditorActivity.class, EntryEditorActivity.createEditIntent(saved)).setup().get();
		ShadowLooper.idleMainLooper();
		((EditText) activity.findViewById(R.id.nameText)).setText("Pizza Hut");
		// Editing the saved entry updates it in place: the list still holds one entry, now
		// renamed.
		done(activity);
		assertTrue(activity.isFinishing());
		assertEquals("Pizza Hut", only(other).entryName);
	}

	@Test
	public void keywordsOfAnExceptionKeepTheChosenBehaviour() throws Exception {
		AppConfig.setRootMode(true);
		EntryList exceptions = DataFactory.instance.entryLists.openIterator();
		Entry fresh = new Entry();
		fresh.listId = exceptions._id;
		EntryEditorActivity activity = Robolectric.buildActivity(EntryEditorActivity.class, EntryEditorActivity.createEditIntent(fresh)).setup().get();
		ShadowLooper.idleMainLooper();
		((EditText) activity.findViewById(R.id.numberText)).setText("+15550009");

		// Choice 1 of call handling is stored as Hangup, and choice 0 of message handling turns on
		// message blocking.
		shadowOf(clickRow(activity, R.id.prefContactCallHandling)).clickOnItem(1);
		shadowOf(clickRow(activity, R.id.prefContactMessageHandling)).clickOnItem(0);
		AlertDialog words = clickRow(activity, R.id.prefMessageContentHandlingText);
		((EditText) words.findViewById(R.id.editTagText)).setText("win");
		// OK is pressed twice on the keyword dialog before DONE; the saved keywords are exactly
		// the one word typed.
		ok(words);
		ok(words);
		done(activity);

		assertTrue(activity.isFinishing());
		Entry saved = only(exceptions);
		assertEquals(Arrays.asList("win"), saved.messageContentKeywords);
		assertEquals(CallAction.Hangup.code, saved.callHandling);
		assertTrue(saved.messageBlocking);
	}
}
