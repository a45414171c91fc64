package fennevio.apps.rootcallblocker.ui;

import android.view.ViewGroup;

import tiny.lib.ui.widget.ExActionBar;

/**
 * Customizes the action bar.
 */
public interface ActionBarHost {

        /**
         * Initialize the action bar.
         *
         * @param ab The action bar
         */
        void initActionBar(ExActionBar ab, ViewGroup footerContainer);

        /**
         * Restore action bar to defaults.
         */
        void restoreActionBarDefault();

}
