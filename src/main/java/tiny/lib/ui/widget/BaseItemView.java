package tiny.lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

/**
 * The view of an action bar menu item. Its checked state follows the item (clicks do not toggle
 * it), and it shows as checked only when the item is checkable.
 */
public abstract class BaseItemView extends CompoundButton {
    private final boolean checkable;

    /**
     * styleAttr is the theme attribute holding the view's style.
     */
    public BaseItemView(Context context, int styleAttr, boolean checkable) {
        super(context, null, styleAttr);
        this.checkable = checkable;
    }

    @Override
    public void toggle() {
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checkable && checked);
    }

    public abstract void setTitle(String title);

    public abstract void setIcon(Drawable icon);

    public abstract void setVisible(boolean visible);

    /**
     * Closes the view's sub-menu popup, if one is showing.
     */
    public abstract void dismissPopup();
}
