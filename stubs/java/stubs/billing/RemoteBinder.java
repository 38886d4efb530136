/*
 * Part of the billing stand-in: how a service in another process is reached. It has no local
 * interface, so BillingService.Stub.asInterface wraps it in a Proxy, and it hands each transaction
 * to the service's binder, whose onTransact reads it.
 */
package stubs.billing;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteBinder extends Binder {
    private final Binder service;

    public RemoteBinder(Binder service) {
        this.service = service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Waits on the caller's thread even for FLAG_ONEWAY, unlike a binder to another process.
        return service.transact(code, data, reply, flags);
    }
}
