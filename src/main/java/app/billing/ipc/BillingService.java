/*
 * Defines a Binder IPC contract for billing calls: querying, consuming and checking purchases,
 * checking support, and fetching buy intents, product details and purchase pages. Callers get an
 * implementation from Stub.asInterface. It returns the local object when the binder lives in the
 * same process, and otherwise wraps the binder in Proxy. Proxy writes the interface token and the
 * arguments into a Parcel and sends them under a transaction code. Stub.onTransact on the other
 * side reads them back in the same order, calls the abstract method, and writes an exception
 * marker followed by the result. When transact returns false, Proxy forwards the call to a
 * process-wide default set once through setDefaultImpl.
 */
package app.billing.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface BillingService extends IInterface {

    /**
     * Returns nothing. The callback travels as a binder, so the receiving side gets a
     * ResultCallback that can reach the caller's object.
     */
    void queryPurchasesAsync(int apiVersion, String packageName, int type, ResultCallback callback) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    int checkPurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String type, Bundle extras) throws RemoteException;

    Bundle getBuyIntentExtras(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, List<String> productIds, String type, String skuDetailsJson, String extraData) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements BillingService {
        /**
         * Interface token that every Proxy call writes first and every onTransact case checks with
         * enforceInterface. The strings on both sides must be identical, or enforceInterface
         * throws and the call fails.
         */
        private static final String DESCRIPTOR = "com.play.taptap.service.IInAppBillingService";
        /**
         * Transaction codes shared by Proxy and onTransact. Both processes must map each number to
         * the same method, because a mismatch silently routes arguments to the wrong method or to
         * Binder's default handling.
         */
        static final int TRANSACTION_consumePurchase = 1;
        static final int TRANSACTION_queryPurchasesAsync = 2;
        static final int TRANSACTION_getBuyIntent = 3;
        static final int TRANSACTION_getBuyIntentExtras = 4;
        static final int TRANSACTION_getPurchases = 5;
        static final int TRANSACTION_checkPurchase = 6;
        static final int TRANSACTION_isBillingSupported = 7;
        static final int TRANSACTION_getSkuDetails = 8;

        public Stub() {
            // Registers this object as the local interface under DESCRIPTOR. That lets
            // queryLocalInterface in asInterface find it for same-process callers, which then skip
            // parceling entirely.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A same-process binder yields the Stub itself. Any other
         * binder, including one whose local interface is not a BillingService, is wrapped in a new
         * Proxy on each call.
         */
        public static BillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                return (iInterface != null && iInterface instanceof BillingService) ? (BillingService) iInterface : new Proxy(obj);
            }
        }

        public static BillingService getDefaultImpl() {
            // The fallback is kept on Proxy's static field. It is null until setDefaultImpl
            // succeeds.
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Server side of the protocol. Returning true tells Binder the code was handled. Unknown
         * codes go to Binder.onTransact, which handles the framework's own codes.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_consumePurchase:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads consume the parcel in
                    // the order Proxy wrote them: apiVersion, packageName, purchaseToken.
                    // Reordering the parameters would misread the data.
                    int consumeResult = consumePurchase(data.readInt(), data.readString(), data.readString());
                    // writeNoException must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(consumeResult);
                    return true;
                case TRANSACTION_queryPurchasesAsync:
                    data.enforceInterface(DESCRIPTOR);
                    // The binder read here is turned into a ResultCallback through its own
                    // Stub.asInterface. A null binder from Proxy becomes a null callback. No value
                    // follows writeNoException, since the method returns void.
                    queryPurchasesAsync(data.readInt(), data.readString(), data.readInt(), ResultCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getBuyIntent:
                    data.enforceInterface(DESCRIPTOR);
                    // The int before the Bundle is a presence flag. A nonzero flag means a Bundle
                    // follows; 0 means extras is null and nothing more is read.
                    Bundle buyIntent = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    // Nullable Bundle results use the same scheme: 1 followed by the Bundle, or 0
                    // alone.
                    if (buyIntent != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value rather
                        // than an argument.
                        buyIntent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_getBuyIntentExtras:
                    data.enforceInterface(DESCRIPTOR);
                    // The strings after packageName are passed on in the order the Proxy writes
                    // them: productId, type, developerPayload.
                    Bundle buyIntentExtras = getBuyIntentExtras(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (buyIntentExtras != null) {
                        reply.writeInt(1);
                        buyIntentExtras.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_getPurchases:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle purchases = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (purchases != null) {
                        reply.writeInt(1);
                        purchases.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_checkPurchase:
                    data.enforceInterface(DESCRIPTOR);
                    int checkResult = checkPurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(checkResult);
                    return true;
                case TRANSACTION_isBillingSupported:
                    data.enforceInterface(DESCRIPTOR);
                    int supportedResult = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(supportedResult);
                    return true;
                case TRANSACTION_getSkuDetails:
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList pairs with Proxy's writeStringList. A null list
                    // written by Proxy comes back as null, not as an empty list.
                    Bundle skuDetails = getSkuDetails(data.readInt(), data.readString(), data.createStringArrayList(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    if (skuDetails != null) {
                        reply.writeInt(1);
                        skuDetails.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                // Answers descriptor queries from the framework. It reads no arguments and does
                // not enforce the interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The fallback can be set only once per process. Any later call throws, even when passed
         * null. A null argument on the first call returns false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(BillingService impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public IBinder asBinder() {
            // The Stub is itself the Binder, so it returns itself.
            return this;
        }

        private static class Proxy implements BillingService {
            private IBinder remote;
            /**
             * Static and shared by every Proxy instance. It holds the fallback used when the
             * remote transact reports failure.
             */
            public static BillingService sDefaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                // Both parcels come from Parcel's pool. The finally block recycles them on every
                // exit: the normal return, the early fallback return, and any exception.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseToken);
                    // The code must stay equal to its case in onTransact. Flags 0 make the call
                    // block until the reply arrives.
                    boolean _status = remote.transact(TRANSACTION_consumePurchase, data, reply, 0);
                    // The fallback runs only when transact returns false and a default has been
                    // set. With no default, the code goes on to read the reply as usual.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().consumePurchase(apiVersion, packageName, purchaseToken);
                        return _result;
                    }

                    // readException rethrows an exception the remote implementation reported. It
                    // must run before readInt to consume the marker written by writeNoException.
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public void queryPurchasesAsync(int apiVersion, String packageName, int type, ResultCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeInt(type);
                    // A null callback is sent as a null binder, which onTransact turns back into a
                    // null ResultCallback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean _status = remote.transact(TRANSACTION_queryPurchasesAsync, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().queryPurchasesAsync(apiVersion, packageName, type, callback);
                        return;
                    }

                    // No value is returned, but the exception marker is still read so that remote
                    // failures reach the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int checkPurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseToken);
                    boolean _status = remote.transact(TRANSACTION_checkPurchase, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().checkPurchase(apiVersion, packageName, purchaseToken);
                        return _result;
                    }

                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String type, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Mirrors the flag read in onTransact: 1 then the Bundle, or 0 for
                    // null. writeToParcel uses flag 0 because this is an argument, not a return
                    // value.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean _status = remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().getBuyIntent(apiVersion, packageName, type, extras);
                        return _result;
                    }

                    reply.readException();
                    // Reads the presence flag that onTransact wrote. A nonzero flag means a Bundle
                    // follows; 0 means the remote method returned null.
                    _result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public Bundle getBuyIntentExtras(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(productId);
                    data.writeString(type);
                    data.writeString(developerPayload);
                    boolean _status = this.remote.transact(TRANSACTION_getBuyIntentExtras, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().getBuyIntentExtras(apiVersion, packageName, productId, type, developerPayload);
                        return _result;
                    }

                    reply.readException();
                    _result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, List<String> productIds, String type, String skuDetailsJson, String extraData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    // writeStringList writes the element count and then each string, which
                    // createStringArrayList on the other side rebuilds in order.
                    data.writeStringList(productIds);
                    data.writeString(type);
                    data.writeString(skuDetailsJson);
                    data.writeString(extraData);
                    boolean _status = this.remote.transact(TRANSACTION_getSkuDetails, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().getSkuDetails(apiVersion, packageName, productIds, type, skuDetailsJson, extraData);
                        return _result;
                    }

                    reply.readException();
                    // The same presence flag as in getBuyIntent: 1 followed by the Bundle, or 0
                    // for null.
                    _result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // writeString accepts null, so a null continuationToken reaches the remote
                    // side as null.
                    data.writeString(continuationToken);
                    boolean _status = remote.transact(TRANSACTION_getPurchases, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().getPurchases(apiVersion, packageName, type, continuationToken);
                        return _result;
                    }

                    reply.readException();
                    _result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    boolean _status = remote.transact(TRANSACTION_isBillingSupported, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().isBillingSupported(apiVersion, packageName, type);
                        return _result;
                    }

                    reply.readException();
                    // The int read here is the value onTransact wrote right after
                    // writeNoException.
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return _result;
            }
        }
    }

    /**
     * No-op implementation whose int methods return 0 and whose Bundle methods return null. It
     * fits where a BillingService object is needed without a remote side, for example as the
     * argument to setDefaultImpl.
     */
    public class Default implements BillingService {
        @Override
        public void queryPurchasesAsync(int apiVersion, String packageName, int type, ResultCallback callback) {

        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }

        @Override
        public int checkPurchase(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String type, Bundle extras) {
            return null;
        }

        @Override
        public Bundle getBuyIntentExtras(int apiVersion, String packageName, String productId, String type, String developerPayload) {
            return null;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return null;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, List<String> productIds, String type, String skuDetailsJson, String extraData) {
            return null;
        }

        @Override
        public IBinder asBinder() {
            // There is no underlying binder, so the object cannot be written into a Parcel as a
            // live binder.
            return null;
        }
    }
}
