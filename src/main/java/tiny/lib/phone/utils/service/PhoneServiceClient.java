/*
 * Sends the daemon Intent requests addressed to DaemonRequests.PHONE_SERVICE through the shared
 * DaemonServiceHelper instance, and keeps no state of its own. Neither method passes a
 * RemoteException on to its caller: getVersion turns one into 0, and subscribe logs it and
 * returns.
 */
package tiny.lib.phone.utils.service;

import android.content.Intent;
import android.os.RemoteException;

import tiny.lib.log.Logger;
import tiny.lib.phone.daemon.protocol.DaemonRequests;
import tiny.lib.phone.daemon.service.DaemonServiceHelper;

/**
 * Client of the daemon's phone service, the root-side part that must know which app (uid and
 * package) it works for.
 */
public final class PhoneServiceClient {

    private static final String TAG = "PhoneServiceClient";

    /**
     * The instance is created only when Holder is first used, and the private constructors keep it
     * the only one.
     */
    public static final class Holder {
        public static final PhoneServiceClient INSTANCE = new PhoneServiceClient();

        private Holder() {
        }
    }

    private PhoneServiceClient() {
    }

    /**
     * 0 when the service cannot be reached.
     */
    public int getVersion() {
        try {
            return DaemonServiceHelper.Holder.INSTANCE.request(DaemonRequests.PHONE_SERVICE,
                    new Intent(DaemonRequests.ACTION_PHONE_SERVICE_VERSION)).getInt(DaemonRequests.EXTRA_VERSION);
        } catch (RemoteException e) {
            Logger.warn(TAG, "getVersion(): %s", e.getMessage());
            return 0;
        }
    }

    /**
     * A failure is logged.
     */
    public void subscribe(int uid, String packageName) {
        try {
            // The reply is not read, so any call that gets through without a RemoteException is
            // taken as done.
            DaemonServiceHelper.Holder.INSTANCE.request(DaemonRequests.PHONE_SERVICE,
                    new Intent(DaemonRequests.ACTION_PHONE_SERVICE_SUBSCRIBE)
                            .putExtra(DaemonRequests.EXTRA_UID, uid)
                            .putExtra(DaemonRequests.EXTRA_PACKAGE, packageName));
        } catch (RemoteException e) {
            Logger.warn(TAG, "subscribe(%s): %s", packageName, e.getMessage());
        }
    }
}
