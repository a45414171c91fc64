/*
 * Callbacks told, after each cursor swap, whether the collection's data is open.
 */
package tiny.lib.sorm.cursor;

public interface DataListener {
    void onOpened();
    void onClosed();
}
