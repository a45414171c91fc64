package tiny.lib.misc.collections.list;

import java.util.AbstractList;

/**
 * Base of read-only lists that supply get(int) and size().
 */
public abstract class BaseList<T> extends AbstractList<T> {
}
