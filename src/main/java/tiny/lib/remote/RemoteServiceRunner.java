package tiny.lib.remote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import tiny.lib.misc.root.host.RootHost;

/**
 * The root process side of a RemoteService. RemoteServiceClient starts main() through the root
 * shell with app_process; main() makes the named runner (so subclasses must keep their no-arg
 * constructor), which registers the service under its name unless one of at least the wanted
 * version runs already. An older one is told to quit.
 */
public abstract class RemoteServiceRunner {

    public abstract IInterface asInterface(IBinder binder);

    public abstract Service createService(Context ctx, int ver);

    public abstract String getServiceName();

    public abstract int getServiceVersion(IInterface service) throws RemoteException;

    public abstract void quitService(IInterface service) throws RemoteException;

    /**
     * args: the runner class name and the version to serve.
     */
    public static void main(String[] args) throws Exception {
        Looper.prepare();
        RemoteServiceRunner runner = (RemoteServiceRunner) Class.forName(args[0]).newInstance();
        if (runner.register(Integer.parseInt(args[1]))) {
            Looper.loop();
        }
    }

    private boolean register(int version) throws RemoteException {
        IBinder running = RootHost.getService(getServiceName());
        if (running != null && running.pingBinder()) {
            IInterface service = asInterface(running);
            if (getServiceVersion(service) >= version) {
                return false;
            }
            quitService(service);
        }
        Service service = createService(RootHost.getSystemContext(), version);
        RootHost.addService(getServiceName(), service.onBind(new Intent()));
        return true;
    }
}
