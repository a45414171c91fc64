package tiny.lib.phone.daemon.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import tiny.lib.log.Logger;
import tiny.lib.misc.root.RootChecker;
import tiny.lib.misc.root.host.RootHost;
import tiny.lib.phone.daemon.model.DaemonOptions;
import tiny.lib.phone.daemon.protocol.DaemonRequests;

/**
 * Client of the root phone daemon. A request that finds the daemon down starts it through the
 * root shell first.
 */
public final class DaemonServiceHelper {

    private static final String TAG = "DaemonServiceHelper";

    /**
     * A started daemon has START_POLLS * POLL_DELAY ms to register.
     */
    private static final int START_POLLS = 50;
    private static final long POLL_DELAY = 100;

    public static final class Holder {
        public static final DaemonServiceHelper INSTANCE = new DaemonServiceHelper();
        public static final DaemonServiceHelper instance = INSTANCE;

        private Holder() {
        }
    }

    private DaemonServiceHelper() {
    }

    /**
     * Whether the daemon is up and answers; does not start it.
     */
    public static boolean isRunning() {
        IBinder daemon = RootHost.getService(DaemonRequests.DAEMON_SERVICE);
        return daemon != null && daemon.pingBinder();
    }

    public boolean isAvailable() {
        return isRunning();
    }

    /**
     * 0 when the daemon cannot be reached.
     */
    public int getVersion() {
        try {
            return request(DaemonRequests.DAEMON_SERVICE, new Intent(DaemonRequests.ACTION_GET_VERSION)).getInt(DaemonRequests.EXTRA_VERSION);
        } catch (RemoteException e) {
            Logger.warn(TAG, "getVersion(): %s", e.getMessage());
            return 0;
        }
    }

    public int getSimCount() throws RemoteException {
        return request(DaemonRequests.DAEMON_SERVICE, new Intent(DaemonRequests.ACTION_GET_SIM_COUNT)).getInt(DaemonRequests.EXTRA_SIM_COUNT);
    }

    /**
     * The daemon starts target, with the event's extras, on each daemonAction event. A failure
     * is logged.
     */
    public void subscribe(String daemonAction, Intent target) {
        try {
            request(DaemonRequests.DAEMON_SERVICE, new Intent(DaemonRequests.ACTION_SUBSCRIBE)
                    .putExtra(DaemonRequests.EXTRA_EVENT, daemonAction)
                    .putExtra(DaemonRequests.EXTRA_TARGET, target));
        } catch (RemoteException e) {
            Logger.warn(TAG, "subscribe(%s): %s", daemonAction, e.getMessage());
        }
    }

    /**
     * Sends the request for the SIM slot; throws IllegalStateException when the daemon cannot be
     * reached.
     */
    public void sendIntent(Intent intent, int slot) {
        try {
            request(DaemonRequests.DAEMON_SERVICE, intent.putExtra(DaemonRequests.EXTRA_SLOT, slot));
        } catch (RemoteException e) {
            throw new IllegalStateException("phone daemon unreachable", e);
        }
    }

    public DaemonOptions getOptions() throws RemoteException {
        return DaemonOptions.fromBundle(request(DaemonRequests.DAEMON_SERVICE, new Intent(DaemonRequests.ACTION_GET_OPTIONS)));
    }

    public void setOptions(DaemonOptions options) throws RemoteException {
        request(DaemonRequests.DAEMON_SERVICE, new Intent(DaemonRequests.ACTION_SET_OPTIONS).putExtras(options.toBundle()));
    }

    /**
     * Starts the daemon through the root shell unless it runs; does not wait for it.
     */
    public synchronized void start() throws RemoteException {
        if (!isRunning()) {
            run("start");
        }
    }

    /**
     * Restarts the daemon, which then runs with the options it was last given, and waits for it.
     */
    public synchronized void restart() throws RemoteException {
        IBinder before = RootHost.getService(DaemonRequests.DAEMON_SERVICE);
        run("restart");
        await(before);
    }

    /**
     * A request to the daemon or to its phone service, by service name.
     */
    public Bundle request(String service, Intent request) throws RemoteException {
        if (!isRunning()) {
            start();
            await(null);
        }
        IBinder binder = RootHost.getService(service);
        if (binder == null) {
            throw new RemoteException(service + " is not running");
        }
        return DaemonRequests.send(binder, request);
    }

    private static void run(String command) throws RemoteException {
        if (!RootChecker.getInstance().execute(DaemonRequests.DAEMON_COMMAND + " " + command).isSuccess()) {
            throw new RemoteException("cannot " + command + " the phone daemon");
        }
    }

    /**
     * Waits for a live daemon other than before.
     */
    private static void await(IBinder before) throws RemoteException {
        for (int i = 0; i < START_POLLS; i++) {
            IBinder daemon = RootHost.getService(DaemonRequests.DAEMON_SERVICE);
            if (daemon != null && daemon != before && daemon.pingBinder()) {
                return;
            }
            try {
                Thread.sleep(POLL_DELAY);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new RemoteException("the phone daemon did not come up");
    }
}
