package tiny.lib.sorm.cursor;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;

import tiny.lib.misc.app.FilterableListAdapter;
import tiny.lib.misc.app.Renderer;

/**
 * List adapter over a DataSource. It follows the source: when an observable source reopens its
 * cursor the list is refreshed, except between beginUpdate() and endUpdate(). A source that is a
 * FilterableCollection filters itself (a narrowed cursor); otherwise the renderer's ItemMatcher
 * filters a copy of the items. The holder of the source closes it; close() does so for it.
 */
public class DataSourceAdapter<E> extends FilterableListAdapter<E> implements DataListener {

    private DataSource<E> source;
    private ObservableCollection<E> filtered;
    private SourceFilter sourceFilter;
    private int updateDepth;
    private boolean changedDuringUpdate;

    public DataSourceAdapter(Context context, Renderer<E> renderer) {
        this(context, null, 1, renderer, false);
    }

    public DataSourceAdapter(Context context, DataSource<E> source, Renderer<E> renderer) {
        this(context, source, 1, renderer, false);
    }

    public DataSourceAdapter(Context context, DataSource<E> source, int flags, Renderer<E> renderer,
                             boolean stableViews) {
        super(context, source, flags, renderer, stableViews);
        this.source = source;
        listen(source);
    }

    public void setDataSource(DataSource<E> source) {
        setDataSource(source, false);
    }

    /**
     * Shows source instead of the current one, which is not closed here. With refilter the
     * current filter text is applied to the new source; otherwise the filter is dropped.
     */
    public void setDataSource(DataSource<E> source, boolean refilter) {
        unlisten(this.source);
        closeFiltered();
        this.source = source;
        listen(source);
        snapshot = null;
        items = source != null ? source : new ArrayList<E>();
        refreshDataSet();
        if (refilter && filterText != null && filterText.length() > 0) {
            getFilter(false).filter(filterText);
        } else {
            filterText = null;
            notifyDataSetChanged();
        }
    }

    public void swapCursor(DataSource<E> source) {
        setDataSource(source);
    }

    public void setCursor(DataSource<E> source) {
        setDataSource(source);
    }

    public void changeCursor(DataSource<E> source) {
        setDataSource(source);
    }

    public void swapData(DataSource<E> source, boolean refilter) {
        setDataSource(source, refilter);
    }

    public void updateCursor(DataSource<E> source, boolean refilter) {
        setDataSource(source, refilter);
    }

    /**
     * Empties the adapter; the current source is not closed.
     */
    public void reset() {
        setDataSource(null);
    }

    public void clearCursor() {
        reset();
    }

    public void clearData() {
        reset();
    }

    /**
     * Closes the source and any filtered view of it.
     */
    public void close() {
        unlisten(source);
        closeFiltered();
        if (source != null)
            source.close();
    }

    /**
     * Shows the current contents of the source again; a copy made by the ItemMatcher filter is
     * made afresh.
     */
    public void refresh() {
        if (snapshot != null) {
            snapshot = null;
            items = source != null ? source : new ArrayList<E>();
            refreshDataSet();
            super.getFilter().filter(filterText);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Holds refreshes caused by source changes until the matching endUpdate(). Meanwhile the list
     * keeps the rows it was last told of: a live source is shown through a copy, so rows the update
     * deletes or adds reach the list only at endUpdate().
     */
    public synchronized void beginUpdate() {
        if (updateDepth++ == 0 && ((source != null && items == source) || (filtered != null && items == filtered))) {
            items = new ArrayList<E>(items);
            refreshDataSet();
        }
    }

    /**
     * The last endUpdate() must run on the main thread.
     */
    public void endUpdate() {
        synchronized (this) {
            if (updateDepth > 0)
                updateDepth--;
            if (updateDepth > 0)
                return;
            changedDuringUpdate = false;
            if (snapshot == null && filtered != null && items != filtered) {
                items = filtered;
                refreshDataSet();
            } else if (snapshot == null && filtered == null && items != source) {
                items = source != null ? source : new ArrayList<E>();
                refreshDataSet();
            }
        }
        refresh();
    }

    public final int getSelectedCount() {
        return getCheckedCount();
    }

    @Override
    public Filter getFilter() {
        return getFilter(false);
    }

    /**
     * useMatcher forces the ItemMatcher filter even when the source can filter itself.
     */
    public Filter getFilter(boolean useMatcher) {
        if (useMatcher || !(source instanceof FilterableCollection))
            return super.getFilter();
        if (sourceFilter == null)
            sourceFilter = new SourceFilter();
        return sourceFilter;
    }

    public Filter getItemMatcher(boolean useMatcher) {
        return getFilter(useMatcher);
    }

    @Override
    public void onOpened() {
        synchronized (this) {
            if (updateDepth > 0) {
                changedDuringUpdate = true;
                return;
            }
        }
        refresh();
    }

    @Override
    public void onClosed() {
        notifyDataSetInvalidated();
    }

    private void listen(DataSource<E> source) {
        if (source instanceof ObservableCollection)
            ((ObservableCollection<E>) source).addListener(this);
    }

    private void unlisten(DataSource<E> source) {
        if (source instanceof ObservableCollection)
            ((ObservableCollection<E>) source).removeListener(this);
    }

    private void closeFiltered() {
        if (filtered != null) {
            filtered.removeListener(this);
            filtered.close();
            filtered = null;
        }
    }

    /**
     * Opens the source's own filtered view off the main thread and shows it; an empty text shows
     * the whole source again.
     */
    final class SourceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            filterText = constraint;
            DataSource<E> base = source;
            if (constraint != null && constraint.length() > 0 && base instanceof FilterableCollection) {
                ObservableCollection<E> view = ((FilterableCollection<E>) base).filter(constraint.toString());
                results.values = view;
                results.count = view.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            closeFiltered();
            filtered = (ObservableCollection<E>) results.values;
            if (filtered != null) {
                filtered.addListener(DataSourceAdapter.this);
                items = filtered;
            } else {
                items = source != null ? source : new ArrayList<E>();
            }
            refreshDataSet();
            notifyDataSetChanged();
        }
    }
}
