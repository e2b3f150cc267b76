/*
 * Base of the sign-in protocol exceptions. Every constructor funnels into the four-argument one,
 * which keeps the result code and puts it at the front of the message.
 */
package com.draratro.snei.np.android.sso.share.protocol.exception;

/**
 * An error of the sign-in protocol, carrying its result code (see ResultCode).
 */
public class SsoProtocolException extends Exception {
    private final int errorCode;

    public SsoProtocolException(int errorCode) {
        this(errorCode, null, null);
    }

    public SsoProtocolException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public SsoProtocolException(int errorCode, Throwable cause) {
        this(errorCode, null, cause);
    }

    public SsoProtocolException(int errorCode, String message, Throwable cause) {
        // %08x prints the int as eight unsigned hex digits, so code 1 with message "state" gives
        // "0x00000001 state". A null message leaves only the code.
        super(String.format("0x%08x%s", errorCode, message == null ? "" : " " + message), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
