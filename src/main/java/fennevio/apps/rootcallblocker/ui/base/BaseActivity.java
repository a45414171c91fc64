/*
 * Base activity that applies the configured theme and fullscreen flags, then runs the access check
 * with the content view as the container for any prompt. Start, stop and destroy are passed on to
 * ActivityActions. The hardware menu key clicks the action bar's menu item view.
 */
package fennevio.apps.rootcallblocker.ui.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.misc.app.LibActivity;
import tiny.lib.misc.menu.ActionMenuItem;
import tiny.lib.ui.widget.MenuItemView;

public abstract class BaseActivity extends LibActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that anything inflated there already uses it.
        setTheme(AppConfig.getThemeResId());
        super.onCreate(savedInstanceState);

        ActivityActions.applyWindowFlags(this);

        if (savedInstanceState == null) {
            // Intent extras stand in for missing saved state, so a "password" extra from the
            // launcher reaches the access check.
            savedInstanceState = getIntent().getExtras();
        }

        // Prompts are added inside contentView; if contentView is null, the cast passes null and
        // the prompt goes onto the window instead.
        ActivityActions.checkAccess(this, savedInstanceState, (ViewGroup) contentView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityActions.processOnStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityActions.processOnStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityActions.processOnDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (actionBar != null) {
                Menu menu = actionBar.getMenu();
                if (menu != null) {
                    MenuItem item = menu.findItem(R.id.menu_menu);
                    if (item != null && item instanceof ActionMenuItem) {
                        View menuItem = ((ActionMenuItem) item).actionView;
                        if (menuItem != null && menuItem instanceof MenuItemView) {
                            ((MenuItemView) menuItem).callOnClick();
                        }
                    }
                }
            }
            // The menu key is always consumed, even when no menu item view was found, so the
            // superclass never sees it.
            return true;
        } 
        return super.onKeyDown(keyCode, event);
    }

}
