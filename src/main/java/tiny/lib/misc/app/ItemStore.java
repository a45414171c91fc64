package tiny.lib.misc.app;

import java.util.Collection;
import java.util.List;

/**
 * The checked items of a FilterableListAdapter.
 */
public interface ItemStore<T> extends Collection<T> {
    /**
     * Checks every item of the current list, or clears the store.
     */
    void setAllChecked(boolean checked);

    /**
     * True when the current list is not empty and all its items are checked.
     */
    boolean isAllChecked();

    /**
     * Switches to a new item list; the checked items are kept.
     */
    void setItems(List<T> items);
}
