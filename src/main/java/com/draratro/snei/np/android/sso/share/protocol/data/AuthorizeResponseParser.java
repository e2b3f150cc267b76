package com.draratro.snei.np.android.sso.share.protocol.data;

import android.net.Uri;

import com.draratro.snei.np.android.sso.share.protocol.exception.SsoErrorResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoInvalidResponseException;

/**
 * Reads the redirect URI that the sign-in server sends back: "code" and "state", or "error" with
 * "error_code" and "error_description".
 */
public class AuthorizeResponseParser {

    /**
     * An "error" parameter wins over "code". Such a redirect becomes an exception with status 302
     * instead of a response.
     */
    public static AuthorizeResponse parse(Uri uri) throws SsoErrorResponseException {
        String error = uri.getQueryParameter("error");
        if (error != null) {
            int code = 0;
            try {
                // A missing error_code also lands in the catch, since parseInt(null) throws
                // NumberFormatException, so the code stays 0.
                code = Integer.parseInt(uri.getQueryParameter("error_code"));
            } catch (NumberFormatException e) {
                // no numeric code: the module code alone is reported
            }
            throw new SsoErrorResponseException(302, code, error, uri.getQueryParameter("error_description"));
        }
        return new AuthorizeResponse(uri.getQueryParameter("code"), uri.getQueryParameter("state"));
    }

    /**
     * statusCode only goes into the exception. A null state gives reason 1, a missing value. An
     * empty state is accepted.
     */
    public static String getState(AuthorizeResponse response, int statusCode) throws SsoInvalidResponseException {
        if (response.getState() == null) {
            throw new SsoInvalidResponseException(statusCode, 1);
        }
        return response.getState();
    }
}
