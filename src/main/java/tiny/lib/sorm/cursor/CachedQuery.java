package tiny.lib.sorm.cursor;

/**
 * A binding whose items have stable ids; the base of CachedCollection.
 */
public interface CachedQuery<E> extends CursorBinding<E>, IndexedSource<E> {
}
