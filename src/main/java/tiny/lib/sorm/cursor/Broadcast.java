/*
 * Holds Callback, which ObserverList.dispatch calls once per registered observer.
 */
package tiny.lib.sorm.cursor;

/**
 * Callback shapes for ObserverList.dispatch.
 */
public final class Broadcast {

    private Broadcast() {
    }

    public interface Callback<T> {
        void invoke(T observer);
    }
}
