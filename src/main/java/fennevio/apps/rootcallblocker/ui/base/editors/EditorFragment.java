/*
 * Default editor page on a plain fragment. It accepts every state as complete, valid, unmodified
 * and not required, and tracks whether it has been visited. The host is taken from the constructor
 * or, when none was given, from the activity it is attached to.
 */
package fennevio.apps.rootcallblocker.ui.base.editors;

import android.app.Activity;

import tiny.lib.misc.app.ExFragment;

public class EditorFragment<V> extends ExFragment implements EditorPage<V> {
    private String title;
    private boolean visited;
    protected EditorHost<V> subject;

    /**
     * Pages built here get their title and host directly. The no-argument constructor leaves the
     * title null.
     */
    public EditorFragment(EditorHost<V> subject, String title) {
        this.title = title;
        this.subject = subject;
    }

    public EditorFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Falls back to the activity as host only when none was passed in and the activity
        // implements EditorHost.
        if (subject == null && activity instanceof EditorHost)
            //noinspection unchecked
            subject = (EditorHost<V>) activity;
    }

    @Override
    public final String getTitle() {
        return title;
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
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isVisited() {
        return visited;
    }

    @Override
    public void markVisited() {
        // Set once and never cleared; the flag is a plain field held only by this object.
        visited = true;
    }
}
