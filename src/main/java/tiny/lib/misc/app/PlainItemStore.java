/*
 * Keeps checked items in an insertion-ordered set, apart from the current item list, which only
 * setAllChecked and isAllChecked read. The collection methods act on the set alone, so a checked
 * item missing from the list still counts in size and iteration.
 */
package tiny.lib.misc.app;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Remembers checked items themselves (by equals), for lists without stable ids.
 */
public final class PlainItemStore<T> extends AbstractCollection<T> implements ItemStore<T> {
    private final Set<T> checked = new LinkedHashSet<T>();
    private List<T> items;

    public PlainItemStore(List<T> items) {
        this.items = items;
    }

    @Override
    public boolean add(T item) {
        return checked.add(item);
    }

    @Override
    public boolean remove(Object item) {
        return checked.remove(item);
    }

    @Override
    public boolean contains(Object item) {
        return checked.contains(item);
    }

    @Override
    public void clear() {
        checked.clear();
    }

    @Override
    public int size() {
        return checked.size();
    }

    @Override
    public Iterator<T> iterator() {
        return checked.iterator();
    }

    @Override
    public void setAllChecked(boolean check) {
        // Cleared first so that setAllChecked(true) leaves exactly the list's items, e.g. checked
        // {a, z} with list [a, b] becomes {a, b}.
        checked.clear();
        if (check) {
            checked.addAll(items);
        }
    }

    @Override
    public boolean isAllChecked() {
        // An empty list gives false, though containsAll of nothing would be true.
        return !items.isEmpty() && checked.containsAll(items);
    }

    @Override
    public void setItems(List<T> items) {
        this.items = items;
    }
}
