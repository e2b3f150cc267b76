package com.draratro.snei.np.android.sso.share.protocol.exception;

import com.draratro.snei.np.android.sso.share.model.ErrorCodes;

/**
 * The sign-in server answered a request with an error status.
 */
public class SsoRequestException extends SsoProtocolException {
    public SsoRequestException(int statusCode) {
        // The HTTP status goes into the result code and also into the message.
        super(ErrorCodes.combine(-2146238464, statusCode), "status " + statusCode);
    }

    protected SsoRequestException(int errorCode, String message) {
        super(errorCode, message);
    }
}
