/*
 * Keeps ints in a growable array that starts at 10 slots and doubles when full. add shifts the
 * tail right, removeAt shifts it left, and every indexed call is checked against size, not
 * capacity.
 */
package tiny.lib.misc.collect;

import java.util.Arrays;

/**
 * An array-backed list of ints whose mutators can be overridden one by one (see
 * FluentCollections.SynchronizedIntList).
 */
public class IntListBase {

    private int[] items = new int[10];
    private int size;

    public int get(int location) {
        checkIndex(location, size);
        return items[location];
    }

    public int size() {
        return size;
    }

    public int set(int location, int value) {
        checkIndex(location, size);
        int old = items[location];
        items[location] = value;
        return old;
    }

    public void add(int location, int value) {
        // A limit of size + 1 lets location equal size, which appends; the arraycopy then moves
        // nothing.
        checkIndex(location, size + 1);
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        System.arraycopy(items, location, items, location + 1, size - location);
        items[location] = value;
        size++;
    }

    public int removeAt(int location) {
        checkIndex(location, size);
        int old = items[location];
        System.arraycopy(items, location + 1, items, location, size - location - 1);
        size--;
        return old;
    }

    public void clear() {
        // Only resets size; the old values stay in the array, but get and set cannot reach them
        // past the bounds check.
        size = 0;
    }

    private static void checkIndex(int location, int limit) {
        if (location < 0 || location >= limit) {
            throw new IndexOutOfBoundsException("Index: " + location + ", limit: " + limit);
        }
    }
}
