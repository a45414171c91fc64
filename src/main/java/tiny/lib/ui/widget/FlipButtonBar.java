/*
 * A LinearLayout whose getChildAt counts children from the end on API 14 and above, and in normal
 * order on older versions.
 */
package tiny.lib.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FlipButtonBar extends LinearLayout {

    public FlipButtonBar(Context context) {
        super(context);
    }

    public FlipButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public FlipButtonBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getChildAt(int index) {
        // on API 14 and above children are reported in reverse order
        boolean allowReverseRtl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        if (allowReverseRtl) {
            // With three children, index 0 maps to 3 - 1 - 0 = 2 and index 2 maps to 0. An index
            // outside the range still maps outside it, so ViewGroup returns null as usual.
            return super.getChildAt(getChildCount() - 1 - index);
        }
        return super.getChildAt(index);
    }
}
