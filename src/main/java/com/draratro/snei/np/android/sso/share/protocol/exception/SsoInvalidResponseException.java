package com.draratro.snei.np.android.sso.share.protocol.exception;

import com.draratro.snei.np.android.sso.share.model.ErrorCodes;

/**
 * A response of the sign-in server (for example a redirect) lacks a value or holds a wrong one;
 * reason 1 is a missing value, 2 a value that does not match the request, 3 an unreadable body.
 */
public class SsoInvalidResponseException extends SsoProtocolException {
    public SsoInvalidResponseException(int statusCode, int reason) {
        this(statusCode, reason, null);
    }

    public SsoInvalidResponseException(int statusCode, int reason, Throwable cause) {
        // The reason goes into the result code. The status code appears only in the message, as
        // "status 302" for example.
        super(ErrorCodes.combine(-2146304000, reason), "status " + statusCode, cause);
    }
}
