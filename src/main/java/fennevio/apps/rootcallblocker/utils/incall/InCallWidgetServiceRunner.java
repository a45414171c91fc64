/*
 * Lets the remote-service framework create InCallWidgetService in its own process, and quit it or
 * read its version through the IInCallWidgetService interface.
 */
package fennevio.apps.rootcallblocker.utils.incall;

import android.app.Service;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import tiny.lib.misc.annotation.keep.Keep;
import tiny.lib.remote.RemoteServiceRunner;

@Keep
public class InCallWidgetServiceRunner extends RemoteServiceRunner {

    @Override
    public final void quitService(IInterface service) throws RemoteException {
        ((IInCallWidgetService) service).quit();
    }

    @Override
    public final int getServiceVersion(IInterface service) throws RemoteException {
        return ((IInCallWidgetService) service).getVersion();
    }

    @Override
    public final Service createService(Context ctx, int ver) {
        return new InCallWidgetService(ctx, ver);
    }

    @Override
    public final IInterface asInterface(IBinder binder) {
        return IInCallWidgetService.ServiceStub.asInterface(binder);
    }

    @Override
    public final String getServiceName() {
        // Same name as InCallWidgetClient.getServiceName, so both sides address the same service.
        return "user.fb_incallsvc";
    }
}
