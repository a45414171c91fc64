/*
 * List view that, on its first setAdapter call, adds one blank header view and one blank footer
 * view before passing the adapter to RenderingListView. Both views are sized from LayoutSize and
 * are neither focusable nor selectable. The headerAdded and footerAdded flags keep later
 * setAdapter calls from adding more of them.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import tiny.lib.log.Logger;
import tiny.lib.misc.view.LayoutSize;
import tiny.lib.misc.widget.RenderingListView;

public class ExRCBListView extends RenderingListView {
    private Point sizeHint = new Point();
    private boolean ready = false;

    private boolean headerAdded = false;
    private boolean footerAdded = false;

    public ExRCBListView(final Context context) {
        super(context);
    }

    public ExRCBListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ExRCBListView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        Logger.debug("ExRCBListView", "setAdapter()");

        // The header is added before super.setAdapter because older Android releases require
        // header views to be added before the adapter is set.
        if (!headerAdded) {

            final View view = new View(getContext());

            // LayoutSize is read each time a spacer is created, so the size is whatever it holds
            // at the first setAdapter call.
            final int measuredWidth = LayoutSize.width;
            final int measuredHeight = LayoutSize.height;

            final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(measuredWidth, measuredHeight);

            view.setLayoutParams(layoutParams);

            view.setFocusable(false);
            view.setClickable(false);

            // With null data and isSelectable set to false, the spacer takes no part in item
            // clicks or selection.
            addHeaderView(view, null, false);
            headerAdded = true;
        }

        if (!footerAdded) {

            final View view = new View(getContext());

            final int measuredWidth = LayoutSize.width;
            final int measuredHeight = LayoutSize.height;

            final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(measuredWidth, measuredHeight);

            view.setLayoutParams(layoutParams);

            view.setFocusable(false);
            view.setClickable(false);

            // Same settings as the header, so the footer spacer is not selectable either.
            addFooterView(view, null, false);

            footerAdded = true;
        }

        super.setAdapter(adapter);
    }
}
