/*
 * Shows a popup of menu rows built from items. createPopupWindow only returns a new window;
 * isShowing and dismiss act on whatever window is stored in popupWindow. Each row's click closes
 * the popup before passing its item on. The main-thread handler lets a message close the popup
 * later.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.List;

import tiny.lib.misc.menu.ActionMenuItem;
import tiny.lib.misc.menu.OnMenuItemClickListener;

/**
 * Popup listing the visible items of a sub-menu under its anchor view. A click closes the popup
 * and goes to the anchor, when the anchor is an OnMenuItemClickListener. Message 4096 on the
 * handler closes the popup.
 */
public final class SubMenuPopup {
    /**
     * Read only while building; null gives an empty popup, and later changes do not alter a popup
     * already built.
     */
    public List<ActionMenuItem> items;
    public PopupWindow popupWindow;
    /**
     * Read when a row is clicked, not when the popup is built.
     */
    public View anchor;
    /**
     * Bound to the main looper, so message 4096 is handled on the UI thread whichever thread sends
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4096) {
                dismiss();
            }
        }
    };

    private final Context context;

    public SubMenuPopup(Context context) {
        this.context = context;
    }

    /**
     * A new focusable popup holding one row per visible item, in the theme's background colour.
     */
    public PopupWindow createPopupWindow() {
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        // The attribute order fixes the indices 0 to 3 read below.
        final TypedArray a = context.obtainStyledAttributes(new int[]{
                android.R.attr.colorBackground,
                android.R.attr.selectableItemBackground,
                android.R.attr.listChoiceIndicatorSingle,
                android.R.attr.listChoiceIndicatorMultiple});
        // Fallbacks are a black background and resource id 0 for the row background and the check
        // marks.
        final int background = a.getColor(0, Color.BLACK);
        final int rowBackground = a.getResourceId(1, 0);
        final int singleIndicator = a.getResourceId(2, 0);
        final int multipleIndicator = a.getResourceId(3, 0);
        a.recycle();

        // 12 dp in pixels: at density 2.0 this is 24, giving rows 48 px side padding and 24 px top
        // and bottom.
        final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        if (items != null) {
            for (final ActionMenuItem item : items) {
                if (!item.isVisible()) {
                    continue;
                }
                final CheckedTextView row = new CheckedTextView(context);
                row.setText(item.getTitle());
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                row.setCompoundDrawablePadding(padding);
                row.setPadding(padding * 2, padding, padding * 2, padding);
                row.setBackgroundResource(rowBackground);
                row.setEnabled(item.isEnabled());
                if (item.isCheckable()) {
                    // A group id above 0 gets the single-choice indicator; any other group id gets
                    // the multiple-choice one.
                    row.setCheckMarkDrawable(item.getGroupId() > 0 ? singleIndicator : multipleIndicator);
                    row.setChecked(item.isChecked());
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes first, then forwards the item this row was built for.
                        dismiss();
                        if (anchor instanceof OnMenuItemClickListener) {
                            ((OnMenuItemClickListener) anchor).onClick(item);
                        }
                    }
                });
                content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        // The last argument makes the popup focusable.
        final PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup close it.
        window.setBackgroundDrawable(new ColorDrawable(background));
        window.setOutsideTouchable(true);
        return window;
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        // Pending close messages are removed even when nothing is showing.
        handler.removeMessages(4096);
        if (isShowing()) {
            popupWindow.dismiss();
        }
    }
}
