/*
 * Lays out exactly two children, either side by side or stacked, depending on their natural
 * widths. If either child is narrower than half the inner width, they share the row, and the wider
 * one gets whatever width the other leaves. Otherwise both take the full width, with the first
 * child at the bottom edge and the second at the top. Every change between the two modes moves the
 * first child to the end, which swaps the two children's indices.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WidthRelativeLayout extends LinearLayout {

    /**
     * The last mode chosen in onMeasure. It starts false, so choosing stacked on the first pass
     * already swaps the children.
     */
    private boolean vertical = false;

    public WidthRelativeLayout(Context context) {
        super(context);
    }

    public WidthRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WidthRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (getOrientation() == VERTICAL) {

            View firstView = getChildAt(0);
            View secondView = getChildAt(1);

            int dl = getPaddingLeft();
            // Coordinates are relative to this layout, so the right and bottom limits are its own
            // size minus padding.
            int dr = r - l - getPaddingRight();
            int db = b - t - getPaddingBottom();
            int dt = getPaddingTop();

            // Each child keeps its measured height. If the layout is taller than both children
            // together, the gap is left between them.
            firstView.layout(dl, db - firstView.getMeasuredHeight(), dr, db);
            secondView.layout(dl, dt, dr, dt + secondView.getMeasuredHeight());

        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (getChildCount() != 2)
            throw new IllegalStateException("WidthRelativeLayout can handle only exact two children!");

        View firstView = getChildAt(0);
        View secondView = getChildAt(1);

        // Each child is measured at most at the inner width, with unbounded height, to find its
        // natural width.
        int childToMeasureWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        firstView.measure(MeasureSpec.makeMeasureSpec(childToMeasureWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        secondView.measure(MeasureSpec.makeMeasureSpec(childToMeasureWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int widthFirst = firstView.getMeasuredWidth();
        int widthSecond = secondView.getMeasuredWidth();
        int half = childToMeasureWidth / 2;

        // For example, with an inner width of 400 the half is 200. Widths 150 and 300 share the
        // row, and the second becomes 400 - 150 = 250. Widths 250 and 260 are stacked.
        if (widthFirst < half || widthSecond < half) {
            // Place children side by side, the wider one takes the remaining width

            if (widthFirst > widthSecond) {
                // Equal widths take the else branch, so the second child gets the rest.
                widthFirst = childToMeasureWidth - widthSecond;
            } else {
                widthSecond = childToMeasureWidth - widthFirst;
            }

            setOrientation(HORIZONTAL);
            ViewGroup.LayoutParams layout = firstView.getLayoutParams();
            layout.width = widthFirst;
            firstView.setLayoutParams(layout);

            layout = secondView.getLayoutParams();
            layout.width = widthSecond;
            secondView.setLayoutParams(layout);

            setVertical(false);

        } else {
            // Place child one on top of other

            setOrientation(VERTICAL);
            ViewGroup.LayoutParams layout = firstView.getLayoutParams();
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            firstView.setLayoutParams(layout);

            layout = secondView.getLayoutParams();
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            secondView.setLayoutParams(layout);

            setVertical(true);

            int height = firstView.getMeasuredHeight() + secondView.getMeasuredHeight() + getPaddingBottom() + getPaddingTop();
            setMeasuredDimension(getMeasuredWidth(), height);
        }

        // The children are measured again here with the width and orientation just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setVertical(boolean is) {
        if (is != vertical) {

            vertical = is;

            // The pair is swapped only when the mode changes, and it happens during measurement.
            View view = getChildAt(0);
            removeViewAt(0);
            addView(view);
        }
    }
}
