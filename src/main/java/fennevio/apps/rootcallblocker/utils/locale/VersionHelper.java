package fennevio.apps.rootcallblocker.utils.locale;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own version, as the Locale plug-in bundle carries it.
 */
public final class VersionHelper {

    private VersionHelper() {
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
