/*
 * Configures the shared request base for GET: the connection reads a response but writes no body,
 * since isDoOutput returns false.
 */
package com.draratro.snei.np.android.sso.share.http.request;

/**
 * A GET request.
 */
public class HttpRequest extends com.draratro.snei.np.android.sso.share.http.HttpRequest {
    public HttpRequest(String url) {
        super(url);
    }

    @Override
    protected String getMethod() {
        return "GET";
    }

    @Override
    protected boolean isDoInput() {
        return true;
    }

    @Override
    protected boolean isDoOutput() {
        return false;
    }
}
