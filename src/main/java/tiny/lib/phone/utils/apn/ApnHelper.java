package tiny.lib.phone.utils.apn;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;

/**
 * Reads the MMS access point from the phone's APN table. The system lets only privileged apps
 * read it on newer Android versions; there the result is null.
 */
public final class ApnHelper {
    private static final Uri CURRENT_APNS = Uri.parse("content://telephony/carriers/current");

    private ApnHelper() {
    }

    public static final class Holder {
        public static final ApnHelper INSTANCE = new ApnHelper();
    }

    /**
     * The first current APN that serves MMS, as a Bundle with "type", "mmsc", "mmsproxy" and
     * "mmsport"; null when there is none or the table can't be read.
     */
    public Bundle getMmsApnSettings() {
        Cursor c = null;
        try {
            c = AppContext.context.getContentResolver().query(CURRENT_APNS,
                    new String[]{"type", "mmsc", "mmsproxy", "mmsport"}, null, null, null);
            while (c != null && c.moveToNext()) {
                final String type = c.getString(0);
                final String mmsc = c.getString(1);
                if (mmsc != null && mmsc.length() > 0 && isMmsType(type)) {
                    final Bundle res = new Bundle();
                    res.putString("type", type);
                    res.putString("mmsc", mmsc);
                    res.putString("mmsproxy", c.getString(2));
                    res.putString("mmsport", c.getString(3));
                    return res;
                }
            }
        } catch (Exception e) {
            Logger.warn("ApnHelper", "getMmsApnSettings()", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * An empty type serves every kind of traffic.
     */
    private static boolean isMmsType(String type) {
        if (type == null || type.length() == 0) {
            return true;
        }
        for (String t : type.split(",")) {
            if ("mms".equalsIgnoreCase(t.trim()) || "*".equals(t.trim())) {
                return true;
            }
        }
        return false;
    }
}
