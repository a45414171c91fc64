package tiny.lib.sorm.cursor;

/**
 * A data source that tells DataListeners when its cursor was replaced.
 */
public interface ObservableCollection<E> extends DataSource<E> {

    void addListener(DataListener listener);

    void removeListener(DataListener listener);

    void dispatch(Broadcast.Callback<DataListener> callback);
}
