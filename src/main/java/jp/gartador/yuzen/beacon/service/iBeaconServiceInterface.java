/*
 * Binder interface through which clients add and remove iBeaconServiceCallback listeners on
 * iBeaconService. Proxy sends register as code 1 and unregister as code 2, each with the
 * descriptor token and the callback's binder. Stub.onTransact reads that binder back, turns it
 * into a callback with iBeaconServiceCallback.Stub.asInterface, and calls the matching method.
 * Neither call passes a reply parcel.
 */
package jp.gartador.yuzen.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface iBeaconServiceInterface extends IInterface {

    public static abstract class Stub extends Binder implements iBeaconServiceInterface {
        private static final String DESCRIPTOR = "jp.gartador.yuzen.beacon.service.iBeaconServiceInterface";

        private static class Proxy implements iBeaconServiceInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void register(iBeaconServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The callback is written as its binder, so the service can later call back
                    // into the client's process through it.
                    _data.writeStrongInterface(cb);
                    this.remote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void unregister(iBeaconServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    this.remote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public static iBeaconServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder, or one registered under another descriptor, is wrapped in a Proxy;
            // a Stub in the same process is returned directly, so its calls skip parceling.
            if (iin == null || !(iin instanceof iBeaconServiceInterface)) {
                return new Proxy(obj);
            }
            return (iBeaconServiceInterface) iin;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                // Each call code from 1 to 16777215 is checked against the descriptor before
                // reading, and the Proxy's writeInterfaceToken is what passes this check.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == 1) {
                // A null binder in the parcel gives a null callback from asInterface, and that
                // null is passed to register unchanged.
                register(iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            } else if (code != 2) {
                return super.onTransact(code, data, reply, flags);
            } else {
                unregister(iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            }
        }
    }

    void register(iBeaconServiceCallback callback) throws RemoteException;

    void unregister(iBeaconServiceCallback callback) throws RemoteException;
}
