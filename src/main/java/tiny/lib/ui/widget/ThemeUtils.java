package tiny.lib.ui.widget;

import android.content.Context;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points to, or defaultResId when it is not set.
     */
    public static int resolveAttribute(Context context, int attr, int defaultResId) {
        return StyleLayouts.resolveThemeAttribute(context, attr, defaultResId);
    }
}
