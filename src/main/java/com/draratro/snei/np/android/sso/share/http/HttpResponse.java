/*
 * Holds the status code, status message and body of a received response, plus headers from
 * HttpMessage. In the shown code only HttpClient builds it.
 */
package com.draratro.snei.np.android.sso.share.http;

public class HttpResponse extends HttpMessage {
    private final int statusCode;
    private final String statusMessage;
    private final RequestBody body;

    HttpResponse(int statusCode, String statusMessage, RequestBody body) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public RequestBody getBody() {
        return body;
    }
}
