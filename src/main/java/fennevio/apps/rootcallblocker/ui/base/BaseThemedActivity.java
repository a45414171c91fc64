/*
 * Themed base activity whose theme comes from an overridable getThemeResId and whose access check
 * can be skipped through shouldSetupContent. The check adds its prompt to the window rather than a
 * container, and runs again on each new intent. Lifecycle calls go to ActivityActions like the
 * other bases.
 */
package fennevio.apps.rootcallblocker.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.rootcallblocker.R;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import tiny.lib.misc.app.LibThemedActivity;
import tiny.lib.misc.menu.ActionMenuItem;
import tiny.lib.ui.widget.MenuItemView;

public abstract class BaseThemedActivity extends LibThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subclasses can return another theme here; it is applied before super.onCreate.
        setTheme(getThemeResId());
        super.onCreate(savedInstanceState);

        ActivityActions.applyWindowFlags(this);

        if (shouldSetupContent()) {
            if (savedInstanceState == null) {
                savedInstanceState = getIntent().getExtras();
            }

            // A null container makes the prompt cover the window's content.
            ActivityActions.checkAccess(this, savedInstanceState, null);
        }

    }

    public int getThemeResId() {
        return AppConfig.getThemeResId();
    }

    /**
     * Returning false skips the access check in onCreate; onNewIntent still runs it.
     */
    protected boolean shouldSetupContent() {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each intent delivered to the running activity runs the access check again, reading
        // extras from getIntent() and placing any prompt in contentView.
        ActivityActions.checkAccess(this, getIntent().getExtras(), (ViewGroup) contentView);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActivityActions.processOnStart();
    }

    @Override
    public void onStop() {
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
                            return true;
                        }
                    }
                }
            }
            // Unlike the other bases, the key is reported as unhandled when no menu view was
            // clicked.
            return false;
        } 
        return super.onKeyDown(keyCode, event);
    }

}
