package com.draratro.snei.np.android.sso.share.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Carries an {@link ISsoServiceResponse} binder in a Bundle or Intent extra (key "TnA"), so the SSO
 * service and its screens can answer the request that held it.
 */
public class SsoServiceResponse implements Parcelable {
    private final ISsoServiceResponse response;

    public SsoServiceResponse(ISsoServiceResponse response) {
        this.response = response;
    }

    /**
     * Delivers the answer to the requesting client.
     */
    public void onResult(Bundle request, Bundle result) throws RemoteException {
        // Throws RemoteException when the requesting process is gone, and the caller must handle
        // it.
        response.onResult(request, result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the binder is written. CREATOR rebuilds an interface on it, so onResult on the
        // unparcelled copy reaches the holder of the binder.
        dest.writeStrongBinder(response.asBinder());
    }

    public static final Creator<SsoServiceResponse> CREATOR = new Creator<SsoServiceResponse>() {
        @Override
        public SsoServiceResponse createFromParcel(Parcel source) {
            IBinder binder = source.readStrongBinder();
            return new SsoServiceResponse(ISsoServiceResponse.Stub.asInterface(binder));
        }

        @Override
        public SsoServiceResponse[] newArray(int size) {
            return new SsoServiceResponse[size];
        }
    };
}
