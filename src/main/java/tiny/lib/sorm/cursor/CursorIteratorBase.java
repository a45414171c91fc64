package tiny.lib.sorm.cursor;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the rows of a cursor, turning each into an item with read(). A null cursor has no
 * rows. The holder must call close().
 */
public abstract class CursorIteratorBase<E> implements Iterator<E> {

    private final Cursor cursor;

    public CursorIteratorBase(Cursor cursor) {
        this.cursor = cursor;
    }

    protected abstract E read(Cursor cursor);

    public void close() {
        if (cursor != null)
            cursor.close();
    }

    @Override
    public boolean hasNext() {
        return cursor != null && !cursor.isClosed() && cursor.getPosition() < cursor.getCount() - 1;
    }

    @Override
    public E next() {
        if (!hasNext())
            throw new NoSuchElementException();
        cursor.moveToNext();
        return read(cursor);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
