/*
 * Checks the contacts browser against a fake of the phone's own data. `host` registers an
 * in-memory content provider for the contacts, call log and SMS authorities, seeds it, and saves
 * one entry in the app's own log. `pick` opens the browser on one page, waits for the rows to load
 * and ticks the row holding a word; `add` taps ADD and decodes the returned entries. The tests
 * cover each page's result, the limit of five entries, the entries page saving a browser result,
 * and the number tester's single-tap pick. The `browser` field is replaced by each `pick` or
 * build, so the helpers act on the latest browser.
 */
package fennevio.apps.rootcallblocker.ui;

import static fennevio.apps.rootcallblocker.ui.fragments.ListsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.EntryListTable;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.fragments.ContactsFragmentTest;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ContactsBrowserTest {

	/** The phone's contacts, call log and SMS store, as tables the queries run on. */
	public static class HostProvider extends ContentProvider {
		/**
		 * Created in onCreate as an in-memory database, so each test starts from empty tables.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Column names match what the browser queries. Defaults fill data2, is_primary and
			// mimetype, so seeded rows need only contact_id, display_name and data1.
			db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT,"
					+ " data2 INTEGER DEFAULT 2, data3 TEXT, is_primary INTEGER DEFAULT 1, lookup TEXT,"
					+ " mimetype TEXT DEFAULT 'vnd.android.cursor.item/phone_v2')");
			db.execSQL("CREATE TABLE groups_summary(_id INTEGER PRIMARY KEY, title TEXT, summ_count INTEGER, system_id TEXT, account_name TEXT)");
			db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, duration INTEGER DEFAULT 0, new INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 1)");
			return true;
		}

		/**
		 * Maps the call_log and sms authorities by name and contacts Uris by path prefix; any
		 * other contacts path gives null.
		 */
		private static String table(Uri uri) {
			switch (uri.getAuthority()) {
				case "call_log":
					return "calls";
				case "sms":
					return "sms";
				default:
					return uri.getPath().startsWith("/data/phones") ? "phones"
							: uri.getPath().startsWith("/groups_summary") ? "groups_summary" : null;
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String table = table(uri);
			// Unknown Uris answer with an empty one-column cursor rather than an error, so queries
			// this fake does not model just show no rows.
			return table == null ? new MatrixCursor(new String[] {"_id"}) : db.query(table, projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the Uri with the new row id appended, as content providers conventionally
			// do.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes and updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void insert(String uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// Arguments alternate key and value, and each value is stored as its string form. For
			// example, 1000 goes in as "1000", and SQLite turns it back into a number by the
			// column's INTEGER affinity.
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), values);
	}

	@Before
	public void host() {
		android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
		// One provider serves three authorities, listed with semicolons as ProviderInfo allows.
		info.authority = "com.android.contacts;call_log;sms";
		Robolectric.buildContentProvider(HostProvider.class).create(info);
		// What the browser asks, and no more: an app is never granted READ_LOGS.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
		// Seed data: contacts Anna (0001) and Bob (0002), a call log row for 0003, a message from
		// 0004 with body hello, two groups, and an app log entry for 0005. Each page test finds
		// its row by one of these.
		insert("content://com.android.contacts/data/phones", "contact_id", 1, "display_name", "Anna", "data1", "+15550001");
		insert("content://com.android.contacts/data/phones", "contact_id", 2, "display_name", "Bob", "data1", "+15550002");
		insert("content://call_log/calls", "number", "+15550003", "date", 1000, "type", 1);
		insert("content://sms", "address", "+15550004", "body", "hello", "date", 2000, "type", 1);
		insert("content://com.android.contacts/groups_summary", "title", "Family", "summ_count", 3, "account_name", "me@example.com");
		insert("content://com.android.contacts/groups_summary", "title", "Work", "summ_count", 5, "account_name", "me@example.com");
		LogEntry log = new LogEntry();
		log.number = "+15550005";
		log.time = 3000;
		log.save();
	}

	private ContactsBrowser browser;

	/** Opens the browser on one page (its bit) and ticks the row whose text has the given word. */
	private void pick(EntryList list, int page, String word) throws InterruptedException {
		browser = Robolectric.buildActivity(ContactsBrowser.class, ContactsBrowser.createPageIntent(page, true, list._id, -1)).setup().get();
		// Pages load asynchronously, so this polls until the current page has rows and one holds
		// the word, then finds it again for the click.
		waitFor(() -> rows() != null && find(word) >= 0);
		int row = find(word);
		AdapterView<?> rows = rows();
		// Clicks through the adapter's own row view, the same path a tap takes, so the browser's
		// tick logic runs.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
	}

	private AdapterView<?> rows() {
		// Returns null while the pager or the current page's view is not ready, which lets the
		// wait conditions keep polling instead of throwing.
		if (browser.viewPager.getAdapter() == null) {
			return null;
		}
		View page = ((android.support.v4.app.FragmentPagerAdapter) browser.viewPager.getAdapter()).getItem(browser.viewPager.getCurrentItem()).getView();
		if (page == null) {
			return null;
		}
		StickyListHeadersListView sticky = page.findViewById(R.id.sticky_list);
		// Pages with section headers wrap a plain list inside a sticky list, and the others use
		// the standard list id; either way the caller gets an AdapterView.
		return sticky != null ? sticky.getWrappedList() : (ListView) page.findViewById(android.R.id.list);
	}

	private int find(String word) {
		AdapterView<?> rows = rows();
		// Rechecks the adapter on each pass because it may still be null while loading. A match in
		// the item's string form or in any text of its row counts; the first match wins, and -1
		// means none.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			if (String.valueOf(rows.getAdapter().getItem(i)).contains(word) || text(rows.getAdapter().getView(i, null, rows)).contains(word)) {
				return i;
			}
		}
		return -1;
	}

	private static String text(View view) {
		if (view instanceof android.widget.TextView) {
			return String.valueOf(((android.widget.TextView) view).getText());
		}
		StringBuilder all = new StringBuilder();
		// Recurses into each child and joins their texts with spaces; a word is found when it lies
		// whole inside one TextView.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			all.append(text(((android.view.ViewGroup) view).getChildAt(i))).append(' ');
		}
		return all.toString();
	}

	private List<Entry> add() throws InterruptedException {
		EntryEditorActivityTest.tap(browser, "ADD");
		waitFor(browser::isFinishing);
		// The browser must finish with RESULT_OK before parseResult turns its result intent into
		// entries.
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent result = shadowOf(browser).getResultIntent();
		List<Entry> picked = ContactsBrowser.parseResult(result);
		return picked;
	}

	private static String digits(String number) {
		// Numbers are compared by digits only, so any formatting of the stored or shown number
		// does not affect the checks.
		return number.replaceAll("\\D", "");
	}

	@Test
	public void pagesReturnThePickedEntries() throws Exception {
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);

		// Page 2 lists contacts; the picked entry carries the contact's name and number and the
		// target list's id.
		pick(list, 2, "Bob");
		List<Entry> picked = add();
		assertEquals(1, picked.size());
		assertEquals("Bob", picked.get(0).entryName);
		assertEquals("15550002", digits(picked.get(0).entryNumber));
		assertEquals(list._id, picked.get(0).listId);

		// Page 4 shows both the call and the message; picking the message also returns its text in
		// item_body.
		pick(list, 4, "0004");
		assertTrue(find("0003") >= 0); // the call is listed beside the message
		picked = add();
		assertEquals(1, picked.size());
		assertEquals("15550004", digits(picked.get(0).entryNumber));
		assertEquals("hello", shadowOf(browser).getResultIntent().getStringExtra("item_body"));

		// Page 8 lists groups; the pick becomes a group entry that keeps the account name.
		pick(list, 8, "Family");
		picked = add();
		assertEquals(1, picked.size());
		assertEquals(Entry.TYPE_GROUP, picked.get(0).entryType);
		assertEquals("me@example.com", picked.get(0).accountName);

		// Page 16 lists the app's own log, seeded with 0005.
		pick(list, 16, "0005");
		picked = add();
		assertEquals(1, picked.size());
		assertEquals("15550005", digits(picked.get(0).entryNumber));

		// Page 1 offers an Everyone row that yields a wildcard entry whose number is *.
		pick(list, 1, "Everyone");
		picked = add();
		assertEquals(1, picked.size());
		assertEquals(Entry.TYPE_WILDCARD, picked.get(0).entryType);
		assertEquals("*", picked.get(0).entryNumber);
	}

	@Test
	public void unpaidBrowserWillNotFillAListPastFive() throws Exception {
		EntryList list = EntryListTable.createListOfType("Work", EntryList.TYPE_BLACK);
		// The list already has four entries, so ticking Anna and then Bob would bring it to six.
		for (int i = 1; i <= 4; i++) {
			ContactsFragmentTest.entry(list, null, "+1555100" + i);
		}
		pick(list, 2, "Anna");
		int row = find("Bob");
		rows().performItemClick(rows().getAdapter().getView(row, null, rows()), row, row);
		EntryEditorActivityTest.tap(browser, "ADD");
		// ADD is refused: the browser stays open and the alert mentions the limit of 5.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(browser.isFinishing());
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("up to 5"));
	}

	@Test
	public void entriesPageSavesWhatTheBrowserReturns() throws Exception {
		EntryList list = EntryListTable.createListOfType("Friends", EntryList.TYPE_WHITE);
		ContactsFragmentTest page = new ContactsFragmentTest();
		page.open(list);
		// The menu's import item starts the browser; this intent builds it and later carries its
		// result back.
		page.menu(R.id.menu_import_contact, false);
		Intent open = shadowOf(page.activity).getNextStartedActivity();

		browser = Robolectric.buildActivity(ContactsBrowser.class, open).setup().get();
		waitFor(() -> rows() != null && find("0003") >= 0);
		int row = find("0003");
		rows().performItemClick(rows().getAdapter().getView(row, null, rows()), row, row);
		add();
		shadowOf(page.activity).receiveResult(open, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		// Saving happens only after the page gets the result, so the count is polled. A white list
		// gives the new entry the Allow action.
		waitFor(() -> list.getEntryCount() == 1);
		Entry saved = DataFactory.instance.entries.findByListId(list._id, null).iterator().next();
		assertEquals("15550003", digits(saved.entryNumber));
		assertEquals(tiny.lib.phone.call.CallAction.Allow.code, saved.callHandling);
	}

	@Test
	public void numberTesterTakesTheNumberPickedInTheBrowser() throws Exception {
		NumberTestActivity tester = Robolectric.buildActivity(NumberTestActivity.class, NumberTestActivity.newIntent()).setup().get();
		tester.findViewById(R.id.browseButton).performClick();
		Intent open = shadowOf(tester).getNextStartedActivity();

		// One tap picks: the browser answers at once.
		browser = Robolectric.buildActivity(ContactsBrowser.class, open).setup().get();
		waitFor(() -> rows() != null && find("Bob") >= 0);
		int row = find("Bob");
		rows().performItemClick(rows().getAdapter().getView(row, null, rows()), row, row);
		waitFor(browser::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// The tester fills its number field from the result; as elsewhere, only the digits are
		// compared.
		shadowOf(tester).receiveResult(open, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		assertEquals("15550002", digits(((android.widget.TextView) tester.findViewById(R.id.numberText)).getText().toString()));
	}
}
