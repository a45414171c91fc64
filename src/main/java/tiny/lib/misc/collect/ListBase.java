/*
 * Stores elements in an Object array that starts at 10 slots and doubles when full, giving
 * AbstractList get, set, add at an index and remove at an index. add and remove bump modCount, so
 * AbstractList's iterators fail fast when the list changes under them; set is not structural and
 * leaves modCount alone.
 */
package tiny.lib.misc.collect;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

/**
 * An array-backed list whose mutators can be overridden one by one (see
 * FluentCollections.SynchronizedList). removeAt is remove(int) without the result.
 */
public class ListBase<E> extends AbstractList<E> implements RandomAccess {

    private Object[] items = new Object[10];
    private int size;

    @SuppressWarnings("unchecked")
    @Override
    public E get(int location) {
        checkIndex(location, size);
        return (E) items[location];
    }

    @Override
    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E set(int location, E object) {
        checkIndex(location, size);
        E old = (E) items[location];
        items[location] = object;
        return old;
    }

    @Override
    public void add(int location, E object) {
        // location == size is allowed and appends; AbstractList's add(E) calls this with size().
        checkIndex(location, size + 1);
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        System.arraycopy(items, location, items, location + 1, size - location);
        items[location] = object;
        size++;
        modCount++;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E remove(int location) {
        checkIndex(location, size);
        E old = (E) items[location];
        System.arraycopy(items, location + 1, items, location, size - location - 1);
        // Nulls the freed last slot, so the array no longer holds the removed reference.
        items[--size] = null;
        modCount++;
        return old;
    }

    public void removeAt(int location) {
        remove(location);
    }

    @Override
    public void clear() {
        // Nulls only the used slots, for the same reason as remove; the capacity is kept.
        Arrays.fill(items, 0, size, null);
        size = 0;
        modCount++;
    }

    private static void checkIndex(int location, int limit) {
        if (location < 0 || location >= limit) {
            throw new IndexOutOfBoundsException("Index: " + location + ", limit: " + limit);
        }
    }
}
