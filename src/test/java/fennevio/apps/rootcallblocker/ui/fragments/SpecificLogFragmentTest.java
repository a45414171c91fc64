/*
 * Tests open the per-number log the way a tap on a Logs page row does, then check
 * SpecificLogFragment: the rows it lists and their order, its action-bar menu, the title spinner's
 * filter, marking rows viewed on leaving, and the MMS download button. The helpers log, logsPage
 * and await come from LogsFragmentTest; await polls until its condition holds, because the lists
 * load asynchronously. Before each test the log mode is set to index 1, so the Logs page shows one
 * row per number for openFromLogsPage to tap.
 */
package fennevio.apps.rootcallblocker.ui.fragments;

import static fennevio.apps.rootcallblocker.ui.fragments.LogsFragmentTest.await;
import static fennevio.apps.rootcallblocker.ui.fragments.LogsFragmentTest.log;
import static fennevio.apps.rootcallblocker.ui.fragments.LogsFragmentTest.logsPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.SpecificLogActivity;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.ui.widget.ExActionBar;

@RunWith(RobolectricTestRunner.class)
public class SpecificLogFragmentTest {

    @Before
    public void emptyGroupedLog() {
        AppConfig.setLogModeIndex(1);
        // with auto-download on, MMS rows show only once downloaded
        AppConfig.setMmsAutoDownload(false);
    }

    /**
     * Searches the attached fragments because the log fragment's position in the list is not
     * fixed.
     */
    static SpecificLogFragment logOf(SpecificLogActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SpecificLogFragment) {
                return (SpecificLogFragment) f;
            }
        }
        throw new AssertionError("no specific log");
    }

    /** Opens the per-number log the way a tap on the grouped row of number does. */
    static ActivityController<SpecificLogActivity> openFromLogsPage(String number) throws Exception {
        // Builds the main activity on its default page and waits until the Logs page's adapter has
        // loaded rows.
        RcbMainActivity main = Robolectric.buildActivity(RcbMainActivity.class).setup().get();
        final LogsFragment page = logsPage(main);
        await(() -> page.mAdapter.getCount() > 0);
        ListView list = page.getListView();
        for (int i = 0; i < page.mAdapter.getCount(); i++) {
            if (number.equals(page.mAdapter.getItem(i).number)) {
                // List positions include header views, so adapter index i is position i + headers;
                // with one header, index 0 is position 1.
                int pos = list.getHeaderViewsCount() + i;
                // getView builds the row view that performItemClick passes to the click listener.
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
            }
        }
        // The started intent must carry the number as mGroupKey and the filter -1, and it is then
        // used to build the log activity.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SpecificLogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(number, opened.getStringExtra("mGroupKey"));
        assertEquals(-1, opened.getIntExtra("mFilter", 0));
        return Robolectric.buildActivity(SpecificLogActivity.class, opened).setup();
    }

    @Test
    public void rowOpensNumberLogWithItsCallsMessagesAndMenu() throws Exception {
        // Three entries for one number: a type 0 row, a type 1 row and a hand-built type 2 MMS row
        // with a notify URI. The fourth belongs to another number and must not be listed.
        log("+15551230001", 0, null, 1000);
        log("+15551230001", 1, "hello there", 2000);
        LogEntry mms = new LogEntry();
        mms.number = "+15551230001";
        mms.type = 2;
        mms.time = 3000;
        mms.mmsNotifyUri = "content://mms/7";
        mms.save();
        log("+15551230002", 1, "other", 4000);

        ActivityController<SpecificLogActivity> controller = openFromLogsPage("+15551230001");
        SpecificLogActivity activity = controller.get();
        final SpecificLogFragment log = logOf(activity);
        // Rows are listed newest first: type 2 at time 3000, type 1 at 2000, type 0 at 1000.
        await(() -> log.mAdapter.getCount() == 3);
        assertEquals(2, log.mAdapter.getItem(0).type);
        assertEquals(1, log.mAdapter.getItem(1).type);
        assertEquals(0, log.mAdapter.getItem(2).type);
        ExActionBar bar = activity.findViewById(R.id.actionBar);
        // The number log's menu offers set_viewed but not import_from_system.
        assertTrue(bar.getMenu().findItem(R.id.set_viewed) != null);
        assertNull(bar.getMenu().findItem(R.id.import_from_system));

        // the title spinner's third item shows the messages only
        bar.titleSpinner.setSelection(2);
        // After the selection only the type 1 message row remains.
        await(() -> log.mAdapter.getCount() == 1);
        assertEquals(1, log.mAdapter.getItem(0).type);

        // leaving marks the rows shown as viewed; the other number's row stays new
        activity.onBackPressed();
        // The three rows of this number are no longer new, so exactly one new row, the other
        // number's, is left.
        await(() -> DataFactory.Holder.instance.logEntries.getAll().stream().filter(e -> e.isNew == 1).count() == 1);
        assertTrue(activity.isFinishing());

        // a closed number log ignores later log-mode changes
        controller.pause().stop().destroy();
        // The test has no assertion after this change; it passes as long as the destroyed log
        // raises nothing.
        AppConfig.setLogModeIndex(0);
    }

    @Test
    public void mmsDownloadButtonStoresTheOutcomeOnTheRow() throws Exception {
        // An MMS row with mmsState 3 and a notify URI, for which the download button must be shown
        // and enabled.
        LogEntry mms = new LogEntry();
        mms.number = "+15551230001";
        mms.type = 2;
        mms.time = 3000;
        mms.mmsNotifyUri = "content://mms/7";
        mms.mmsState = 3;
        mms.save();

        SpecificLogActivity activity = openFromLogsPage("+15551230001").get();
        final SpecificLogFragment log = logOf(activity);
        await(() -> log.mAdapter.getCount() == 1);
        ListView list = log.getListView();
        // The child at the header count is the first data row, because the list has already laid
        // out its views.
        View button = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.mmsDownloadButton);
        assertTrue(button.isShown() && button.isEnabled());

        // no MMS access point or network here: the download ends not downloaded (0)
        button.performClick();
        // The button is disabled while the download runs; the outcome, state 0, is then written to
        // the saved row.
        assertTrue(!button.isEnabled());
        await(() -> DataFactory.Holder.instance.logEntries.getAll().get(0).mmsState == 0);
    }
}
