package tiny.lib.sorm.cursor;

/**
 * A data source that can open a narrowed view of itself for a filter text. The view is a new
 * source, which the caller closes.
 */
public interface FilterableCollection<E> extends DataSource<E> {

    ObservableCollection<E> filter(String filter);
}
