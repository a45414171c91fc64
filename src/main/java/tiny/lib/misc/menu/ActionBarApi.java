/*
 * Controls an action bar: its title, subtitle, icon, icon text and back button, their visibility,
 * its action menu, and the listeners for action, icon and back clicks. The title and icon text
 * each have a resource-id overload.
 */
package tiny.lib.misc.menu;

import android.view.View;

/**
 * The action bar's public API.
 */
public interface ActionBarApi {
    void setIconClickable(boolean clickable);

    void setIconText(String text);

    void setIconText(int resId);

    ActionMenu getMenu();

    void setMenu(int resId);

    void setOnActionClickListener(MenuItemViewCallbacks listener);

    void setOnIconClickListener(View.OnClickListener listener);

    void setOnBackClickListener(View.OnClickListener listener);

    void setSubTitle(CharSequence subTitle);

    String getTitle();

    void setTitle(int resId);

    void setTitle(CharSequence title);

    void setIcon(int resId);

    void setBackButtonVisible(boolean visible);

    void setIconVisible(boolean visible);

    void setTitleVisible(boolean visible);
}
