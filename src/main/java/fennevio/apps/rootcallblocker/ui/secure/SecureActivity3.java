package fennevio.apps.rootcallblocker.ui.secure;

import fennevio.apps.rootcallblocker.ui.base.SecureLauncherActivity;

/**
 * application secure activity 3 - {@link SecureLauncherActivity}
 */
public class SecureActivity3 extends SecureLauncherActivity {

}
