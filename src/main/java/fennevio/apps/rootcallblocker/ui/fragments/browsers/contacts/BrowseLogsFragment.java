/*
 * Shows call log and SMS records in one list for picking numbers, and turns that list into Entry
 * objects when results are requested. initFromArgs builds the adapter and starts a loader.
 * CallLogLoader reads both logs in the background and merges them into one list ordered by
 * CallLogDateComparator. onLoadFinished hands that list to the adapter and reapplies the current
 * filter. onDeliverResults then walks the adapter's records and keeps one entry per raw-formatted
 * number, named after the cached contact when there is one.
 */
package fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.base.browsers.AbsBrowserFragment;
import fennevio.apps.rootcallblocker.ui.CallLogDateComparator;
import fennevio.apps.rootcallblocker.ui.renderers.CallLogRenderer;
import fennevio.apps.rootcallblocker.utils.EntityLoader;
import fennevio.apps.rootcallblocker.utils.cache.ContactCache;
import fennevio.apps.rootcallblocker.utils.merge.CompositeSortedList;

import tiny.lib.phone.records.PhoneRecord;
import tiny.lib.phone.contacts.Contact;
import tiny.lib.phone.utils.PhoneBookUtils;
import tiny.lib.phone.utils.CallLogSource;
import tiny.lib.phone.utils.SmsLogSource;
import tiny.lib.sorm.cursor.DataSource;
import tiny.lib.sorm.cursor.DataSourceFactory;
import tiny.lib.sorm.cursor.DataSourceAdapter;
import tiny.lib.sorm.cursor.ObjectList;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

public class BrowseLogsFragment extends AbsBrowserFragment implements LoaderCallbacks<DataSource<PhoneRecord>> {

    public BrowseLogsFragment() {

    }

    public BrowseLogsFragment( final Bundle args ) {
        super( args );
    }

    /**
     * Entry that also carries the message body of the record it came from; logToEntry always
     * builds this type.
     */
    public static class BodyContainedEntry extends Entry {
        public String body;
    }

    /**
     * Shared by every loader instance and created once, when the class is initialised.
     */
    private static final CallLogDateComparator COMPARATOR;

    static {
        COMPARATOR = new CallLogDateComparator();
    }

    static final class CallLogLoader extends EntityLoader<DataSource<PhoneRecord>> {

        public CallLogLoader( final Context context ) {
            super( context );
        }

        @Override
        public final DataSource<PhoneRecord> loadInBackground() {

            final Cursor callLogCursor = PhoneBookUtils.getAllCallLogCursor();
            if ( callLogCursor != null ) {
                callLogCursor.close();
            }

            // Call records and SMS records are read as separate lists so that both kinds can be
            // merged below.
            final ObjectList<PhoneRecord> callLogs = DataSourceFactory.create( new CallLogSource() );

            final ObjectList<PhoneRecord> smsLogs = DataSourceFactory.create( new SmsLogSource() );

            // Merges the two lists into one ordered by COMPARATOR, instead of appending the SMS
            // records after the calls.
            return new CompositeSortedList<PhoneRecord>( callLogs, smsLogs, COMPARATOR );
        }

    }

    private DataSourceAdapter<PhoneRecord> mAdapter;

    @Override
    public void initFromArgs( final Bundle args ) {

        super.initFromArgs( args );

        mAdapter = new DataSourceAdapter<PhoneRecord>( getActivity(), new CallLogRenderer( 7 ) );

        setAdapter( mAdapter );

        // Uses loader id 1 in this fragment's LoaderManager; if a loader with that id already
        // exists, it is reused and its last result is delivered again, instead of a new load
        // starting.
        getLoaderManager().initLoader( 1, null, this );
    }

    @Override
    public void onDeliverResults( final Collection<Entry> entries ) {

        // Keyed by raw-formatted number, so several calls or messages from one number give a
        // single entry. LinkedHashMap keeps each key at the position of its first record, while a
        // later put replaces the value. For example, records A(555), B(777), C(555) give entries
        // built from C and B, in that order.
        final LinkedHashMap<String, Entry> mergeMap = new LinkedHashMap<String, Entry>();

        Entry e;
        for ( final PhoneRecord c : Collections.unmodifiableCollection( mAdapter.dataSet ) ) {

            e = logToEntry( c );

            if ( e != null ) {

                mergeMap.put( c.getNumberRawFormatted(), e );
            }
        }

        entries.addAll( mergeMap.values() );
    }

    private Entry logToEntry( final PhoneRecord call ) {

        final Contact contact = ContactCache.getInstance().get( call.getNumberRawFormatted() );

        final BodyContainedEntry e = new BodyContainedEntry();

        e.entryType = 0;

        e.entryNumber = call.getNumberFormatted();

        e.body = call.getBody();

        // Uses the formatted number as the name when the cache has no contact for the number or
        // returns its EMPTY_DIRECTORY marker.
        if ( ( contact == null ) || ( contact == ContactCache.EMPTY_DIRECTORY ) ) {

            e.entryName = e.entryNumber;

        } else {

            e.entryName = contact.getDisplayName();
        }

        return e;
    }

    @Override
    public Loader<DataSource<PhoneRecord>> onCreateLoader( final int id, final Bundle args ) {

        return new CallLogLoader( getActivity() );
    }

    @Override
    public void onFilterTextChanged( final String newFilterText ) {

        super.onFilterTextChanged( newFilterText );

        mAdapter.getItemMatcher( false ).filter( newFilterText );
    }

    @Override
    public void onSelected() {

        super.onSelected();
    }

    @Override
    public void onLoadFinished( final Loader<DataSource<PhoneRecord>> loader, final DataSource<PhoneRecord> result ) {

        mAdapter.setDataSource( result );

        // The new data source arrives unfiltered, so the current filter text is applied again
        // before refreshing; otherwise a reload would show every record while the filter box still
        // holds text.
        mAdapter.getItemMatcher( false ).filter( getFilterText() );

        mAdapter.refresh();

        updateSelection();
    }

    @Override
    public void onLoaderReset( final Loader<DataSource<PhoneRecord>> loader ) {

        // Releases the adapter once the loader's data is no longer valid, so it stops showing the
        // old source.
        mAdapter.close();
    }
}
