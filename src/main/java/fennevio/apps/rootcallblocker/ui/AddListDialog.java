/*
 * Dialog-themed activity, titled for adding a list, whose only content is an AddListFragment
 * placed in the llMainFragment container of its layout.
 */
package fennevio.apps.rootcallblocker.ui;

import android.os.Bundle;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.fragments.AddListFragment;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import tiny.lib.misc.annotations.LayoutId;

@LayoutId(value = "R.layout.add_list_dialog")
public class AddListDialog
        extends BaseThemedActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(AppResources.StringIds.title_add_list);
        // This replaces only on first creation, so after recreation the restored AddListFragment
        // keeps the container.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().replace(AppResources.IdRes.llMainFragment, new AddListFragment()).commit();
        }
    }

    /**
     * The theme id comes from AppConfig.getDialogThemeResId instead of a fixed resource.
     */
    @Override
    public final int getThemeResId() {
        return AppConfig.getDialogThemeResId();
    }
}
