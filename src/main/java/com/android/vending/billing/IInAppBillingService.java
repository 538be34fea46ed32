/*
 * Declares the four billing calls and the Binder plumbing that carries them between processes. The
 * app side gets an IInAppBillingService from asInterface, and each Proxy method marshals its
 * arguments into a Parcel and sends it with a transaction code. The service side's Stub.onTransact
 * matches the code, reads the arguments back in the same order and calls the abstract method. It
 * then writes a no-exception header followed by the result. Both sides must keep the same
 * descriptor, transaction codes and argument order. Bundle results travel behind an int flag so
 * that null survives the trip.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Play Store's in-app billing service, version 3, as the app binds it (action
 * "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending").
 * Written out as the Java an AIDL compiler makes of its interface: the calls, a Stub that a service returns from
 * onBind, and a Proxy that makes the calls over the service's Binder. Only the calls the app makes are here; each
 * keeps its transaction number in the service's interface (getSkuDetails, number 2, is not called).
 */
public interface IInAppBillingService extends IInterface {
    /**
     * Returns the service's response code; IabHelper treats 0 as success and anything else as a
     * failure reason.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * Token written first into every request by the Proxy and checked by enforceInterface; it
         * is also the key queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * These codes must match the remote service's numbering, so the gap after
         * FIRST_CALL_TRANSACTION stays. Closing it would make getBuyIntent send
         * FIRST_CALL_TRANSACTION + 1 and run a different call on the service.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering this Stub under DESCRIPTOR lets queryLocalInterface return it
            // in-process, so asInterface hands back the object itself instead of wrapping it in a
            // Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder: itself when it is in this process, else a Proxy over the binder. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                // A null binder gives a null service; IabHelper checks for this and reports
                // billing as unavailable.
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface name with the same descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isBillingSupported: {
                    // Rejects a Parcel whose leading token differs from DESCRIPTOR by throwing
                    // SecurityException, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads follow the Proxy's
                    // write order: int version, package, type.
                    int result = isBillingSupported(data.readInt(), data.readString(), data.readString());
                    // The header must come before the result, because the Proxy's readException
                    // consumes it first and rethrows any exception the service wrote instead.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_consumePurchase: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = consumePurchase(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Codes this interface does not define fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes 1 and then the bundle, or a single 0 for null; readBundle reads the flag first,
         * so a null result comes back as null rather than an empty Bundle.
         */
        private static void writeBundle(Parcel reply, Bundle bundle) {
            if (bundle != null) {
                reply.writeInt(1);
                bundle.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        private static class Proxy implements IInAppBillingService {
            /**
             * The service's binder; every call goes through it, and asBinder returns it so the
             * connection can be identified.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                // Both Parcels come from the system pool, and the finally block returns them even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Flags 0 make a two-way call that blocks the calling thread until the service
                    // writes its reply.
                    mRemote.transact(TRANSACTION_isBillingSupported, data, reply, 0);
                    // Rethrows an exception the service wrote; otherwise it skips the header so
                    // the next read is the result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    // The payload goes last, matching the fifth readString in the Stub's
                    // getBuyIntent case.
                    data.writeString(developerPayload);
                    mRemote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // A null token is written by writeString and read back as null on the other
                    // side.
                    data.writeString(continuationToken);
                    mRemote.transact(TRANSACTION_getPurchases, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseToken);
                    mRemote.transact(TRANSACTION_consumePurchase, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static Bundle readBundle(Parcel reply) {
                // Example: a reply of flag 1 followed by a bundle gives that Bundle; a reply
                // holding only 0 gives null.
                return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            }
        }
    }
}
