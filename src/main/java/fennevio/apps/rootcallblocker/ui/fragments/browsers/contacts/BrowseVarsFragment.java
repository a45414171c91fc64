/*
 * Offers a fixed list of number categories (in contacts, not in contacts, unknown, numbers with
 * letters, everyone) that can be picked in place of real numbers. initFromArgs builds the five
 * items from string resources and shows them through a FilterableListAdapter. onDeliverResults
 * copies each item in the adapter's data set into an Entry, using the item's type, title and
 * value.
 */
package fennevio.apps.rootcallblocker.ui.fragments.browsers.contacts;

import android.os.Bundle;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.ui.base.browsers.AbsBrowserFragment;
import fennevio.apps.rootcallblocker.ui.renderers.TitledItem;
import fennevio.apps.rootcallblocker.ui.renderers.TitledItemRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.context.AppContext;

public class BrowseVarsFragment extends AbsBrowserFragment {

    public BrowseVarsFragment() {

    }

    public BrowseVarsFragment( final Bundle args ) {
        super( args );
    }

    private FilterableListAdapter<Item> mAdapter;

    @Override
    public void initFromArgs( final Bundle args ) {

        super.initFromArgs( args );

        final ArrayList<Item> items = new ArrayList<Item>();

        // Category items carry a type of 3 to 6 and no value, so their entries get a null
        // entryNumber.
        items.add( new Item( 3, R.string.exist_in_contacts, R.string.exist_in_contacts_desc ) );
        items.add( new Item( 4, R.string.not_exist_in_contacts, R.string.not_exist_in_contacts_desc ) );
        items.add( new Item( 5, R.string.unknown, R.string.unknown_desc ) );
        items.add( new Item( 6, R.string.number_with_letters, R.string.number_with_letters_desc ) );
        // The String constructor gives this item type 2 and value "*", which becomes its
        // entryNumber.
        items.add( new Item( "*", R.string.everyone, R.string.everyoneDesc ) );

        mAdapter = new FilterableListAdapter<Item>( getActivity(), items, new TitledItemRenderer() );

        setAdapter( mAdapter );
    }

    @Override
    public void onSelected() {

        super.onSelected();
    }

    /**
     * Inner, non-static class, so each Item holds a reference to its fragment. Title and
     * description are read from resources once, when the item is built, so later locale changes
     * are not reflected.
     */
    final class Item implements TitledItem {

        int type;
        String title;
        String value;
        String description;

        Item( final int type, final int titleResId, final int descriptionResId ) {

            this.title = AppContext.context.getString( titleResId );
            this.description = AppContext.context.getString( descriptionResId );
            this.type = type;
        }

        Item( final String value, final int titleResId, final int descriptionResId ) {

            // Runs the int constructor first to load the strings, then sets the value it leaves
            // unset.
            this( 2, titleResId, descriptionResId );

            this.value = value;
        }

        @Override
        public final CharSequence getTitle() {

            return title;
        }

        @Override
        public final CharSequence getSubtitle() {

            return description;
        }

    }

    /**
     * Delivers every checked item.
     */
    @Override
    public void onDeliverResults( final Collection<Entry> entries ) {

        for ( final Item item : Collections.unmodifiableCollection( mAdapter.dataSet ) ) {

            final Entry e = new Entry();

            e.entryType = item.type;

            e.entryName = item.title;

            e.entryNumber = item.value;

            entries.add( e );
        }

    }

    @Override
    public boolean isFilterable() {

        // The list has no search box because it only ever holds the five fixed categories.
        return false;
    }

}
