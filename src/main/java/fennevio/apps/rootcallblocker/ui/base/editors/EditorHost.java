/*
 * Implemented by the editor activity and looked up by pages: gives them the shared subject and a
 * way to save all pages.
 */
package fennevio.apps.rootcallblocker.ui.base.editors;

public interface EditorHost<V> {
    V getSubject();

    void saveAll();
}
