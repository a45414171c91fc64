/*
 * Defines the binder contract for the in-call widget service, plus the stub and proxy pair that
 * carries it between processes. A caller gets an IInCallWidgetService from
 * ServiceStub.asInterface. That is the local object when it lives in the same process, and a
 * ServiceProxy otherwise. Each proxy method writes the interface token and its arguments into a
 * Parcel, calls transact with a fixed code, and rethrows any exception the other side reported.
 * onTransact checks the token, reads the arguments back in the same order, calls the matching
 * abstract method and writes the reply. Codes 1 to 4 (quit, getVersion, showWidget, hideWidget)
 * and the argument order must stay identical in both halves.
 */
package fennevio.apps.rootcallblocker.utils.incall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInCallWidgetService extends IInterface {

    public static abstract class ServiceStub extends Binder implements IInCallWidgetService {
        public ServiceStub() {
            // Registers this object under the descriptor, so queryLocalInterface in asInterface
            // can hand it back directly when caller and service share a process.
            attachInterface(this, "fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
        }

        public static IInCallWidgetService asInterface(IBinder obj) {
            // A null binder yields a null interface, not a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
            // If there is no local object, or it has another type, the binder lives elsewhere and
            // calls must be marshalled through a ServiceProxy.
            if (iin == null || !(iin instanceof IInCallWidgetService)) {
                return new ServiceProxy(obj);
            }
            return (IInCallWidgetService) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {

                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same string the proxy
                    // writes as its token.
                    reply.writeString("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    return true;

                case 1:
                    // Rejects the parcel unless the proxy wrote this descriptor first; every case
                    // below starts this way.
                    data.enforceInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    this.quit();
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    int _result = this.getVersion();
                    reply.writeNoException();
                    // The version is written after writeNoException, matching the readException
                    // then readInt order in ServiceProxy.getVersion.
                    reply.writeInt(_result);
                    return true;

                case 3:
                    data.enforceInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    // Fields are read in exactly the order ServiceProxy.showWidget writes them;
                    // reordering either side shifts every later value.
                    String packageName = data.readString();
                    int rootAlignment = data.readInt();
                    int leafAlignment = data.readInt();
                    int rootMaxWidth = data.readInt();
                    int leafMaxWidth = data.readInt();
                    // The boolean travels as an int: the proxy writes 1 or 0, and any nonzero
                    // value reads as true.
                    boolean enableBlock = data.readInt() != 0;
                    IBinder binder = data.readStrongBinder();
                    InCallWidgetCallback callback;
                    // The proxy sends null when no callback is given, so the implementation must
                    // accept a null callback.
                    if (binder == null) {
                        callback = null;
                    } else {
                        // Makes the same local-or-proxy choice as asInterface for the callback
                        // binder, so events can be reported back to the caller's process.
                        IInterface iin = binder.queryLocalInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetCallback");
                        callback = iin != null && iin instanceof InCallWidgetCallback
                                ? (InCallWidgetCallback) iin
                                : new InCallWidgetCallback.CallbackStub.CallbackProxy(binder);
                    }
                    this.showWidget(packageName, rootAlignment, leafAlignment, rootMaxWidth, leafMaxWidth, enableBlock, callback);
                    reply.writeNoException();
                    return true;


                case 4:
                    data.enforceInterface("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    this.hideWidget();
                    reply.writeNoException();
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side marshaller used when the service binder is remote; it forwards calls and
         * keeps no state besides the binder.
         */
        static final class ServiceProxy implements IInCallWidgetService {
            private IBinder remote;

            ServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void quit() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    // Flags 0 makes this a blocking two-way call: the caller waits for the reply,
                    // and readException can rethrow a failure from the service.
                    asBinder().transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    asBinder().transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public final void showWidget(String packageName, int rootAlignment, int leafAlignment, int rootMaxWidth, int leafMaxWidth, boolean enableBock, InCallWidgetCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    data.writeString(packageName);
                    data.writeInt(rootAlignment);
                    data.writeInt(leafAlignment);
                    data.writeInt(rootMaxWidth);
                    data.writeInt(leafMaxWidth);
                    data.writeInt(enableBock ? 1 : 0);
                    // Sends the callback's binder rather than the object, so the other process can
                    // call back; a null callback is sent as null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    asBinder().transact(3, data, reply, 0);
                    reply.readException();

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void hideWidget() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.rootcallblocker.utils.incall.IInCallWidgetService");
                    asBinder().transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void quit() throws RemoteException;

    int getVersion() throws RemoteException;

    /**
     * The service side treats an alignment of 0 as no widget on that side; the other values are
     * passed on unchanged.
     */
    void showWidget(String packageName, int rootAlignment, int leafAlignment, int rootMaxWidth, int leafMaxWidth, boolean enableBock, InCallWidgetCallback callback) throws RemoteException;

    void hideWidget() throws RemoteException;
}
