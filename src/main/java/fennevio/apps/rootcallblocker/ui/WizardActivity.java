/*
 * Activity that either forwards straight to the main screen or walks the user through a root test
 * page and a permissions page. onCreate decides which. If root was already requested and the
 * should_show extra is absent, it opens main page 0 with the stored password hash and closes.
 * Otherwise it builds the pager by hand and registers with Telephony. The pager reports back
 * through WizardListener: finishing opens main page 1, and cancelling asks before exiting. Back
 * presses go to the wizard, and lifecycle and state events are forwarded to PreloadHelper.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.wizard.PermissionsGrantPage;
import fennevio.apps.rootcallblocker.ui.wizard.RootTestPage;
import fennevio.apps.rootcallblocker.ui.wizard.WizardPager;
import fennevio.apps.rootcallblocker.utils.AppConfig;
import fennevio.apps.rootcallblocker.utils.PreloadHelper;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.Dialogs;
import tiny.lib.misc.app.FragmentAdapter;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.phone.utils.Telephony;

@LayoutId(value = "R.layout.wizard_activity")
public class WizardActivity extends BaseThemedActivity implements WizardPager.WizardListener {

        @ViewId(value = "R.id.wizard")
        public WizardPager wizard;

//----------------------------------------------------------------------------------------------

        public static Intent createIntent() {
                return IntentUtils.createIntent(WizardActivity.class);
        }

        /**
         * The should_show extra forces the wizard to appear even when root was already requested.
         */
        public static Intent createShowIntent() {
                return IntentUtils.createIntent(WizardActivity.class).putExtra("should_show", true);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Guards against a null launch intent; a missing extra counts as false.
                final boolean shouldShow
                        = (getIntent() != null ? getIntent().getBooleanExtra("should_show", false) : false);

                if (AppConfig.isRootRequested() && !shouldShow) {
                        startActivity(RcbMainActivity.intentForPage(0).putExtra("password", AppConfig.getPasswordHash()));

                        finish();

                } else {

                        PreloadHelper.onWizardStarted();

                        wizard.setWizardListener(this);

                        wizard.addPage(new RootTestPage());
                        wizard.addPage(new PermissionsGrantPage());

                        // Show the added pages starting from the first one
                        wizard.currentIndex = 0;
                        // Progress runs from 0 to the page count, one step per added page.
                        int size = wizard.pages.size();
                        wizard.progressBar.setMax(size);
                        wizard.progressBar.setProgress(0);
                        if (size > 0) {
                                // Built only when there are pages. Each fragment is added with a
                                // null title and the adapter is notified. Only then is the adapter
                                // attached to the view pager, before the first page is shown.
                                wizard.pagerAdapter = wizard.new PageAdapter(this, wizard.viewPager);
                                for (int i = 0; i < wizard.pages.size(); i++) {
                                        FragmentAdapter adapter = wizard.pagerAdapter;
                                        Fragment fragment = wizard.pages.get(i);
                                        adapter.fragments.add(fragment);
                                        adapter.titles.add(null);
                                        adapter.notifyDataSetChanged();
                                }
                                wizard.viewPager.setAdapter(wizard.pagerAdapter);
                                wizard.showPage(wizard.currentIndex);
                        }

                        Telephony.register(this);
                }
        }

        @Override
        public void onBackPressed() {
                // System back is routed to the wizard instead of closing the activity; exitWizard
                // is the path that calls the base back handling.
                wizard.goBack();
        }

        @Override
        public final void onWizardFinished() {
                // A completed wizard opens main page 1, unlike the skip path in onCreate, which
                // opens page 0 with the password hash.
                startActivity(RcbMainActivity.intentForPage(1));
                finish();
        }

        @Override
        public final void onWizardCancelled() {
                Dialogs.confirm(AppResources.string.rcb_app_name, AppResources.string.msgConfirmExit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                // Only Yes closes the activity; No leaves the wizard open.
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                        finish();
                                }
                        }

                }, new int[]{AppResources.string.yes, AppResources.string.no}).show();

        }

        // Called by a page that finds no wizard view to work with; the wizard cannot go on.
        public final void handleMissingWizard() {
                finish();
        }

        public final void exitWizard() {
                PreloadHelper.onWizardExit();
                // Calls the base back handling directly, bypassing the onBackPressed override that
                // would hand the press to the wizard again.
                super.onBackPressed();
        }

        @Override
        public void onPause() {
                // The helper is notified before the base pause, but after the base call in
                // onResume, onSaveInstanceState and onRestoreInstanceState.
                PreloadHelper.onActivityPaused();
                super.onPause();
        }

        @Override
        public void onResume() {
                super.onResume();
                PreloadHelper.onActivityResumed();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                PreloadHelper.onStateSaved();
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);
                PreloadHelper.onStateRestored();
        }


}
