/*
 * Carries the code and state taken from an authorize redirect; only this package can build one or
 * read its state.
 */
package com.draratro.snei.np.android.sso.share.protocol.data;

import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.protocol.exception.SsoMissingParameterException;

/**
 * The parameters of the redirect that ends an authorize request.
 */
public class AuthorizeResponse {
    private final String code;
    private final String state;

    AuthorizeResponse(String code, String state) {
        this.code = code;
        this.state = state;
    }

    /**
     * An absent or empty code throws instead of returning, so callers never get null here.
     */
    public String getCode() throws SsoMissingParameterException {
        if (TextUtils.isEmpty(code)) {
            throw new SsoMissingParameterException("code");
        }
        return code;
    }

    String getState() {
        return state;
    }
}
