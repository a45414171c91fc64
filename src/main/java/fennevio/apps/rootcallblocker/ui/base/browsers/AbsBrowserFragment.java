/*
 * Base list fragment for picking entries to add to a list, with optional text filtering and
 * checkable rows. Row clicks and select-all toggles change the adapter's checked state, and each
 * change is reported as a count to the hosting activity, which must implement Browser. On
 * deliverResult a progress dialog runs while the subclass fills a fresh collection. The filled
 * collection is then normalised and checked against the current list's restrictions. Only if that
 * passes is it handed to the activity on the UI thread. The target list id is read from the
 * fragment arguments when the view is created.
 */
package fennevio.apps.rootcallblocker.ui.base.browsers;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.Entry;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.ui.base.SimpleTextWatcher;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tiny.lib.misc.Strings;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.ExListFragment;
import tiny.lib.misc.app.FilterableListAdapter;

@LayoutId("R.layout.import_contact_fragment")
public abstract class AbsBrowserFragment extends ExListFragment implements Selectable<Entry> {
    protected static final int ENTRY_LOADER = 1;

    private static final String TAG = "AbsBrowserFragment";

    @ViewId("R.id.findNameEdit")
    EditText filterEdit;

    private FilterableListAdapter<?> mAdapter;
    private int mCurrentListId;
    /**
     * Forwards the whole field text to onFilterTextChanged after every edit; the default hook does
     * nothing, so filtering only happens if a subclass overrides it.
     */
    private TextWatcher filterWatcher = new SimpleTextWatcher() {
        @Override
        public final void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            onFilterTextChanged(s.toString());
        }
    };

    protected void onFilterTextChanged(String search) {
    }

    /* Constructors */

    public AbsBrowserFragment() {
    }

    public AbsBrowserFragment(Bundle args) {
        super(args);
    }

    @Override
    public final void deliverResult(final Browser<Entry> browser) {
        // Runs the progress dialog on the UI thread. The container is created when the callback is
        // built, so each delivery starts with an empty collection. The results go to getBrowser(),
        // the hosting activity, not to the browser argument.
        Strings.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialogs.runWithProgress(AppResources.StringIds.titleProgressWorking, AppResources.StringIds.msgWorking, true, new Dialogs.DialogCallback() {
                    Collection<Entry> results = createResultContainer();

                    @Override
                    public void execute(Dialogs.DialogHandle hDialog) {
                        // The subclass fills the container first; validation and delivery only see
                        // what onDeliverResults added.
                        onDeliverResults(results);
                        validateAndDeliver(results);
                    }
                }, 500L, false);
            }
        });
    }

    protected <T extends FilterableListAdapter<?>> T getAdapter() {
        // Unchecked cast: the caller picks T, so asking for the wrong adapter type fails with a
        // ClassCastException where the result is assigned.
        return (T) mAdapter;
    }

    protected void setAdapter(FilterableListAdapter<?> a) {
        setAdapter(a, true);
    }

    /**
     * With attachToList false the adapter is only stored for the selection logic, and the ListView
     * keeps whatever adapter it already had.
     */
    protected void setAdapter(FilterableListAdapter<?> a, boolean attachToList) {
        mAdapter = a;
        if (attachToList)
            getListView().setAdapter(a);
    }

    /* Selection stuff */
    protected void updateSelection() {
        // With no adapter the host is still told, with a count of 0, so its selection display is
        // reset.
        if (mAdapter != null) {
            Browser<Entry> browser = getBrowser();
            int checkedCount = mAdapter.getCheckedCount();
            mAdapter.getCount();
            browser.reportSelection(this, checkedCount);
        } else
            getBrowser().reportSelection(this, 0);
    }

    protected Browser<Entry> getBrowser() {
        // Casts the hosting activity, so any activity holding this fragment must implement
        // Browser.
        return (Browser<Entry>) getActivity();
    }

    @Override
    public void clearSelection() {
        if (mAdapter != null)
            mAdapter.clearChecked();

        updateSelection();
    }

    @Override
    public void toggleSelectAll() {
        if (mAdapter == null)
            return;

        // Clears when every row is checked and checks all otherwise; for example 3 of 3 checked
        // clears, and 2 of 3 checks all. With zero rows the counts are equal, so it clears.
        if (mAdapter.isAllChecked() || (mAdapter.getCheckedCount() == mAdapter.getCount()))
            mAdapter.clearChecked();
        else
            mAdapter.checkAll();

        updateSelection();
    }

    /* Fragment overrides */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the filter field when the subclass reports it as not filterable; otherwise the
        // field keeps its layout visibility.
        if (filterEdit != null && !isFilterable()) {
            filterEdit.setVisibility(isFilterable() ? View.VISIBLE : View.GONE);
        }

        // The list id comes from the arguments, which are kept across recreation.
        initFromArgs(getArguments());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Detach the watcher so the restored text does not trigger filtering
        filterEdit.removeTextChangedListener(filterWatcher);

        super.onViewStateRestored(savedInstanceState);

        filterEdit.addTextChangedListener(filterWatcher);
    }

    /* Helpers */
    protected String getFilterText() {
        // Null when the layout has no filter field, so callers must handle null as well as an
        // empty string.
        return filterEdit != null ? filterEdit.getText().toString() : null;
    }

    protected final Collection<Entry> createResultContainer() {
        return new LinkedList<Entry>();
    }

    protected abstract void onDeliverResults(Collection<Entry> results);

    protected void validateAndDeliver(final Collection<Entry> entries) {
        if (onValidate(entries))
            Strings.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getBrowser().deliverEntries(entries);
                }
            });
    }

    /**
     * Entries whose number is "-2", or "-1" with type 0, are changed in place to type 5 with no
     * name before the check. The change stays even when the restriction check fails.
     */
    protected boolean onValidate(Collection<Entry> entries) {
        for (Entry entry : entries)
            if ("-2".equals(entry.entryNumber) || ("-1".equals(entry.entryNumber) && entry.entryType == 0)) {
                entry.entryType = 5;
                entry.entryName = null;
            }

        // A false result here stops validateAndDeliver, so nothing reaches the host.
        return AppConfig.checkEntriesRestrictions(getListId(), entries);
    }

    protected List<Entry> getDuplicates(List<Entry> entries) {
        // The default reports no duplicates whatever the input.
        return Collections.emptyList();
    }

    protected void initFromArgs(Bundle args) {
        if (args != null) {
            // The list id defaults to 0 when the key is missing. With null arguments the field
            // keeps its current value.
            mCurrentListId = args.getInt("list_id", 0);
        }
    }

    protected int getListId() {
        return mCurrentListId;
    }

    @Override
    public void onSelected() {
        updateSelection();
    }

    protected EntryList getList() {
        // Looks the list up by the id read in initFromArgs, so it depends on onViewCreated having
        // run.
        return DataFactory.Holder.DatabaseHelper.EntryListStore.findById(getListId());
    }

    protected boolean isFilterable() {
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // ListView positions count header views and adapter positions do not. For example, with 1
        // header a click at position 3 toggles adapter row 2.
        position -= l.getHeaderViewsCount();
        super.onListItemClick(l, v, position, id);
        // Flips the row's checked state and reports the new count. This expects an adapter to have
        // been set.
        mAdapter.setChecked(position, !mAdapter.isChecked(position));
        updateSelection();
    }

}
