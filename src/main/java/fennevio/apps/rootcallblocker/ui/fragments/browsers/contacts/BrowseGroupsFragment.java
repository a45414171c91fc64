/*
 * Lists contact groups in a filterable browser and converts them to group Entry objects on
 * delivery. initFromArgs builds the adapter and starts loader 1, and GroupsLoader wraps a
 * ContactGroupSource in a DataSource. onLoadFinished installs that data, reapplies the current
 * filter text and restores selection. onDeliverResults then maps the adapter's dataSet through
 * groupToEntry.
 */
package fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.base.browsers.AbsBrowserFragment;
import fennevio.apps.rootcallblocker.ui.renderers.ContactGroupRenderer;
import fennevio.apps.rootcallblocker.utils.EntityLoader;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import tiny.lib.phone.contacts.ContactGroup;
import tiny.lib.phone.utils.ContactGroupSource;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceAdapter;
import tiny.lib.sorm.cursor.DataSourceFactory;

public class BrowseGroupsFragment extends AbsBrowserFragment implements LoaderManager.LoaderCallbacks<DataSource<ContactGroup>> {

    private DataSourceAdapter<ContactGroup> mAdapter;

    public BrowseGroupsFragment() {
    }

    public BrowseGroupsFragment(Bundle args) {
        super(args);
    }

    @Override
    public void initFromArgs(Bundle args) {
        super.initFromArgs(args);

        mAdapter = new DataSourceAdapter<ContactGroup>(getActivity(), new ContactGroupRenderer());
        setAdapter(mAdapter);

        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onFilterTextChanged(String text) {
        super.onFilterTextChanged(text);
        mAdapter.getFilter(false).filter(text);
    }

    @Override
    public void onDeliverResults(Collection<Entry> selectedEntries) {
        // Unlike the number browsers, groups are not deduplicated. Every checked group is added,
        // and groupToEntry never returns null.
        for (Iterator<ContactGroup> iterator = Collections.unmodifiableCollection(mAdapter.dataSet).iterator(); iterator.hasNext(); ) {
            ContactGroup group = iterator.next();
            final Entry e = groupToEntry(group);
            if (e != null)
                selectedEntries.add(e);
        }
    }

    /**
     * Type 1 marks a group entry, against 0 for number entries in the other browsers. The title
     * fills both number and name, and the account name is copied along with it.
     */
    private Entry groupToEntry(ContactGroup group) {
        final Entry res = new Entry();
        res.entryType = 1;
        res.entryNumber = group.title;
        res.entryName = group.title;
        res.accountName = group.accountName;
        return res;
    }

    @Override
    public Loader<DataSource<ContactGroup>> onCreateLoader(int id, Bundle args) {
        return new GroupsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<DataSource<ContactGroup>> loader, DataSource<ContactGroup> data) {
        mAdapter.setDataSource(data);
        // Reapplying the current filter keeps the list filtered after a reload, before selection
        // is restored.
        mAdapter.getFilter(false).filter(getFilterText());
        updateSelection();
    }

    @Override
    public void onSelected() {
        super.onSelected();
    }

    @Override
    public void onLoaderReset(Loader<DataSource<ContactGroup>> loader) {
        mAdapter.reset();
    }

    static final class GroupsLoader extends EntityLoader {

        public GroupsLoader(Context context) {
            super(context);
        }

        @Override
        public final Object loadInBackground() {
            // Runs off the UI thread. DataSourceFactory wraps the group source so the adapter
            // takes it the same way as the other browsers' data sources.
            return DataSourceFactory.create(new ContactGroupSource());
        }

    }
}
