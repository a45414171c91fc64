/*
 * Shows phone-book contacts by number in a list with sticky first-letter headers and converts them
 * to Entry objects on delivery. initFromArgs routes sticky-list clicks to onListItemClick,
 * installs a ContactHeaderAdapter and starts loader 1, and ContactsLoader builds the contact
 * source in the background. onLoadFinished and onFilterTextChanged both feed the adapter's filter,
 * so the current text survives a reload. setAdapter places only StickyListHeadersAdapter instances
 * into the sticky list.
 */
package fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.base.browsers.AbsBrowserFragment;
import fennevio.apps.rootcallblocker.ui.renderers.ContactNumberRenderer;
import fennevio.apps.rootcallblocker.utils.EntityLoader;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

import tiny.lib.log.Logger;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.app.Renderer;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.contacts.provider.BaseContact;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@LayoutId(value = "R.layout.import_contacts_sticky_header")
public class BrowseContactFragment extends AbsBrowserFragment implements LoaderManager.LoaderCallbacks<DataSource<Contact>> {

    private static final String TAG = "BrowseContactFragment";

    @ViewId(value = "R.id.sticky_list")
    private StickyListHeadersListView mStickyList;

    public BrowseContactFragment() {
    }

    public BrowseContactFragment(Bundle args) {
        super(args);
    }

    @Override
    public Loader<DataSource<Contact>> onCreateLoader(int loaderId, Bundle args) {
        return new ContactsLoader(getActivity());
    }

    /**
     * Raw DataSourceAdapter casts reach the adapter installed in initFromArgs. The current filter
     * is reapplied so reloaded data stays filtered before selection is restored.
     */
    @Override
    public void onLoadFinished(Loader<DataSource<Contact>> objectLoader, DataSource<Contact> activityLogs) {
        ((DataSourceAdapter) getAdapter()).setDataSource(activityLogs);
        ((DataSourceAdapter) getAdapter()).getFilter(false).filter(getFilterText());
        updateSelection();
    }

    @Override
    public void onSelected() {
        super.onSelected();
    }

    /**
     * Gives the adapter to the sticky list.
     */
    @Override
    public void setAdapter(FilterableListAdapter<?> adapter) {

        // A non-sticky adapter is only logged, so the sticky list keeps its previous adapter while
        // the base class still receives the new one.
        if (adapter instanceof StickyListHeadersAdapter)
            mStickyList.setAdapter((StickyListHeadersAdapter) adapter);
        else
            Logger.warn(TAG, "setAdapter(%s): adapter is not instanceof StickyListHeadersAdapter", adapter);

        super.setAdapter(adapter, false);
    }

    @Override
    public void onLoaderReset(Loader<DataSource<Contact>> objectLoader) {
        ((DataSourceAdapter) getAdapter()).reset();
    }

    @Override
    public void onFilterTextChanged(String text) {
        super.onFilterTextChanged(text);
        ((DataSourceAdapter) getAdapter()).getFilter(false).filter(text);
    }

    @Override
    public void initFromArgs(Bundle args) {
        super.initFromArgs(args);

        // The rows are in the sticky list, not in the ListFragment's own list, so its clicks are
        // passed on to onListItemClick here.
        mStickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(getListView(), view, position, id);
            }
        });

        setAdapter(new ContactHeaderAdapter(getActivity(), new ContactNumberRenderer(3)));

        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onDeliverResults(Collection<Entry> selectedEntries) {
        // Keyed by the primary number's raw formatted form, so contacts sharing a primary number
        // become one entry. The first contact keeps its position and the last one's entry is kept.
        // A contact without a primary number is keyed by itself.
        final LinkedHashMap<Object, Entry> m = new LinkedHashMap<Object, Entry>();
        final Collection<Contact> contacts = Collections.unmodifiableCollection(((DataSourceAdapter) getAdapter()).dataSet);

        for (Contact contact : contacts) {
            final Entry e = contactToEntry(contact);
            if (e != null)
                m.put(contact.getPrimary() != null ? contact.getPrimary().getNumberRawFormatted() : contact, e);
        }

        selectedEntries.addAll(m.values());
    }

    /**
     * Never returns null. When the contact has no primary number, entryNumber keeps its default
     * and only the name is filled.
     */
    private Entry contactToEntry(Contact contact) {
        final Entry res = new Entry();
        res.entryType = 0;
        res.entryName = contact.getDisplayName();

        if (contact.getPrimary() != null)
            res.entryNumber = contact.getPrimary().getNumberFormatted();

        return res;
    }

    static final class ContactsLoader extends EntityLoader {

        public ContactsLoader(Context context) {
            super(context);
        }

        /**
         * @return DataSource of 'Contact'
         */
        @Override
        public final Object loadInBackground() {
            // Runs in loadInBackground, off the UI thread, and returns the contact source with
            // numbers as the display mode.
            return PhoneBookUtils.createContactSource(BaseContact.DisplayMode.Number);
        }

    }

    /**
     * Adds sticky-header support to the contact adapter. Each row's header is built from the first
     * character of its display name.
     */
    static final class ContactHeaderAdapter extends DataSourceAdapter<Contact> implements StickyListHeadersAdapter {

        public ContactHeaderAdapter(Context context, Renderer<Contact> renderer) {
            super(context, renderer);
        }

        @Override
        public final View getHeaderView(int position, View convertView, ViewGroup parent) {
            // The header pinned at the top of the sticky list uses the overlay layout.
            // getSectionHeaderView uses the section layout with the same text logic.
            return buildHeaderView(AppResources.LayoutRes.contacts_list_overlay_header, position, convertView, parent);
        }

        public final View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
            return buildHeaderView(AppResources.LayoutRes.contacts_list_section_header, position, convertView, parent);
        }

        private View buildHeaderView(int layoutId, int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;

            // A new view is inflated and tagged with its holder once. Recycled views fetch the
            // holder from the tag instead of calling findViewById again.
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(layoutId, parent, false);
                holder.headerText = (TextView) convertView.findViewById(AppResources.IdRes.text);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // set header text as first char in name
            String headerText = getItem(position).getDisplayName();
            // Example: "Maria" shows "M", and an empty name shows a single space.
            holder.headerText.setText(StringUtils.isNotEmpty(headerText) ? headerText.subSequence(0, 1) : " ");

            return convertView;
        }

        final class HeaderViewHolder {
            TextView headerText;
        }

        @Override
        public final long getHeaderId(int position) {
            String headerText = getItem(position).getDisplayName();
            // Adjacent rows with the same id share one header, so this id must agree with the text
            // buildHeaderView shows. Example: "Maria" gives 'M', id 77, and an empty name gives '
            // ', id 32. Case is kept, so "maria" (109) gets its own header apart from "Maria".
            return (StringUtils.isNotEmpty(headerText) ? headerText.subSequence(0, 1).charAt(0) : ' ');
        }
    }
}
