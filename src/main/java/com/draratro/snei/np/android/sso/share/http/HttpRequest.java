/*
 * Supplies the URL, method, input/output flags, body and headers that HttpClient applies to a
 * connection. Subclasses choose the method and flags.
 */
package com.draratro.snei.np.android.sso.share.http;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

public abstract class HttpRequest extends HttpMessage {
    private final String url;
    private RequestBody body;

    protected HttpRequest(String url) {
        this.url = url;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    protected abstract String getMethod();

    public String getUrl() {
        return url;
    }

    public RequestBody getBody() {
        return body;
    }

    protected abstract boolean isDoInput();

    protected abstract boolean isDoOutput();

    /**
     * setRequestMethod throws ProtocolException for a method HttpURLConnection doesn't support.
     */
    void applyTo(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod(getMethod());
        connection.setDoInput(isDoInput());
        connection.setDoOutput(isDoOutput());

        if (body != null) {
            // Set before the header loop, so an explicit Content-Type header replaces this value.
            connection.setRequestProperty("Content-Type", body.getContentType());
        }
        for (Header header : getHeaders()) {
            // setRequestProperty replaces earlier values, so among duplicate header names the last
            // one wins.
            connection.setRequestProperty(header.getName(), header.getValue());
        }
    }
}
