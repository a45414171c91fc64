package tiny.lib.misc.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * Creates and binds the row views of a FilterableListAdapter.
 */
public interface Renderer<T> {
    /**
     * flags are the adapter's view flags (bit 2 set for drop-down rows).
     */
    View createView(AdapterHost<T> host, T item, ViewGroup parent, int flags);

    /**
     * itemFlags: bit 1 checked, bit 2 pinned, bit 4 highlighted. viewFlags as in createView.
     */
    void bindView(AdapterHost<T> host, T item, int position, View view, int itemFlags, int viewFlags);

    int getItemViewType(T item);

    int getViewTypeCount();
}
