/*
 * Defines a one-way-result Binder callback, onResult, which carries an optional request Bundle and
 * an optional response Bundle to a listener. It follows the same Stub and Proxy pattern as
 * ISsoService. Proxy writes the interface token, then a presence flag and Bundle for the request,
 * then the same for the response, and sends transaction code 1. Stub.onTransact reads those values
 * in that order and calls onResult, then writes only an exception header. Default ignores every
 * call.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISsoServiceResponse extends IInterface {
    void onResult(Bundle request, Bundle response) throws RemoteException;

    abstract class Stub extends Binder implements ISsoServiceResponse {
        /**
         * Null binder gives null. A same-process binder is returned as itself, and anything else
         * is wrapped in Proxy.
         */
        public static ISsoServiceResponse asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface localInterface = binder.queryLocalInterface("com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse");
            if (localInterface != null && localInterface instanceof ISsoServiceResponse) {
                return (ISsoServiceResponse)localInterface;
            }
            return new Proxy(binder);
        }

        public static ISsoServiceResponse getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            this.attachInterface(this, "com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse");
        }

        /**
         * The Stub itself is the Binder object that callers receive and pass across processes.
         */
        public IBinder asBinder() {
            return (IBinder)this;
        }

        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Code 1 is the only method code. Other codes go through the interface-descriptor
            // check or Binder's default handling.
            if (code == 1) {
                data.enforceInterface("com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse");
                Bundle response = null;
                // The request must be read before the response, because Proxy.onResult writes them
                // in that order. Each is preceded by its own 0/1 presence flag.
                final Bundle request = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                if (data.readInt() != 0) {
                    response = Bundle.CREATOR.createFromParcel(data);
                }
                this.onResult(request, response);
                // Nothing but the exception header is written, since onResult returns void. Proxy
                // reads exactly this header.
                reply.writeNoException();
                return true;
            }
            // INTERFACE_TRANSACTION: answers with the interface descriptor
            if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString("com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse");
            return true;
        }

        private static class Proxy implements ISsoServiceResponse
        {
            private IBinder mRemote;
            /**
             * Read only through Stub.getDefaultImpl. Fallback happens only when this is non-null
             * and transact reports the code was not handled.
             */
            public static ISsoServiceResponse sDefaultImpl;

            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onResult(final Bundle bundle, final Bundle bundle2) throws RemoteException {
                // The first argument is the request and the second is the response. Each is
                // null-flagged separately, so either can be absent on its own.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    if (bundle2 != null) {
                        data.writeInt(1);
                        bundle2.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Falls back to the default implementation when the remote side does not handle the call
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onResult(bundle, bundle2);
                    }
                    else {
                        // Rethrows any exception the remote onResult reported. There is no return
                        // value to read after it.
                        reply.readException();
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Accepts and discards results, and asBinder returns null.
     */
    class Default implements ISsoServiceResponse
    {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onResult(final Bundle bundle, final Bundle bundle2) {
        }
    }
}
