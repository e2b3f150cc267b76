package com.draratro.snei.np.android.sso.client.internal.util;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.protocol.exception.SsoErrorResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;

/**
 * Turns the outcome of an operation into the result Bundle given to the caller.
 */
public class SsoResultMapper {

    /**
     * A result of the SSO service, as the caller gets it.
     */
    public static Bundle map(Bundle result) {
        // The caller gets its own bundle, so adding or removing keys there does not touch the
        // given one.
        return new Bundle(result);
    }

    /**
     * A failure as a result: "booleanResult" false and the result code under "9qz" (a cancel is
     * 0x800F0001); a server error also gives its status ("ndb"), code ("Lqz") and description
     * ("pob"). Other exceptions are thrown on to the caller.
     */
    public static Bundle mapError(Exception e) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        if (e instanceof OperationCanceledException) {
            bundle.putInt("9qz", -2146500607);
        } else if (e instanceof SsoProtocolException) {
            bundle.putInt("9qz", ((SsoProtocolException) e).getErrorCode());
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
            // Only reached for a protocol exception, so these fields come on top of the code and
            // message set above.
            if (e instanceof SsoErrorResponseException) {
                SsoErrorResponseException error = (SsoErrorResponseException) e;
                bundle.putInt("ndb", error.getStatusCode());
                bundle.putInt("Lqz", error.getServerErrorCode());
                bundle.putString("pob", error.getDescription());
            }
        } else {
            // Anything else, runtime exceptions included, goes back to the caller unchanged, and
            // no bundle is made.
            throw e;
        }
        return bundle;
    }
}
