/*
 * Keeps the integer ids of checked items in an insertion-ordered set, and uses the current
 * StableIdList to turn items into ids and back. add, remove and contains map the item to its id
 * through the list. setItems swaps the list without touching the ids, so a check persists when the
 * reloaded list gives the item the same id.
 */
package tiny.lib.misc.app;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Remembers checked items by their stable ids, so a check survives the list being reloaded.
 * Iterating looks each id up in the current list.
 */
public final class StableItemStore<T> extends AbstractCollection<T> implements ItemStore<T> {
    private final Set<Integer> ids = new LinkedHashSet<Integer>();
    private StableIdList<T> items;

    public StableItemStore(StableIdList<T> items) {
        this.items = items;
    }

    @Override
    public boolean add(T item) {
        return ids.add(items.getItemId(item));
    }

    @Override
    public boolean remove(Object item) {
        return ids.remove(items.getItemId((T) item));
    }

    @Override
    public boolean contains(Object item) {
        return ids.contains(items.getItemId((T) item));
    }

    @Override
    public void clear() {
        ids.clear();
    }

    @Override
    public int size() {
        return ids.size();
    }

    @Override
    public Iterator<T> iterator() {
        // Walks the id set and resolves each id with getItemById only when next is called, so it
        // reads whichever list is current at that moment; remove drops the id from the set.
        final Iterator<Integer> it = ids.iterator();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return items.getItemById(it.next());
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    @Override
    public void setAllChecked(boolean checked) {
        ids.clear();
        if (checked) {
            for (T item : items) {
                ids.add(items.getItemId(item));
            }
        }
    }

    @Override
    public boolean isAllChecked() {
        // An empty list gives false, the same rule as PlainItemStore.
        if (items.isEmpty()) {
            return false;
        }
        for (T item : items) {
            if (!contains(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setItems(List<T> items) {
        // Callers must pass a StableIdList; any other List throws ClassCastException here.
        this.items = (StableIdList<T>) items;
    }
}
