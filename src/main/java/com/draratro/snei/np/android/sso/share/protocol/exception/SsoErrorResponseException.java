/*
 * Keeps the separate parts of an error answer from the sign-in server, next to the single result
 * code that its parent class carries. Callers read the status the thrower passed, the server's own
 * number and the description through the getters.
 */
package com.draratro.snei.np.android.sso.share.protocol.exception;

import com.draratro.snei.np.android.sso.share.model.ErrorCodes;

/**
 * The sign-in server answered with an error body ("error", "error_code", "error_description").
 */
public class SsoErrorResponseException extends SsoRequestException {
    private final int statusCode;
    private final int serverErrorCode;
    private final String description;

    public SsoErrorResponseException(int statusCode, int serverErrorCode, String error, String description) {
        // The result code comes from ErrorCodes.combine with a fixed base and the server's number,
        // and the error name becomes the message. The parser passes 0 when error_code is missing
        // or not a number.
        super(ErrorCodes.combine(-2147287040, serverErrorCode), error);
        this.statusCode = statusCode;
        this.serverErrorCode = serverErrorCode;
        this.description = description;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getServerErrorCode() {
        return serverErrorCode;
    }

    public String getDescription() {
        return description;
    }
}
