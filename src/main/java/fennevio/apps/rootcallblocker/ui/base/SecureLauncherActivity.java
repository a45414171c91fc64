/*
 * Launcher entry point, with subclasses used as launcher aliases; only the one chosen through
 * PackageManager component states should be enabled. On create it sends the user to the wizard
 * until root has been requested. Otherwise it runs the access check and, on success, starts the
 * main activity with the password hash and the incoming extras, then finishes. Stop uses
 * handleStop(true), so leaving through this activity does not finish the task.
 */
package fennevio.apps.rootcallblocker.ui.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import fennevio.apps.rootcallblocker.ui.RcbMainActivity;
import fennevio.apps.rootcallblocker.ui.WizardActivity;
import fennevio.apps.rootcallblocker.ui.secure.SecureActivity1;
import fennevio.apps.rootcallblocker.ui.secure.SecureActivity2;
import fennevio.apps.rootcallblocker.ui.secure.SecureActivity3;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import java.util.ArrayList;

import tiny.lib.misc.app.LibActivity;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.IntentUtils;

public class SecureLauncherActivity extends LibActivity {

    /**
     * List positions are the ids used by setActivityEnabled, selectActivity and
     * getEnabledActivityIndex: 0, 1 and 2 for the three subclasses in the order added.
     */
    public static ArrayList<Class<? extends SecureLauncherActivity>> activityClasses = new ArrayList<Class<? extends SecureLauncherActivity>>();

    static {
        activityClasses.add(SecureActivity1.class);
        activityClasses.add(SecureActivity2.class);
        activityClasses.add(SecureActivity3.class);
    }

    /**
     * An id outside the list makes ArrayList.get throw. DONT_KILL_APP applies the change without
     * stopping the running process.
     */
    public static void setActivityEnabled(int id, boolean enable) {
        AppContext.context.getPackageManager()
                .setComponentEnabledSetting(new ComponentName(AppContext.context, activityClasses.get(id)),
                        enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
    }

    public static int getEnabledActivityIndex() {
        int enabledIndex = -1;
        final PackageManager pm = AppContext.context.getPackageManager();

        for (int i = 0, count = activityClasses.size(); i < count; i++) {
            // Any state other than DISABLED counts, so DEFAULT counts as enabled. For example,
            // states DISABLED, DEFAULT, ENABLED give index 1; all disabled gives -1.
            if (pm.getComponentEnabledSetting(new ComponentName(AppContext.context, activityClasses.get(i))) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                enabledIndex = i;
                break;
            }
        }

        return enabledIndex;
    }

    public static void selectActivity(int activityId) {
        for (int i = 0, count = activityClasses.size(); i < count; i++) {
            // Exactly the given index is enabled and the rest disabled; an id such as -1 that
            // matches no index disables all three.
            setActivityEnabled(i, i == activityId);
        }
    }

    public static Intent getLaunchIntent() {
        Intent launchIntent = null;
        // Password type 2 opens the dialer instead of an alias. Otherwise at least one alias must
        // not be disabled, or get(-1) throws.
        if (AppConfig.isPasswordEnabled() && AppConfig.getPasswordType() == 2) {
            launchIntent = new Intent(Intent.ACTION_DIAL);
        } else {
            launchIntent = IntentUtils.createIntent(activityClasses.get(getEnabledActivityIndex()));
        }
        return launchIntent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The secure theme is set before super.onCreate, as in the other bases.
        setTheme(AppConfig.getSecureThemeResId());
        super.onCreate(savedInstanceState);

        // Until root has been requested, the wizard is shown instead and this activity closes.
        if (!AppConfig.isRootRequested()) {
            startActivity(WizardActivity.createIntent());
            finish();
        } else {
            AppConfig.ensureNoDialerPassword();
            ActivityActions.checkAccess(this, savedInstanceState != null ? savedInstanceState : getIntent().getExtras(), null,
                    new Runnable() {

                        @Override
                        public final void run() {
                            Intent launchIntent = IntentUtils.createIntent(RcbMainActivity.class);
                            // The hash goes under the same "password" key that
                            // checkAccessWithPrompt reads from its bundle.
                            launchIntent.putExtra("password", AppConfig.getPasswordHash());

                            Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
                            if (extras != null) {
                                // Extras are copied after the hash, so an incoming "password" key
                                // replaces the value set above.
                                launchIntent.putExtras(extras);
                            }

                            startActivity(launchIntent);
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityActions.processOnStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passing true keeps the task alive when this alias stops, since it finishes itself after
        // starting the next activity.
        ActivityActions.handleStop(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityActions.processOnDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

}
