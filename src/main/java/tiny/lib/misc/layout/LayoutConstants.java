package tiny.lib.misc.layout;

import android.view.ViewGroup;

/**
 * Default size of floating windows: as large as their content.
 */
public final class LayoutConstants {
    public static final int DEFAULT_SIZE = ViewGroup.LayoutParams.WRAP_CONTENT;

    private LayoutConstants() {
    }
}
