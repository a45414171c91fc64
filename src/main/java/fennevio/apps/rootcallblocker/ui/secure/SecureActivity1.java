package fennevio.apps.rootcallblocker.ui.secure;

import fennevio.apps.rootcallblocker.ui.base.SecureLauncherActivity;

/**
 * application secure activity 1 - {@link SecureLauncherActivity}
 */
public class SecureActivity1 extends SecureLauncherActivity {

}
