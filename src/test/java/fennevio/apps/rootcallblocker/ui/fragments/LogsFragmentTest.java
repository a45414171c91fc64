/*
 * Robolectric tests for the logs page: grouping and search, selection-bar actions, import from and
 * export to the system call log and SMS stores, and the debug menu items. Rows are seeded with
 * log() straight into the database before the activity is built. The page loads them, and await
 * idles the main looper until an adapter count or store condition holds. HostLogProvider is
 * registered under the call log authority and "sms" so the import and export tests can insert and
 * query rows through a ContentResolver. The @Before method sets grouped mode and root mode for
 * every test. The debug test puts back the AppConfig values it changes.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.db.objects.LogEntryTable;
import fennevio.apps.rootcallblocker.ui.NumberTestActivity;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.base.ExMultiSelectFragment;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.phone.utils.HostLogProvider;
import tiny.lib.ui.widget.ExActionBar;

@RunWith(RobolectricTestRunner.class)
public class LogsFragmentTest {

    /**
     * Saves at once. In these tests type 0 rows carry no body and type 1 rows carry a message
     * body, matching how the import test maps missed or incoming calls to 0 and inbox SMS to 1.
     */
    public static LogEntry log(String number, int type, String body, long time) {
        LogEntry entry = new LogEntry();
        entry.number = number;
        entry.type = type;
        entry.body = body;
        entry.time = time;
        entry.save();
        return entry;
    }

    /**
     * Up to 500 rounds, 20 ms apart (about 10 seconds). The looper is idled before each check so
     * posted work lands first. Unlike ListsFragmentTest.waitFor, it throws on timeout.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the first LogsFragment the activity's fragment manager holds, or fails the test.
     */
    public static LogsFragment logsPage(RcbMainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LogsFragment) {
                return (LogsFragment) f;
            }
        }
        throw new AssertionError("no logs page");
    }

    /**
     * Each test starts in grouped mode.
     */
    @Before
    public void emptyGroupedLog() {
        // Mode index 1 is grouped mode. Index 0 is flat, as the tests below switch to it and get
        // one row per entry.
        AppConfig.setLogModeIndex(1);
        AppConfig.setRootMode(true);
    }

    @Test
    public void logsPageGroupsSearchesAndFollowsViewChanges() throws Exception {
        // Two rows share +15551230001 and one is +15551230002, so grouped mode shows 2 rows.
        log("+15551230001", 0, null, 1000);
        log("+15551230001", 1, "hello there", 2000);
        log("+15551230002", 1, "meeting at noon", 3000);

        ActivityController<RcbMainActivity> controller = Robolectric.buildActivity(RcbMainActivity.class).setup();
        RcbMainActivity activity = controller.get();
        final LogsFragment page = logsPage(activity);
        await(() -> page.mAdapter.getCount() == 2);
        // Newest group first: +15551230002 at time 3000 comes before the +15551230001 group, whose
        // latest row is at 2000.
        assertEquals("+15551230002", page.mAdapter.getItem(0).number);
        // The group counts both of its rows, and both are still new.
        assertEquals(2, page.mAdapter.getItem(1).groupCount);
        assertEquals(2, page.mAdapter.getItem(1).newCount);

        page.showFilterEdit(true);
        // Opening the filter lists single rows rather than groups, so all 3 show.
        await(() -> page.mAdapter.getCount() == 3);
        // Only one body contains "noon".
        page.filterEdit.setText("noon");
        await(() -> page.mAdapter.getCount() == 1);
        // every row the search shows is checked and deleted: the hidden rows stay
        ListView list = page.getListView();
        // The first data row sits after the header rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        ExActionBar ms = selectionBar(activity);
        ms.onClick(ms.getMenu().findItem(R.id.menu_delete));
        await(() -> page.mAdapter.getCount() == 0);
        // Delete acts on the rows the search shows. Of 3 stored rows, the 2 that do not match
        // "noon" are kept.
        assertEquals(2, DataFactory.Holder.instance.logEntries.size());
        // A number search matches both remaining rows of +15551230001.
        page.filterEdit.setText("5551230001");
        await(() -> page.mAdapter.getCount() == 2);
        page.cancelSearch();
        // Leaving search returns to grouped mode, which folds those two rows into one.
        await(() -> page.mAdapter.getCount() == 1);

        // Changing the mode through AppConfig alone makes the open page reload as a flat list of
        // 2.
        AppConfig.setLogModeIndex(0);
        await(() -> page.mAdapter.getCount() == 2);
        ShadowLooper.idleMainLooper();
        // Both rows are still new while the page is open. Tearing down the activity is what brings
        // the new count to 0.
        assertEquals(2, LogEntryTable.countNewByType());
        controller.pause().stop().destroy();
        await(() -> LogEntryTable.countNewByType() == 0);
    }

    /** The selection bar ExMultiSelectFragment adds beside the main bar. */
    static ExActionBar selectionBar(Activity activity) {
        // Takes the first ExActionBar in the container that is not the main bar. findViewById on
        // the activity returns the first container with this id in the view hierarchy.
        ViewGroup container = activity.findViewById(R.id.actionBarsContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ExActionBar && child.getId() != R.id.actionBar) {
                return (ExActionBar) child;
            }
        }
        throw new AssertionError("no selection bar");
    }

    @Test
    public void logActionsCopyAddTestMarkAndDelete() throws Exception {
        // Grouped newest first: +15551230003 (4000), +15551230002 (3000), then the +15551230001
        // group. Those are list positions headers, headers + 1 and headers + 2.
        log("+15551230001", 0, null, 1000);
        log("+15551230001", 1, "hello there", 2000);
        log("+15551230002", 1, "meeting at noon", 3000);
        log("+15551230003", 0, null, 4000);
        AppConfig.setRootMode(false);

        RcbMainActivity activity = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
        final LogsFragment page = logsPage(activity);
        await(() -> page.mAdapter.getCount() == 3);
        ListView list = page.getListView();
        int headers = list.getHeaderViewsCount();

        // set viewed: the whole log is marked read and the persistent notification shows it
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        ExActionBar bar = activity.findViewById(R.id.actionBar);
        // Marks every row read, and the persistent notification's text is awaited until it shows
        // zero new of each kind.
        bar.onClick(bar.getMenu().findItem(R.id.set_viewed));
        assertEquals(0, LogEntryTable.countNewByType());
        String noneNew = activity.getString(R.string.persist_notif_text, 0, 0);
        await(() -> notifications.getNotification(65534) != null
                && noneNew.equals(shadowOf(notifications.getNotification(65534)).getContentText().toString()));

        // one group checked: copy its number, quick-add it, test it
        list.getOnItemLongClickListener().onItemLongClick(list, null, headers + 1, 0);
        ExActionBar ms = selectionBar(activity);
        ms.onClick(ms.getMenu().findItem(R.id.menu_copy_number));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+15551230002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The row is checked again before quick-add, so the clipboard copy had left selection
        // mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, headers + 1, 0);
        // Quick-add starts an activity whose "entry" bundle extra holds an Entry with the number.
        ms.onClick(ms.getMenu().findItem(R.id.menu_quick_add_selected));
        Intent add = shadowOf(activity).getNextStartedActivity();
        Entry entry = (Entry) new Entry().readFromBundle(add.getBundleExtra("entry"), "entry");
        assertEquals("+15551230002", entry.entryNumber);

        // No new long click here: the row checked for quick-add is still checked, and the test
        // activity also gets the row's body.
        ms.onClick(ms.getMenu().findItem(R.id.test_selected_number));
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(NumberTestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("+15551230002", test.getStringExtra("extra_number"));
        assertEquals("meeting at noon", test.getStringExtra("item_body"));

        // delete by group: both rows of +15551230001 go
        page.setMode(ExMultiSelectFragment.SelectionMode.Normal);
        // headers + 2 is the +15551230001 group. Deleting it removes both of its rows, so 4 stored
        // rows drop to 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, headers + 2, 0);
        ms.onClick(ms.getMenu().findItem(R.id.menu_delete));
        await(() -> page.mAdapter.getCount() == 2);
        assertEquals(2, DataFactory.Holder.instance.logEntries.size());

        // flat log, delete the checked row: the newest goes
        AppConfig.setLogModeIndex(0);
        await(() -> page.mAdapter.getCount() == 2);
        list.getOnItemLongClickListener().onItemLongClick(list, null, headers, 0);
        ms.onClick(ms.getMenu().findItem(R.id.menu_delete));
        await(() -> page.mAdapter.getCount() == 1);
        assertEquals("+15551230002", DataFactory.Holder.instance.logEntries.getAll().get(0).number);

        // the last row checked is the whole view, deleted by its query; select all again unchecks
        list.getOnItemLongClickListener().onItemLongClick(list, null, headers, 0);
        // Every row is already checked, so select all unchecks them and the page returns to Normal
        // mode.
        ms.onClick(ms.getMenu().findItem(R.id.menu_select_all));
        assertEquals(ExMultiSelectFragment.SelectionMode.Normal, page.getMode());
        list.getOnItemLongClickListener().onItemLongClick(list, null, headers, 0);
        // The single checked row is the whole view. After the delete, the store is empty.
        ms.onClick(ms.getMenu().findItem(R.id.menu_delete));
        await(() -> page.mAdapter.getCount() == 0);
        assertEquals(0, DataFactory.Holder.instance.logEntries.size());
    }

    /**
     * Builds a row for the system call log provider from the standard CallLog columns.
     */
    static ContentValues call(String number, long date, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.TYPE, type);
        return values;
    }

    /**
     * Builds a row for the SMS provider from the standard Telephony.Sms columns.
     */
    static ContentValues sms(String address, long date, String body, int type) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.TYPE, type);
        return values;
    }

    @Test
    public void importFromSystemTakesMissedIncomingCallsAndInboxSms() throws Exception {
        Robolectric.setupContentProvider(HostLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(HostLogProvider.class, "sms");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(CallLog.Calls.CONTENT_URI, call("+15551230001", 1000, CallLog.Calls.MISSED_TYPE));
        resolver.insert(CallLog.Calls.CONTENT_URI, call("+15551230002", 2000, CallLog.Calls.OUTGOING_TYPE));
        resolver.insert(CallLog.Calls.CONTENT_URI, call("+15551230003", 3000, CallLog.Calls.INCOMING_TYPE));
        resolver.insert(Uri.parse("content://sms"), sms("+15551230004", 4000, "see you", Telephony.Sms.MESSAGE_TYPE_INBOX));
        resolver.insert(Uri.parse("content://sms"), sms("+15551230005", 5000, "sent one", Telephony.Sms.MESSAGE_TYPE_SENT));
        // Read permissions are granted before the activity starts, so the import can query both
        // stores.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);

        RcbMainActivity activity = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
        final LogsFragment page = logsPage(activity);
        ExActionBar bar = activity.findViewById(R.id.actionBar);
        bar.onClick(bar.getMenu().findItem(R.id.import_from_system));
        // Of 5 system rows only 3 come in: the missed call, the incoming call and the inbox
        // message.
        await(() -> page.mAdapter.getCount() == 3);

        // the outgoing call and the sent message stay out
        List<LogEntry> rows = DataFactory.Holder.instance.logEntries.getAll();
        // Sorted by time because getAll promises no order.
        rows.sort(Comparator.comparingLong(row -> row.time));
        assertEquals(3, rows.size());
        assertEquals("+15551230001", rows.get(0).number);
        assertEquals(0, rows.get(0).type);
        assertEquals("+15551230003", rows.get(1).number);
        assertEquals(0, rows.get(1).type);
        assertEquals("+15551230004", rows.get(2).number);
        assertEquals(1, rows.get(2).type);
        assertEquals("see you", rows.get(2).body);
    }

    @Test
    public void exportMovesSelectedRowsToSystemLogs() throws Exception {
        Robolectric.setupContentProvider(HostLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(HostLogProvider.class, "sms");
        log("+15551230001", 0, null, 1000);
        log("+15551230002", 1, "meeting at noon", 2000);
        log("+15551230002", 1, "again", 3000);

        RcbMainActivity activity = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
        final LogsFragment page = logsPage(activity);
        // Three rows fold into 2 groups, since the two messages share a number.
        await(() -> page.mAdapter.getCount() == 2);
        ListView list = page.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        ExActionBar ms = selectionBar(activity);
        // Select all checks every group, and export then asks for confirmation first.
        ms.onClick(ms.getMenu().findItem(R.id.menu_select_all));
        ms.onClick(ms.getMenu().findItem(R.id.menu_export));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the export asks to write both stores; WRITE_CALL_LOG refused and the retry cancelled, nothing moves
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both write permissions are requested in one call, call log first.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CALL_LOG, Manifest.permission.WRITE_SMS), Arrays.asList(asked.requestedPermissions));
        // Denying only the call log one fails the whole request. A dialog shows the failure
        // message, and its negative button cancels without moving anything.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.message_failed_obtain_permissions),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, DataFactory.Holder.instance.logEntries.size());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // With nothing moved, the call log is still empty and all 3 rows are still in the app's
        // store.
        try (Cursor calls = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, calls.getCount());
        }

        // With both permissions already granted, export goes ahead after confirmation without
        // asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG, Manifest.permission.WRITE_SMS);
        ms.onClick(ms.getMenu().findItem(R.id.menu_export));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exported rows leave the app's store, which empties once all 3 are written.
        await(() -> DataFactory.Holder.instance.logEntries.size() == 0);

        try (Cursor calls = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            // The type 0 row becomes a missed call marked not new.
            assertEquals(1, calls.getCount());
            calls.moveToFirst();
            assertEquals("+15551230001", calls.getString(calls.getColumnIndex(CallLog.Calls.NUMBER)));
            assertEquals(CallLog.Calls.MISSED_TYPE, calls.getInt(calls.getColumnIndex(CallLog.Calls.TYPE)));
            assertEquals(0, calls.getInt(calls.getColumnIndex(CallLog.Calls.NEW)));
        }
        // Sorted by date, so the first SMS is the older message, written as a read inbox message.
        try (Cursor sms = resolver.query(Uri.parse("content://sms"), null, null, null, "date")) {
            assertEquals(2, sms.getCount());
            sms.moveToFirst();
            assertEquals("+15551230002", sms.getString(sms.getColumnIndex(Telephony.Sms.ADDRESS)));
            assertEquals("meeting at noon", sms.getString(sms.getColumnIndex(Telephony.Sms.BODY)));
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, sms.getInt(sms.getColumnIndex(Telephony.Sms.TYPE)));
            assertEquals(1, sms.getInt(sms.getColumnIndex(Telephony.Sms.READ)));
        }
    }

    @Test
    public void debugToolsFakeAnEventAndListNumberTypes() throws Exception {
        // Tests build without -Dapp.debug, so BuildConfig.DEBUG is false; a debug build would set this.
        assertFalse(AppConfig.debug);
        // Turns on the debug menu items. The finally block restores debug and the active list
        // whatever the outcome.
        AppConfig.debug = true;
        int activeListId = AppConfig.getActiveListId();
        try {
            EntryList active = new EntryList();
            active.listName = "Debug";
            // The new list is made active and given a single entry, so the fake event can only use
            // that number.
            active.save();
            AppConfig.setActiveListId(active._id);
            Entry entry = new Entry();
            entry.entryNumber = "+14155550123";
            entry.entryType = 0;
            entry.listId = active._id;
            entry.save();

            RcbMainActivity activity = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
            final LogsFragment page = logsPage(activity);
            ExActionBar bar = activity.findViewById(R.id.actionBar);
            // a random call or message from the active list's only number, blocked and logged
            bar.onClick(bar.getMenu().findItem(R.id.fake_phone_event));
            await(() -> page.mAdapter.getCount() == 1);
            assertEquals("+14155550123", page.mAdapter.getItem(0).number);

            bar.onClick(bar.getMenu().findItem(R.id.get_number_type_test));
            // Waits for the dialog to show and for its message to contain " - ", the separator
            // between a number and its type.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(" - "));
            assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                    .contains("+14155550123 - FIXED_LINE_OR_MOBILE;"));
        } finally {
            AppConfig.debug = false;
            AppConfig.setActiveListId(activeListId);
        }
    }
}
