package tiny.internal.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;

/**
 * Reaches the phone service's ITelephony through TelephonyManager's own accessor, for when the
 * service manager does not hand it out.
 */
public final class TelephonyHelper {

    private TelephonyHelper() {
    }

    /**
     * Null when TelephonyManager has no such accessor or it fails.
     */
    public static ITelephony getTelephony() {
        try {
            final Method method = TelephonyManager.class.getDeclaredMethod("getITelephony");
            method.setAccessible(true);
            return (ITelephony) method.invoke(AppContext.context.getSystemService(Context.TELEPHONY_SERVICE));
        } catch (Exception e) {
            Logger.warn("TelephonyHelper", "getTelephony()", e);
            return null;
        }
    }
}
