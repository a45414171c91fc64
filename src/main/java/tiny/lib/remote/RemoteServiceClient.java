package tiny.lib.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.root.RootChecker;
import tiny.lib.misc.root.host.RootHost;

/**
 * Finds a RemoteService by name and, when it is missing (or older than required), starts its
 * runner in a root process through the root shell.
 */
public abstract class RemoteServiceClient {

    /**
     * A started runner has START_POLLS * POLL_DELAY ms to register its service.
     */
    private static final int START_POLLS = 50;
    private static final long POLL_DELAY = 100;

    private final boolean autoStart;
    private final boolean replaceOutdated;

    private IInterface service;

    /**
     * autoStart: start the runner when no usable service runs. replaceOutdated: a service older
     * than getRequiredVersion() is not usable.
     */
    protected RemoteServiceClient(boolean autoStart, boolean replaceOutdated) {
        this.autoStart = autoStart;
        this.replaceOutdated = replaceOutdated;
    }

    public abstract Class<?> getRunnerClass();

    public abstract IInterface asInterface(IBinder binder);

    public abstract String getServiceName();

    public abstract int getRequiredVersion();

    public abstract int getServiceVersion(IInterface service);

    /**
     * Throws when no usable service runs and none could be started.
     */
    public synchronized IInterface getService() throws RemoteException {
        if (service != null && service.asBinder().pingBinder()) {
            return service;
        }
        service = find();
        if (service == null && autoStart) {
            startRunner();
            for (int i = 0; i < START_POLLS && (service = find()) == null; i++) {
                try {
                    Thread.sleep(POLL_DELAY);
                } catch (InterruptedException e) {
                    throw new RemoteException("interrupted while starting " + getServiceName());
                }
            }
        }
        if (service == null) {
            throw new RemoteException(getServiceName() + " is not available");
        }
        return service;
    }

    /**
     * The running service's version; 0 when there is none.
     */
    public int getVersion() {
        try {
            return getServiceVersion(getService());
        } catch (RemoteException e) {
            return 0;
        }
    }

    private IInterface find() {
        IBinder binder = RootHost.getService(getServiceName());
        if (binder == null || !binder.pingBinder()) {
            return null;
        }
        IInterface found = asInterface(binder);
        return !replaceOutdated || getServiceVersion(found) >= getRequiredVersion() ? found : null;
    }

    private void startRunner() throws RemoteException {
        String command = "CLASSPATH=" + AppContext.context.getApplicationInfo().sourceDir
                + " app_process /system/bin " + RemoteServiceRunner.class.getName()
                + " " + getRunnerClass().getName() + " " + getRequiredVersion() + " &";
        if (!RootChecker.getInstance().execute(command).isSuccess()) {
            throw new RemoteException("cannot start " + getServiceName());
        }
    }
}
