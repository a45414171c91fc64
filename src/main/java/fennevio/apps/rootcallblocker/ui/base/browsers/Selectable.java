/*
 * Page side of a browser, driven by the host to deliver, select all, clear, or refresh its
 * reported selection.
 */
package fennevio.apps.rootcallblocker.ui.base.browsers;

public interface Selectable<V> {
    public void deliverResult(Browser<V> browser);

    void onSelected();

    void toggleSelectAll();

    void clearSelection();
}
