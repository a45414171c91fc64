/*
 * Makes ClickableSpans in the text respond to taps without a movement method. On each down or up
 * touch it maps the touch point to a character offset and looks for a ClickableSpan there. The
 * normal TextView handling runs first, but for spanned text its result is replaced by whether a
 * span lies under the finger. The view therefore claims the gesture only over a link, and the
 * first span found there is clicked on the matching up event.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A {@link TextView} that handles touches on its {@link ClickableSpan}s itself and fires the first span
 * found under the touch position when the finger is lifted.
 */
public class ClickableTextView extends TextView {
    public ClickableTextView(Context context) {
        super(context);
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableTextView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The normal TextView handling runs first, so its side effects still happen even when the
        // return value is overridden below.
        boolean retVal = super.onTouchEvent(event);

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();

            CharSequence text = getText();
            if (text instanceof Spanned) {
                int cIndex = -1;
                // From API 14 the framework maps the point to an offset; older releases fall back
                // to the manual layout lookup in the else branch.
                if (Build.VERSION.SDK_INT >= 14)
                    cIndex = getOffsetForPosition(x, y);
                else {
                    if (getLayout() == null)
                        cIndex = -1;
                    else {
                        //  Fix touch offset by margins
                        y = Math.max(0, y - getTotalPaddingTop());
                        // The point is clamped into the content box, then shifted by the scroll.
                        // For example, with top padding 10 a touch at y=5 becomes 0, and with
                        // scrollY 200 that becomes layout line position 200.
                        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y) + getScrollY();
                        int line = getLayout().getLineForVertical((int) y);

                        //  Fix touch offset by margins
                        x = Math.max(0, x - getTotalPaddingLeft());
                        x = Math.min(getWidth() - getTotalPaddingRight() - 1, x) + getScrollX();
                        cIndex = getLayout().getOffsetForHorizontal(line, x);
                    }
                }

                boolean linkClicked = false;
                // An empty range at the offset returns the spans that include or touch that
                // character position.
                ClickableSpan[] link = ((Spanned) text).getSpans(cIndex, cIndex, ClickableSpan.class);
                if (link != null && link.length > 0)
                    linkClicked = true;

                // Only the up event clicks, so a down over a link just claims the gesture.
                if (action == MotionEvent.ACTION_UP && linkClicked)
                    link[0].onClick(this);

                // Returning false on a down outside any link means this view does not receive the
                // rest of that gesture.
                retVal = linkClicked;
            }
        }

        return retVal;
    }
}
