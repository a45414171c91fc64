package tiny.lib.misc.app;

import java.util.List;

/**
 * A list whose items carry ids that stay the same while the list changes.
 */
public interface StableIdList<E> extends List<E> {
    int getItemId(E item);

    E getItemById(int id);
}
