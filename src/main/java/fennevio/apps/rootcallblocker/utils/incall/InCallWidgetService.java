/*
 * Runs in the widget process and serves IInCallWidgetService by turning remote calls into work on
 * one InCallSwipeController. showWidget and hideWidget hand their work to post instead of running
 * it on the binder thread, while quit ends the process.
 */
package fennevio.apps.rootcallblocker.utils.incall;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tiny.lib.log.Logger;
import tiny.lib.remote.RemoteService;

public final class InCallWidgetService extends RemoteService {

    private InCallSwipeController controller;

    public InCallWidgetService(Context context, int version) {
        super(context, version);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder, and its constructor replaces the shared
        // controller.
        return new ServiceBinder();
    }

    final class ServiceBinder extends IInCallWidgetService.ServiceStub {

        public ServiceBinder() {
            controller = new InCallSwipeController();
        }

        @Override
        public final void quit() {
            Logger.log("InCallWidgetServiceImpl", "Exit requested...");
            // Ends the whole process with status 7 rather than stopping just this service.
            System.exit(7);
        }

        @Override
        public final int getVersion() {
            return version;
        }

        @Override
        public final void showWidget(String packageName, int rootAlignment, int leafAlignment, int rootMaxWidth, int leafMaxWidth, boolean enableBock, InCallWidgetCallback callback) {
            try {
                // The widgets are created with a context for the caller's package, with its code
                // included.
                final Context ctx = createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                // 2014 is the window type used for the swipe widgets
                post(() -> controller.createWidgets(
                        ctx,
                        2014,
                        rootAlignment, leafAlignment, rootMaxWidth, leafMaxWidth,
                        enableBock,
                        callback
                ));
            } catch (Exception e) {
                Logger.error("InCallWidgetServiceImpl", "showWidget()", e);
                // Any failure here, such as an unknown package name, makes the process exit with
                // status 0.
                System.exit(0);
            }

        }

        @Override
        public final void hideWidget() {
            post(() -> controller.releaseWidgets());
        }

    }
}
