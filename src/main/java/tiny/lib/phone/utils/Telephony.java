package tiny.lib.phone.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import tiny.lib.misc.context.AppContext;

/**
 * The country the phone is in, which number formatting reads national numbers in: the mobile
 * network's country, else the SIM's, else the locale's.
 */
public final class Telephony {
    private static volatile String countryIso;

    private Telephony() {
    }

    /**
     * Reads the country again (the SIM or network may have changed since the last start).
     */
    public static void register(Context context) {
        countryIso = readCountryIso(context);
    }

    /**
     * Upper-case ISO 3166 code, such as "RU".
     */
    public static String getCountryIso() {
        String iso = countryIso;
        if (iso == null) {
            iso = countryIso = readCountryIso(AppContext.context);
        }
        return iso;
    }

    private static String readCountryIso(Context context) {
        String iso = null;
        final TelephonyManager tm = context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
        if (tm != null) {
            iso = tm.getNetworkCountryIso();
            if (iso == null || iso.length() == 0) {
                iso = tm.getSimCountryIso();
            }
        }
        if (iso == null || iso.length() == 0) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.US);
    }
}
