package fennevio.apps.rootcallblocker.ui.secure;

import fennevio.apps.rootcallblocker.ui.base.SecureLauncherActivity;

/**
 * application secure activity 2 - {@link SecureLauncherActivity}
 */
public class SecureActivity2 extends SecureLauncherActivity {

}
