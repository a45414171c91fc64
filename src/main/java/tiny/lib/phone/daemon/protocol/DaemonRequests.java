package tiny.lib.phone.daemon.protocol;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The protocol spoken with the root phone daemon. The daemon runs as root, is started by
 * DAEMON_COMMAND through the root shell and registers its binder as DAEMON_SERVICE, and its
 * phone service as PHONE_SERVICE. Every request is an intent sent in one transaction; the reply
 * is a bundle. Requests for a SIM slot carry it as EXTRA_SLOT.
 */
public final class DaemonRequests {

    public static final String DAEMON_COMMAND = "phoned";
    public static final String DAEMON_SERVICE = "user.fb_phoned";
    public static final String PHONE_SERVICE = "user.fb_phonesvc";

    public static final int TRANSACTION_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

    public static final String ACTION_GET_VERSION = "DaemonService.ACTION_GET_VERSION";
    public static final String ACTION_GET_SIM_COUNT = "DaemonService.ACTION_GET_SIM_COUNT";
    public static final String ACTION_SUBSCRIBE = "DaemonService.ACTION_SUBSCRIBE";
    public static final String ACTION_GET_OPTIONS = "DaemonService.ACTION_GET_OPTIONS";
    public static final String ACTION_SET_OPTIONS = "DaemonService.ACTION_SET_OPTIONS";
    public static final String ACTION_PHONE_SERVICE_VERSION = "PhoneService.ACTION_GET_VERSION";
    public static final String ACTION_PHONE_SERVICE_SUBSCRIBE = "PhoneService.ACTION_SUBSCRIBE";

    /**
     * An SMS part the daemon holds back, to be delivered (or passed on) as the extras say.
     */
    public static final String ACTION_INJECT_SMS = "BaseCallHandler.ACTION_INJECT_SMS";

    /**
     * Events the daemon reports to subscribed targets.
     */
    public static final String EVENT_CALL = "BaseCallHandler.ACTION_CALL_EVENT";
    public static final String EVENT_SMS = "BaseCallHandler.ACTION_SMS_EVENT";

    public static final String EXTRA_SLOT = "e_slot_number";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_SIM_COUNT = "sim_count";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_TARGET = "target";
    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_PACKAGE = "package";

    private DaemonRequests() {
    }

    public static Intent build(Bundle daemonData) {
        return new Intent(ACTION_INJECT_SMS).putExtras(daemonData);
    }

    public static Bundle send(IBinder daemon, Intent request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeToParcel(data, 0);
            if (!daemon.transact(TRANSACTION_REQUEST, data, reply, 0)) {
                throw new RemoteException("request not understood: " + request.getAction());
            }
            return reply.readBundle(DaemonRequests.class.getClassLoader());
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
