/*
 * Collection over a cursor whose items are looked up by id, first in its own cache and then
 * through the binding, which must implement IndexedSource or the casts fail.
 */
package tiny.lib.sorm.cursor;

public final class CachedCollection<E> extends CursorBackedCollection<E> implements 
    ObjectList<E> {

    public CachedCollection(CachedQuery<E> query) {
        super(query);
    }
    
    @Override
    public E getItemById(int id) {
        E result = getCached(id);
        if(result != null)
            return result;
        else
            return (E) ((IndexedSource) binding).getById(id);
    }
    
    @Override
    public int getItemId(E object) {
        return ((IndexedSource<E>) binding).getId(object);
    }

}
