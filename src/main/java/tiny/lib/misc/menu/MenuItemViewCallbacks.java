package tiny.lib.misc.menu;

import android.view.MenuItem;

/**
 * Receives clicks on the items of an action bar menu.
 */
public interface MenuItemViewCallbacks {
    void onClick(MenuItem item);
}
