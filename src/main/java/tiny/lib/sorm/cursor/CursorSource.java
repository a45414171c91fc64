package tiny.lib.sorm.cursor;

/**
 * A filterable binding whose items have stable ids.
 */
public interface CursorSource<E> extends FilterableSource<E>, IndexedSource<E> {
}
