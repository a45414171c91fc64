package tiny.lib.sorm.cursor;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * Opens the cursor of a collection and turns its current row into an item. getIdColumn names
 * the column holding each row's id.
 */
public interface CursorBinding<E> {

    Cursor newCursor();

    E newInstance(Cursor cursor);

    default String getIdColumn() {
        return BaseColumns._ID;
    }
}
