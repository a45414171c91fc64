/*
 * Tests the number-test screen. Each check enters a number and a message, presses test, waits
 * until the list gets a new adapter, and reads each row's name, call verdict and message verdict.
 * The data is an exceptions list, a black list with keyword blocking holding one contact entry,
 * and a white list. The checks cover a listed number with and without the keyword, an unlisted
 * number, and a number that is also in the exceptions list.
 */
package fennevio.apps.rootcallblocker.ui;

import static fennevio.apps.rootcallblocker.ui.fragments.ListsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.ui.fragments.ContactsFragmentTest;
import fennevio.apps.rootcallblocker.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class NumberTestActivityTest {

	private NumberTestActivity activity;
	private ListAdapter shown;

	/** Runs the test and returns, per list name in the order shown, "call line | message line". */
	private Map<String, String> test(String number, String message) throws InterruptedException {
		((EditText) activity.findViewById(R.id.numberText)).setText(number);
		((EditText) activity.findViewById(R.id.smsText)).setText(message);
		// The old adapter is kept so waitFor can poll until a different adapter instance is
		// installed, which is the sign the results are ready.
		ListAdapter before = activity.getListView().getAdapter();
		activity.findViewById(R.id.testButton).performClick();
		waitFor(() -> activity.getListView().getAdapter() != before);
		ListView list = activity.getListView();
		// A LinkedHashMap keeps the rows in display order, so the first key is the top row.
		Map<String, String> rows = new LinkedHashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			// The row reuses tvListType for the call verdict and tvEntriesCount for the message
			// verdict; they are joined as "call | message".
			rows.put(((TextView) row.findViewById(R.id.tvListName)).getText().toString(),
					((TextView) row.findViewById(R.id.tvListType)).getText() + " | " + ((TextView) row.findViewById(R.id.tvEntriesCount)).getText());
		}
		return rows;
	}

	@Test
	public void showsPerListWhatACallAndAMessageWouldGet() throws Exception {
		// The list obtained from openIterator serves as the exceptions list in this test.
		EntryList exceptions = DataFactory.instance.entryLists.openIterator();
		EntryList spam = EntryListTable.createListOfType("Spam", EntryList.TYPE_BLACK);
		spam.messageBlockingByContent = true;
		spam.messageContentKeywords = Arrays.asList("prize");
		spam.save();
		EntryList friends = EntryListTable.createListOfType("Friends", EntryList.TYPE_WHITE);
		ContactsFragmentTest.entry(spam, "Joe", "+15550001");
		// With Spam as the default active list, it is expected to be the first row shown.
		AppConfig.setActiveListIdAsDefault(spam._id);
		activity = Robolectric.buildActivity(NumberTestActivity.class, NumberTestActivity.newIntent()).setup().get();

		Map<String, String> rows = test("+15550001", "you won a prize");
		assertEquals("Spam", rows.keySet().iterator().next());
		// The number is in Spam and the text has "prize", so Spam blocks the call with hang up and
		// blocks the message by word. Friends is a white list without the number, so it blocks
		// both.
		assertTrue(rows.get("Spam"), rows.get("Spam").matches("Call blocked \\(hang up\\): .*Joe\\. \\| Message blocked: .*word: prize\\."));
		assertTrue(rows.get("Friends"), rows.get("Friends").matches("Call blocked .* \\| Message blocked: not found in white list\\."));
		rows = test("+15550001", "hello");
		// Without the keyword, Spam's message verdict is "allowed" with the number match given as
		// the reason.
		assertTrue(rows.get("Spam"), rows.get("Spam").endsWith("| Message allowed: number: Joe."));

		// A number the black list does not hold gets through it, call and message alike.
		rows = test("+15559999", "you won a prize");
		assertEquals("Call allowed: not found in black list. | Message allowed: not found in black list.", rows.get("Spam"));

		// An exception wins over the lists that do not ignore exceptions.
		fennevio.apps.rootcallblocker.db.objects.Entry exception = ContactsFragmentTest.entry(exceptions, "Joe", "+15550001");
		// applyListTypeDefaults is called before save so the exception entry gets its list's
		// defaults.
		exception.applyListTypeDefaults();
		exception.save();
		rows = test("+15550001", "you won a prize");
		assertTrue(rows.get("Spam"), rows.get("Spam").startsWith("Call allowed: number: Joe in exceptions list."));
		// This list was not created by the test; it is found by its ignoreExceptions flag and
		// still blocks the call.
		String everyone = DataFactory.instance.entryLists.findFirst(l -> l.ignoreExceptions).listName;
		assertTrue(rows.get(everyone), rows.get(everyone).startsWith("Call blocked"));
		// The exceptions list gets no row of its own.
		assertTrue(!rows.containsKey(exceptions.listName));
	}
}
