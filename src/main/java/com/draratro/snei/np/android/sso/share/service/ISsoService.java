/*
 * Defines a Binder IPC contract with two calls, request and validate, each taking an optional
 * Bundle. Callers get an ISsoService from Stub.asInterface. It returns the local object when the
 * binder lives in the same process, and otherwise wraps the binder in Proxy, which writes the
 * arguments into a Parcel and sends transaction code 1 or 2. On the serving side, Stub.onTransact
 * reads the same layout in the same order, calls the subclass's request or validate, and writes
 * the result into the reply. Default answers every call with null or false.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISsoService extends IInterface {
    Bundle request(Bundle request) throws RemoteException;

    boolean validate(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements ISsoService {
        /**
         * Returns the static Proxy.sDefaultImpl, which stays null until something assigns it.
         * While it is null, the proxies never fall back.
         */
        public static ISsoService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A null binder yields null. The descriptor string must match the one passed to
         * attachInterface in the Stub constructor, or the local lookup fails.
         */
        public static ISsoService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface localInterface = binder.queryLocalInterface("com.draratro.snei.np.android.sso.share.service.ISsoService");
            // queryLocalInterface only finds an object in the process that attached it, so
            // same-process callers skip parceling entirely.
            if (localInterface != null && localInterface instanceof ISsoService) {
                return (ISsoService)localInterface;
            }
            return new Proxy(binder);
        }

        public Stub() {
            // Registering under the descriptor is what lets asInterface find this object locally
            // instead of building a Proxy.
            this.attachInterface(this, "com.draratro.snei.np.android.sso.share.service.ISsoService");
        }

        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                // INTERFACE_TRANSACTION: answers with the interface descriptor
                case 1598968902: {
                    reply.writeString("com.draratro.snei.np.android.sso.share.service.ISsoService");
                    return true;
                }
                case 2: {
                    // Throws if the caller's leading interface token differs from this descriptor,
                    // so the Bundle is never read from a foreign transaction.
                    data.enforceInterface("com.draratro.snei.np.android.sso.share.service.ISsoService");
                    // The int before the Bundle is a presence flag: 0 means the caller passed
                    // null, and no Bundle bytes follow.
                    final int hasArgument = (data.readInt() != 0) ? 1 : 0;
                    Bundle bundle = null;
                    if (hasArgument != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    final boolean valid = this.validate(bundle);
                    reply.writeNoException();
                    // The boolean travels as int 1 or 0, and Proxy.validate reads it back as
                    // readInt() != 0.
                    reply.writeInt((int)(valid ? 1 : 0));
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.draratro.snei.np.android.sso.share.service.ISsoService");
                    final Bundle result = this.request((data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking this as a
                        // return value. The preceding 1 tells Proxy.request a Bundle follows.
                        result.writeToParcel(reply, 1);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
        }

        private static class Proxy implements ISsoService
        {
            /**
             * The remote binder that every transact call goes through, also handed back by
             * asBinder.
             */
            private IBinder mRemote;
            public static ISsoService sDefaultImpl;

            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public Bundle request(final Bundle bundle) throws RemoteException {
                // Both Parcels come from a shared pool, so the finally block recycles them on
                // every path, including thrown exceptions.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because Stub.onTransact calls
                    // enforceInterface before reading anything else.
                    data.writeInterfaceToken("com.draratro.snei.np.android.sso.share.service.ISsoService");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Falls back to the default implementation when the remote side does not handle the call
                    if (!this.mRemote.transact(1, data, reply, 0) && ISsoService.Stub.getDefaultImpl() != null) {
                        return ISsoService.Stub.getDefaultImpl().request(bundle);
                    }
                    // The reply begins with the exception header from writeNoException. This call
                    // rethrows a remote failure and must run before readInt to keep the read
                    // position aligned.
                    reply.readException();
                    return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public boolean validate(final Bundle bundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.draratro.snei.np.android.sso.share.service.ISsoService");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Code 2 selects the validate branch in Stub.onTransact. Code 1 is request.
                    if (!this.mRemote.transact(2, data, reply, 0) && ISsoService.Stub.getDefaultImpl() != null) {
                        return ISsoService.Stub.getDefaultImpl().validate(bundle);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: request returns null, validate returns false, and asBinder returns
     * null.
     */
    class Default implements ISsoService
    {
        @Override
        public Bundle request(final Bundle bundle) {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean validate(final Bundle bundle) {
            return false;
        }
    }
}
