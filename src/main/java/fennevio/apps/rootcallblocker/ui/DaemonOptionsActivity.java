/*
 * Hosts the daemon options fragment under an action bar with a title, logo and back button.
 * Tapping the icon or the back button finishes the activity.
 */
package fennevio.apps.rootcallblocker.ui;

import android.os.Bundle;
import android.view.View;

import fennevio.apps.rootcallblocker.AppResources.DrawableRes;
import fennevio.apps.rootcallblocker.AppResources.IdRes;
import fennevio.apps.rootcallblocker.AppResources.StringIds;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.fragments.DaemonOptionsFragment;

import tiny.lib.misc.annotations.LayoutId;

@LayoutId(value = "R.layout.daemon_options_activity")
public class DaemonOptionsActivity extends BaseThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar.setTitle(StringIds.daemonOptions);
        actionBar.setIcon(DrawableRes.ic_action_bar_logo);
        actionBar.setBackButtonVisible(true);
        actionBar.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // replace runs on every creation, so a recreated activity swaps any restored fragment in
        // the content area for a new one.
        getSupportFragmentManager().beginTransaction().replace(IdRes.content, new DaemonOptionsFragment()).commit();
    }
}
