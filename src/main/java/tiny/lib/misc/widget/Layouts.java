package tiny.lib.misc.widget;

import android.view.ViewGroup;

/**
 * Size of views that fill their parent.
 */
public final class Layouts {
    public static final int FULL_SIZE = ViewGroup.LayoutParams.MATCH_PARENT;

    private Layouts() {
    }
}
