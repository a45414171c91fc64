package tiny.lib.misc.utils;

import android.util.TypedValue;

import tiny.lib.misc.context.AppContext;

public final class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * Density-independent pixels to whole pixels for the current display.
     */
    public static int toPixels(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                AppContext.context.getResources().getDisplayMetrics()));
    }
}
