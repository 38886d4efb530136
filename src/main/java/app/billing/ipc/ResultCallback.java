/*
 * Binder callback interface that carries a single int from one process to another through
 * onResultBack. It follows the same pattern as BillingService. asInterface picks either the local
 * object or a Proxy. Proxy writes the token and the int, and Stub.onTransact checks the token and
 * calls onResultBack on the implementing object. A per-process default, set once, receives the
 * call when transact returns false.
 */
package app.billing.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {

    void onResultBack(int result) throws RemoteException;

    abstract class Stub extends Binder implements ResultCallback {
        /**
         * Must match on both sides. It is separate from BillingService's descriptor, so each
         * interface checks only its own token.
         */
        private static final String DESCRIPTOR = "com.play.taptap.service.ICallback";
        static final int TRANSACTION_onResultBack = 1;

        public Stub() {
            // Makes queryLocalInterface return this object, so a callback passed within one
            // process is used directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                // A null binder gives null, a local ResultCallback is returned as is, and any
                // other binder gets a new Proxy.
                return iInterface != null && iInterface instanceof ResultCallback ? (ResultCallback) iInterface : new ResultCallback.Stub.Proxy(obj);
            }
        }

        public static ResultCallback getDefaultImpl() {
            return ResultCallback.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Separate from BillingService's fallback slot. It can be set once; a repeat call throws,
         * and null returns false.
         */
        public static boolean setDefaultImpl(ResultCallback impl) {
            if (ResultCallback.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                ResultCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only transaction code 1 reaches onResultBack. Descriptor queries are answered here,
            // and all other codes go to Binder.onTransact.
            if (code != TRANSACTION_onResultBack) {
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(DESCRIPTOR);
                // Reads the single int that Proxy wrote after the token and hands it to the
                // implementation. The reply carries only the exception marker.
                this.onResultBack(data.readInt());
                reply.writeNoException();
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ResultCallback {
            private IBinder remote;
            public static ResultCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResultBack(int result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result);
                    // The transaction code and the token-then-int write order must match what
                    // Stub.onTransact reads. Flags 0 makes the call wait for the reply.
                    boolean _status = this.remote.transact(TRANSACTION_onResultBack, data, reply, 0);
                    // fall back to the default implementation when the remote side does not handle the call
                    if (!_status && ResultCallback.Stub.getDefaultImpl() != null) {
                        ResultCallback.Stub.getDefaultImpl().onResultBack(result);
                        return;
                    }

                    // Rethrows any exception that the receiving implementation reported.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Ignores every result it receives and has no binder of its own.
     */
    class Default implements ResultCallback {
        @Override
        public void onResultBack(int result) {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
