/*
 * Contract each editor page meets, used by the host to show titles, gate finishing on completeness
 * and validity, save, detect changes and track visits.
 */
package fennevio.apps.rootcallblocker.ui.base.editors;

public interface EditorPage<V> {
    String getTitle();

    boolean isComplete();

    boolean isValid();

    void save();

    boolean isModified();

    boolean isRequired();

    public boolean isVisited();

    public void markVisited();
}
