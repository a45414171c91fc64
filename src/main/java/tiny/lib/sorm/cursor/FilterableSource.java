package tiny.lib.sorm.cursor;

import android.database.Cursor;

/**
 * A binding that can also open a cursor narrowed by a filter text.
 */
public interface FilterableSource<E> extends CursorBinding<E> {

    Cursor query(String filter);
}
