/*
 * Gives a view a long-press tooltip, shown as a short Toast next to it, and replaces any
 * long-click listener the view had. With an empty or null tooltip the long press is not consumed.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public final class TooltipHelper {

    public static void attachTooltip(View view, final CharSequence tooltip) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;
                if (!TextUtils.isEmpty(tooltip)) {
                    result = true;
                    int[] screenPos = new int[2];
                    Rect displayFrame = new Rect();
                    v.getLocationOnScreen(screenPos);
                    v.getWindowVisibleDisplayFrame(displayFrame);
                    Context context = v.getContext();
                    int width = v.getWidth();
                    int height = v.getHeight();
                    // midy is the view's horizontal centre on screen. The offset midy -
                    // screenWidth / 2 moves the centred toast onto it: width 1080 and midy 900
                    // give +360.
                    int midy = screenPos[0] + width / 2;
                    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
                    Toast cheatSheet = Toast.makeText(context, tooltip, Toast.LENGTH_SHORT);
                    // screenHeight is 48 dp in pixels. A view whose top is within that distance of
                    // the screen top gets the toast below it; otherwise the toast's bottom sits at
                    // the view's top.
                    boolean showBelow = screenPos[1] < screenHeight;
                    if (showBelow) {
                        int yOffset = screenPos[1] - displayFrame.top + height;
                        cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midy - screenWidth / 2, yOffset);
                    } else {
                        cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, midy - screenWidth / 2, displayFrame.bottom - screenPos[1]);
                    }
                    cheatSheet.show();
                }
                return result;
            }
        });
    }
}
