/*
 * App-side access point to the in-call widget service, built on RemoteServiceClient. A single
 * instance held in InstanceHolder names the service, the minimum version it accepts and the runner
 * class. It also supplies the binder conversion and version query the base class needs. The public
 * calls fetch the service through getService and turn a RemoteException into a log entry, plus a
 * false result where one is returned.
 */
package fennevio.apps.rootcallblocker.utils.incall;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.support.annotation.WorkerThread;

import tiny.lib.log.Logger;
import tiny.lib.misc.context.AppContext;
import tiny.lib.remote.RemoteServiceClient;

public final class InCallWidgetClient extends RemoteServiceClient {

    // /////////////////////////////////////////////////
    // CONSTR
    // /////////////////////////////////////////////////

    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, giving one shared client.
         */
        public static InCallWidgetClient instance = new InCallWidgetClient();

        private InstanceHolder() {
        }
    }

    private InCallWidgetClient() {
        super(true, true);
    }

    // /////////////////////////////////////////////////
    // PUBLIC
    // /////////////////////////////////////////////////

    @WorkerThread
    public final boolean hideWidget() {
        try {
            ((IInCallWidgetService) getService()).hideWidget();
            // true only means the remote call returned; the widgets are released later on the
            // service side.
            return true;
        } catch (RemoteException e) {
            Logger.error("InCallWidgetService", "hideWidget()", e);
        }
        return false;
    }

    public final synchronized void quit() {
        try {
            ((IInCallWidgetService) getService()).quit();
        } catch (RemoteException e) {
            Logger.error("InCallWidgetService", "quit()", e);
        }
    }

    @Override
    public final String getServiceName() {
        // Must equal InCallWidgetServiceRunner.getServiceName, which returns the same string.
        return "user.fb_incallsvc";
    }

    @Override
    public final int getRequiredVersion() {
        return 2;
    }

    @Override
    public final Class<?> getRunnerClass() {
        return InCallWidgetServiceRunner.class;
    }

    @Override
    public final IInterface asInterface(IBinder binder) {
        return IInCallWidgetService.ServiceStub.asInterface(binder);
    }

    @Override
    public final int getServiceVersion(IInterface service) {
        return queryVersion((IInCallWidgetService) service);
    }

    @WorkerThread
    public final boolean showWidget(int rootAlignment, int leafAlignment, int rootMaxWidth, int leafMaxWidth, boolean enableBlock, InCallWidgetCallback callback) {
        try {
            // Sends this app's package name so the service can create a context for that package
            // and build the widgets with it.
            String packageName = AppContext.context.getPackageName();
            ((IInCallWidgetService) getService()).showWidget(
                    packageName,
                    rootAlignment,
                    leafAlignment,
                    rootMaxWidth,
                    leafMaxWidth,
                    enableBlock,
                    callback
            );
            return true;
        } catch (RemoteException e) {
            Logger.error("InCallWidgetService", "showWidget()", e);
        }
        return false;
    }

    // /////////////////////////////////////////////////
    // PRIVATE
    // /////////////////////////////////////////////////

    private static int queryVersion(IInCallWidgetService service) {
        try {
            return service.getVersion();
        } catch (RemoteException ignore) {
        }
        // A failed version query reports 0, which is below the required version of 2.
        return 0;
    }
}
