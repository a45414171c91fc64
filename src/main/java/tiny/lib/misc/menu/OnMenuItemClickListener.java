package tiny.lib.misc.menu;

import android.view.MenuItem;

/**
 * Receives the clicks on the items of a sub-menu popup; the popup's anchor view implements it.
 */
public interface OnMenuItemClickListener {
    void onClick(MenuItem item);
}
