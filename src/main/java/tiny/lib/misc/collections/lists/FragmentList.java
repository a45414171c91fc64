package tiny.lib.misc.collections.lists;

import java.util.ArrayList;

/**
 * The pages of a pager, in order.
 */
public class FragmentList<T> extends ArrayList<T> {

    /**
     * The last element, or null when the list is empty.
     */
    public T last() {
        return isEmpty() ? null : get(size() - 1);
    }
}
