/*
 * Binder interface through which the service sends one beacon sighting to a client. Stub is the
 * receiving side: its onTransact unpacks call code 1 into onBeaconDetected. Proxy is the sending
 * side and writes the descriptor token and the five arguments in the order onTransact reads them.
 * asInterface returns the local object when the binder lives in this process, and otherwise wraps
 * it in a Proxy.
 */
package jp.gartador.yuzen.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface iBeaconServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements iBeaconServiceCallback {
        private static final String DESCRIPTOR = "jp.gartador.yuzen.beacon.service.iBeaconServiceCallback";

        private static class Proxy implements iBeaconServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onBeaconDetected(String deviceMac, String major, String minor, int rssi, int txPower) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.gartador.yuzen.beacon.service.iBeaconServiceCallback");
                    _data.writeString(deviceMac);
                    _data.writeString(major);
                    _data.writeString(minor);
                    _data.writeInt(rssi);
                    _data.writeInt(txPower);
                    // Code 1 selects onBeaconDetected in onTransact; no reply parcel is passed, so
                    // nothing is read back.
                    this.remote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public static iBeaconServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface gives back an object only for a binder created in this process
            // with this descriptor; in every other case calls go through a Proxy.
            if (iin == null || !(iin instanceof iBeaconServiceCallback)) {
                return new Proxy(obj);
            }
            return (iBeaconServiceCallback) iin;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 must begin with this descriptor, so a parcel written for
            // another interface is rejected before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                onBeaconDetected(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt());
                return true;
            }
        }
    }

    void onBeaconDetected(String deviceMac, String major, String minor, int rssi, int txPower) throws RemoteException;
}
