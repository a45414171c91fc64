/*
 * Live cursor collection over a filterable source that can hand out filtered sub-views. Each
 * filter call builds a new view whose cursor comes from the source's query for that selection,
 * while the id column and row objects still come from the same source. A filtered view whose
 * parent is itself a view shares the parent's item list.
 */
package tiny.lib.sorm.cursor;

import android.database.Cursor;

import tiny.lib.misc.collect.ListBase;

public class CursorView<E> extends ObservingCursorCollection<E> implements
        FilterableCollection<E> {

    private final FilterableSource<E> source;

    public CursorView(FilterableSource<E> source) {
        super(source);
        this.source = source;
    }

    @Override
    public ObservableCollection<E> filter(String selection) {
        return new FilteredView(source, selection);
    }

    final class FilteredView extends ObservingCursorCollection<E> {

        private final String selection;
        private final ListBase<E> cachedList;

        FilteredView(final FilterableSource<E> source, final String selection) {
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
                    return source.query(selection);
                }
            });
            this.selection = selection;
            // super is called explicitly because the override below returns cachedList, which is
            // still unset here; a filtered view of a view reuses its parent's list.
            this.cachedList = CursorView.this.isView() ? CursorView.this.getItems() : super.getItems();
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
