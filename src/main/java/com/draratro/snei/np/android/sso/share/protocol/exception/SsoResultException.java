package com.draratro.snei.np.android.sso.share.protocol.exception;

/**
 * The sign-in server refused the operation.
 */
public class SsoResultException extends SsoProtocolException {
    public SsoResultException(int errorCode) {
        // Carries only the result code, so the message is that code in hex.
        super(errorCode);
    }
}
