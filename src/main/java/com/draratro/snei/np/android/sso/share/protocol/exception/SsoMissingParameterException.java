package com.draratro.snei.np.android.sso.share.protocol.exception;

/**
 * A response does not carry a parameter it must have.
 */
public class SsoMissingParameterException extends SsoProtocolException {
    public SsoMissingParameterException(String name) {
        // One fixed result code for every parameter. The name is only the message.
        super(-2146303999, name);
    }
}
