package tiny.lib.sorm.cursor;

/**
 * Opens data sources over bindings. Each call opens a new cursor; the caller closes the result.
 */
public final class DataSourceFactory {

    private DataSourceFactory() {
    }

    /**
     * A live source that filters itself through source.query and resolves items by id.
     */
    public static <E> DataSource<E> create(CursorSource<E> source) {
        return new IndexedCursorView<E>(source);
    }

    /**
     * A source whose items are resolved by id through the query.
     */
    public static <E> ObjectList<E> create(CachedQuery<E> query) {
        return new CachedCollection<E>(query);
    }

    /**
     * A live source that reopens the binding's cursor whenever the data changes.
     */
    public static <E> ObservableCollection<E> create(CursorBinding<E> binding) {
        return new ObservingCursorCollection<E>(binding);
    }
}
