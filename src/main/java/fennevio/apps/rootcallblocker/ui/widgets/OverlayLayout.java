/*
 * Frame layout that gives all children the same box when it has at least two children: each one is
 * placed at the top-left corner with the measured size of the child at the overlay index. With
 * fewer children it falls back to normal frame layout.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class OverlayLayout extends FrameLayout {

    private int overlayIndex = 1; // Default, second child gives the bounds

    public OverlayLayout(Context context) {
        super(context);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Is there overlay view to know bounds ?!
        if (overlayIndex < getChildCount()) {
            final View overlay = getChildAt(overlayIndex);
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Each child's own measured size is ignored here. For example, an overlay child
                // measured at 200x80 puts every child, the overlay included, at 0,0 to 200,80.
                getChildAt(i).layout(0, 0, overlay.getMeasuredWidth(), overlay.getMeasuredHeight());
            }
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }

    }

}
