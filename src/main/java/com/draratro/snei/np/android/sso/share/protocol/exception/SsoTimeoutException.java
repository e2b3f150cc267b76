package com.draratro.snei.np.android.sso.share.protocol.exception;

/**
 * The sign-in server could not be reached or did not answer in time.
 */
public class SsoTimeoutException extends SsoProtocolException {
    public SsoTimeoutException(int errorCode, Throwable cause) {
        // No message: the text is the hex code, and the cause keeps the failure.
        super(errorCode, cause);
    }
}
