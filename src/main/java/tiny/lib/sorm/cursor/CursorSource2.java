/*
 * Data source type that declares no members beyond DataSource's.
 */
package tiny.lib.sorm.cursor;

public interface CursorSource2<E> extends DataSource<E> {
    
}
