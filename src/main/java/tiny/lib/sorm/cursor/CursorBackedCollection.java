package tiny.lib.sorm.cursor;

import android.database.Cursor;
import android.util.SparseArray;

import java.util.AbstractList;
import java.util.ArrayList;

import tiny.lib.misc.collect.ListBase;
import tiny.lib.misc.collect.fluent.FluentFunctions.Consumer;

/**
 * A read-only list over the rows of the binding's cursor. Items are created on first access, at
 * the cursor position, and kept both by position and by id until invalidate(). The cursor is
 * opened by the constructor and released by close().
 */
public abstract class CursorBackedCollection<E> extends AbstractList<E> implements DataSource<E> {

    protected Cursor cursor;
    protected final Object lock = new Object();
    protected final CursorBinding<E> binding;
    private final ListBase<E> items = new ListBase<E>();
    private final SparseArray<E> byId = new SparseArray<E>();

    public CursorBackedCollection(CursorBinding<E> binding) {
        this.binding = binding;
        this.cursor = binding.newCursor();
    }

    /**
     * Drops the cached items, so they are read again from the cursor.
     */
    protected void invalidate() {
        synchronized (lock) {
            getItems().clear();
            byId.clear();
        }
    }

    protected E getCached(int id) {
        synchronized (lock) {
            return byId.get(id);
        }
    }

    /**
     * Items created so far, by position; null where none was created yet.
     */
    protected ListBase<E> getItems() {
        return items;
    }

    /**
     * True for a filtered view of another collection.
     */
    protected boolean isView() {
        return false;
    }

    /**
     * Creates the item of the row the cursor stands on.
     */
    protected Object getAt(int location) {
        return binding.newInstance(cursor);
    }

    @Override
    public E get(int location) {
        synchronized (lock) {
            ListBase<E> list = getItems();
            E item = location < list.size() ? list.get(location) : null;
            if (item == null && cursor != null && !cursor.isClosed() && cursor.moveToPosition(location)) {
                item = (E) getAt(location);
                while (list.size() <= location)
                    list.add(null);
                list.set(location, item);
                int idColumn = cursor.getColumnIndex(binding.getIdColumn());
                if (item != null && idColumn >= 0)
                    byId.put(cursor.getInt(idColumn), item);
            }
            return item;
        }
    }

    /**
     * Reads every row first, then hands them to the action, so rows the action deletes or changes
     * (the collection may reopen its cursor meanwhile) don't shift the walk.
     */
    @Override
    public void forEach(Consumer<E> action) {
        final ArrayList<E> rows = new ArrayList<E>();
        synchronized (lock) {
            for (int i = 0, size = size(); i < size; ++i)
                rows.add(get(i));
        }
        for (E row : rows)
            action.accept(row);
    }

    @Override
    public int size() {
        synchronized (lock) {
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (cursor != null)
                cursor.close();
        }
        invalidate();
    }

    @Override
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }
}
