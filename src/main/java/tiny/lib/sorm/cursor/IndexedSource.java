package tiny.lib.sorm.cursor;

/**
 * Loads an item by its id, and tells the id of an item.
 */
public interface IndexedSource<E> {

    E getById(int id);

    int getId(E item);
}
