package tiny.lib.misc.collect.fluent;

import java.util.List;
import java.util.RandomAccess;

/**
 * A fluent view over a RandomAccess list; the fluent operations walk it by index.
 */
public class RandomAccessFluentList<E> extends LinkedFluentList<E> implements RandomAccess {

    public RandomAccessFluentList(List<E> list) {
        super(list);
    }
}
