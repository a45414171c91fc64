package tiny.lib.sorm.cursor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe list of observers. An observer is held once however often it registers, and
 * dispatch works on a snapshot, so observers may unregister while being called.
 */
public final class ObserverList<T> {

    private final CopyOnWriteArrayList<T> observers = new CopyOnWriteArrayList<T>();

    public void register(T observer) {
        observers.addIfAbsent(observer);
    }

    public void unregister(T observer) {
        observers.remove(observer);
    }

    public void dispatch(Broadcast.Callback<T> callback) {
        for (T observer : observers)
            callback.invoke(observer);
    }
}
