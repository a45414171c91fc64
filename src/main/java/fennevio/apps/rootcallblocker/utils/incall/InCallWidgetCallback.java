/*
 * Defines the callback contract the widget process uses to report swipe and drag events back to
 * the app, with a stub and proxy pair that mirrors IInCallWidgetService. The app implements
 * CallbackStub and passes it to showWidget. The service side receives its binder and wraps it in a
 * CallbackProxy unless it is local. Each proxy method writes the descriptor, the widget index and
 * one value, transacts with a fixed code, and rethrows any remote exception. onTransact reads them
 * back in the same order and calls the matching method. Codes 1 to 4 map to onSwipeEnd,
 * onModeChanged, onSwipeStateChanged and onDragEnd, and must match on both sides.
 */
package fennevio.apps.rootcallblocker.utils.incall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InCallWidgetCallback extends IInterface {

    public static abstract class CallbackStub extends Binder implements InCallWidgetCallback {
        public CallbackStub() {
            // This descriptor differs from the service's. It must equal the string the service
            // side passes to queryLocalInterface and the token every CallbackProxy call writes.
            attachInterface(this, "fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    return true;

                case 1:
                    // Rejects parcels that do not start with this descriptor's token.
                    data.enforceInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    this.onSwipeEnd(data.readInt());
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    // Arguments are read inline in parameter order, index first and then mode,
                    // matching the write order in CallbackProxy.onModeChanged.
                    this.onModeChanged(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;

                case 3:
                    data.enforceInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    this.onSwipeStateChanged(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;

                case 4:
                    data.enforceInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    // Both ints are read in order: the widget index, then the drag state.
                    this.onDragEnd(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Used in the widget process to call into the app; it holds nothing but the remote binder.
         */
        static final class CallbackProxy implements InCallWidgetCallback {
            private IBinder remote;

            CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onSwipeEnd(int widget) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    data.writeInt(widget);
                    // A blocking call: the widget process waits until the app's onSwipeEnd returns
                    // or fails.
                    asBinder().transact(1, data, reply, 0);
                    // Rethrows any exception the app side reported in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onModeChanged(int widget, String mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    data.writeInt(widget);
                    data.writeString(mode);
                    asBinder().transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onSwipeStateChanged(int widget, String state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    data.writeInt(widget);
                    data.writeString(state);
                    asBinder().transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onDragEnd(int widget, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                    data.writeInt(widget);
                    data.writeInt(state);
                    asBinder().transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * widget is 1 for the forward widget and -1 for the backward one, as InCallSwipeController
     * sends them.
     */
    void onSwipeEnd(int widget) throws RemoteException;

    /**
     * mode is the toString name of a RootSwipeWidget.Mode value.
     */
    void onModeChanged(int widget, String mode) throws RemoteException;

    void onSwipeStateChanged(int widget, String state) throws RemoteException;

    /**
     * state is the value the widget gave on drag release, passed on unchanged.
     */
    void onDragEnd(int widget, int state) throws RemoteException;

}
