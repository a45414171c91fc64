/*
 * Editor page for preference screens, with the same host lookup and visit tracking as
 * EditorFragment. It is never required, so validateAndFinish only stops on it when it is added and
 * reports incomplete or invalid. getSubject reads the shared subject through the host. The host
 * comes from the constructor or is found on attach.
 */
package fennevio.apps.rootcallblocker.ui.base.editors;

import android.app.Activity;
import android.os.Bundle;

import tiny.lib.misc.app.ExFragment;

public class EditorPreferenceFragment<V> extends ExFragment implements EditorPage<V> {
    private String title = null;
    private boolean visited;
    protected EditorHost<V> subject;

    /* Constructors */
    public EditorPreferenceFragment(EditorHost<V> subject) {
        super();
        this.subject = subject;
    }

    /**
     * Passes the arguments to the base fragment and uses the description as the page title.
     */
    public EditorPreferenceFragment(EditorHost<V> subject, String desc, Bundle args) {
        super(args);
        this.title = desc;
        this.subject = subject;
    }

    public EditorPreferenceFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is resolved on attach only if no constructor set it and the activity implements
        // EditorHost.
        if (subject == null && activity instanceof EditorHost)
            //noinspection unchecked
            subject = (EditorHost<V>) activity;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final boolean isVisited() {
        return visited;
    }

    @Override
    public final void markVisited() {
        visited = true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void save() {
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public final boolean isRequired() {
        // Final: preference pages can never be marked required, so they never need a visit before
        // finishing.
        return false;
    }

    /* Helpers */
    public final V getSubject() {
        // Reads through the host, so this works only after a host was passed in or found on
        // attach.
        return subject.getSubject();
    }
}
