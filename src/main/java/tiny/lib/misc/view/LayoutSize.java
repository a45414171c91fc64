package tiny.lib.misc.view;

import android.view.ViewGroup;

/**
 * Size of the empty spacer rows put above and below lists: full width, no height of their own,
 * so they only add the list's divider at both ends.
 */
public final class LayoutSize {
    public static int width = ViewGroup.LayoutParams.MATCH_PARENT;
    public static int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    private LayoutSize() {
    }
}
