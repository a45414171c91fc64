/*
 * Filterable cursor view over a source that also maps objects to ids and back. Lookups by id try
 * the view's own cache before asking the source. Filtered sub-views send their id lookups to the
 * parent, so they share its cache and source while reading their own filtered cursor.
 */
package tiny.lib.sorm.cursor;

import android.database.Cursor;

import tiny.lib.misc.app.StableIdList;
import tiny.lib.misc.collect.ListBase;

public final class IndexedCursorView<E> extends CursorView<E> implements ObjectCollection<E> {
    
    private final CursorSource<E> source;
    
    public IndexedCursorView(CursorSource<E> source) {
        super(source);
        this.source = source;
    }
    
    @Override
    public ObservableCollection<E> filter(String selection) {
        return new FilteredIndexedView(source, selection);
    }
    
    @Override
    public E getItemById(int id) {
        // Returns the cached object when one exists; otherwise the source loads it by id.
        E result = getCached(id);
        if(result != null)
            return result;
        else
            return source.getById(id);
    }
    
    @Override
    public int getItemId(E object) {
        return source.getId(object);
    }
    
    final class FilteredIndexedView extends ObservingCursorCollection<E> implements
        StableIdList<E> {

        private final String selection;
        private final ListBase<E> cachedList;

        FilteredIndexedView(final CursorSource<E> source, final String selection) {
            super(new CursorBinding<E>() {
                @Override
                public String getIdColumn() {
                    return source.getIdColumn();
                }

                @Override
                public E newInstance(Cursor cursor) {
                    return source.newInstance(cursor);
                }

                @Override
                public Cursor newCursor() {
                    // Each filtered cursor comes from the source's query for this selection.
                    return source.query(selection);
                }
            });
            this.selection = selection;
            // super is called explicitly because the override below returns cachedList, which is
            // still unset here; a filtered view of a view reuses its parent's list.
            this.cachedList = IndexedCursorView.this.isView() ? IndexedCursorView.this.getItems()
                    : super.getItems();            
        }

        @Override
        public E getItemById(int id) {
            // Delegates so the parent's cache is tried before the source.
            return IndexedCursorView.this.getItemById(id);
        }
        
        @Override
        public int getItemId(E object) {
            return IndexedCursorView.this.getItemId(object);
        }
        
        @Override
        protected final ListBase<E> getItems() {
            return cachedList;
        }

        @Override
        protected final boolean isView() {
            return true;
        }

    }
}
