/*
 * Lists the app's own log entries, newest first, in a filterable browser and turns them into Entry
 * objects when results are delivered. initFromArgs builds the adapter and starts loader 1, and
 * LogsLoader queries the log table in the background. onLoadFinished then installs the result,
 * reapplies the current filter and restores selection. onDeliverResults walks the adapter's
 * dataSet, maps each log through logToEntry and collapses duplicates by raw formatted number.
 */
package fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.LogEntry;
import fennevio.apps.rootcallblocker.ui.base.browsers.AbsBrowserFragment;
import fennevio.apps.rootcallblocker.ui.renderers.LogEntryRenderer;
import fennevio.apps.rootcallblocker.utils.EntityLoader;
import fennevio.apps.rootcallblocker.utils.cache.ContactCache;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

import tiny.lib.phone.contacts.Contact;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceAdapter;

public class BrowseAppLogsFragment extends AbsBrowserFragment implements LoaderManager.LoaderCallbacks<DataSource<LogEntry>> {

    private DataSourceAdapter<LogEntry> mAdapter;

    public BrowseAppLogsFragment() {
    }

    public BrowseAppLogsFragment(Bundle args) {
        super(args);
    }

    @Override
    public void initFromArgs(Bundle args) {
        super.initFromArgs(args);

        mAdapter = new DataSourceAdapter<LogEntry>(getActivity(), new LogEntryRenderer(7));
        setAdapter(mAdapter);

        // Loader id 1 with this fragment as callbacks. If a loader with that id already exists,
        // LoaderManager reuses it instead of creating a new one.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onDeliverResults(Collection<Entry> selectedEntries) {
        // Keyed by raw formatted number, so two logs from the same number yield one Entry. It sits
        // where that number first appeared and carries the later log's body. The Entry's own
        // number uses the formatted form, not the raw key.
        final LinkedHashMap<String, Entry> m = new LinkedHashMap<String, Entry>();
        final Collection<LogEntry> logs = Collections.unmodifiableCollection(mAdapter.dataSet);

        for (LogEntry logEntry : logs) {
            final Entry e = logToEntry(logEntry);
            if (e != null)
                m.put(logEntry.getNumberRawFormatted(), e);
        }

        selectedEntries.addAll(m.values());
    }

    /**
     * Never returns null. The name falls back to the number when the cache has no contact or
     * returns EMPTY_DIRECTORY.
     */
    private Entry logToEntry(LogEntry logEntry) {
        final ContactCache cacheInstance = ContactCache.getInstance();
        final Contact contact = cacheInstance.get(logEntry.getNumberRawFormatted());

        final BrowseLogsFragment.BodyContainedEntry res = new BrowseLogsFragment.BodyContainedEntry();
        // entryType 0 is the same value the contact browser uses for number entries.
        // BodyContainedEntry also carries the log body.
        res.entryType = 0;
        res.entryNumber = logEntry.getNumberFormatted();
        res.body = logEntry.getBody();

        if (contact == null || contact == ContactCache.EMPTY_DIRECTORY)
            res.entryName = res.entryNumber;
        else
            res.entryName = contact.getDisplayName();
        return res;
    }

    @Override
    public Loader<DataSource<LogEntry>> onCreateLoader(int loaderId, Bundle args) {
        return new LogsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<DataSource<LogEntry>> objectLoader, DataSource<LogEntry> activityLogs) {
        mAdapter.setDataSource(activityLogs);
        // The current filter text is reapplied so the new data source does not show unfiltered
        // rows. updateSelection runs only after the refresh.
        mAdapter.getFilter(false).filter(getFilterText());
        mAdapter.refresh();
        updateSelection();
    }

    @Override
    public void onLoaderReset(Loader<DataSource<LogEntry>> objectLoader) {
        mAdapter.reset();
    }

    @Override
    public void onFilterTextChanged(String text) {
        super.onFilterTextChanged(text);
        mAdapter.getFilter(false).filter(text);
    }


    static final class LogsLoader extends EntityLoader {

        public LogsLoader(Context context) {
            super(context);
        }

        /**
         * @return DataSource of 'LogEntry'
         */
        @Override
        public final Object loadInBackground() {
            // Ordered by time descending, so the newest log comes first, with no selection and an
            // empty argument array.
            return DataFactory.Holder.instance.logEntries.query("time DESC", null, new String[0]);
        }

    }
}
