/*
 * Runs an HttpRequest over HttpURLConnection and hands the resulting HttpResponse to a
 * ResponseParser. execute goes through parse to doExecute. doExecute calls prepareConnection,
 * which checks the URL and protocol, opens the connection, applies this client's settings and then
 * the request's own settings. doExecute then writes the body, connects, confirms a status via
 * ensureResponse, and copies the status, body and headers into a response. The timeouts, redirect
 * flag, SSL factory and user agent belong to each instance, and setters change them for every
 * later request.
 */
package com.draratro.snei.np.android.sso.share.http;

import com.draratro.snei.np.android.sso.share.util.IoUtils;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {
    /**
     * Matched with case-sensitive equals. Any other protocol is rejected before a connection is
     * opened.
     */
    private static final String[] supportedProtocols = new String[]{"http", "https"};
    /**
     * Only these exact, case-sensitive names are stored as date headers. Other names are stored as
     * plain text.
     */
    private static final String[] dateHeaders = new String[]{"Date", "Last-Modified", "Expires"};

    private String userAgent;
    /**
     * 60 * 1000 = 60000 ms, the unit HttpURLConnection timeouts use.
     */
    private int connectTimeout = 60 * 1000;
    private int readTimeout = 60 * 1000;
    /**
     * Read once at construction from the JVM-wide default, so later changes to that default don't
     * reach existing clients.
     */
    private boolean followRedirects = HttpURLConnection.getFollowRedirects();
    private SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    private HttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static HttpClient create(String userAgent) {
        return new HttpClient(userAgent);
    }

    private HttpResponse doExecute(HttpRequest request) throws IOException {
        HttpURLConnection connection = null;
        OutputStream stream = null;

        try {
            request.seal();

            // Only failures up to the connect step are logged here.
            try {
                // If this throws, connection stays null, so the finally block's closeQuietly
                // returns at once.
                connection = prepareConnection(request);

                // A body is written only if the request enables output. A body set on a request
                // that doesn't enable output is never sent.
                if (connection.getDoOutput() && request.getBody() != null) {
                    try {
                        stream = connection.getOutputStream();
                        request.getBody().writeTo(stream);
                    } finally {
                        IoUtils.closeQuietly(stream);
                    }
                }

                // When a body was written, getOutputStream has already opened the connection, and
                // HttpURLConnection ignores this repeated connect.
                connection.connect();
            } catch (IOException e) {
                Logger.verboseFormat("NpHttp", "Connection error. exception=%s, msg=%s",
                        new Object[]{e.getClass().getSimpleName(), e.getMessage()});
                throw e;
            }

            ensureResponse(connection);

            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            RequestBody body = HttpStreams.responseBody(connection);
            HttpResponse response = new HttpResponse(responseCode, responseMessage, body);
            // HttpURLConnection maps the status line under a null key, which the check below
            // skips.
            for (Map.Entry<String, List<String>> headerEntry : connection.getHeaderFields().entrySet()) {
                String key = headerEntry.getKey();
                if (key == null) {
                    continue;
                }
                if (isDateHeader(key)) {
                    // Returns -1 when the value can't be parsed as a date. Such a header then
                    // falls through and is stored as plain text.
                    long timestamp = connection.getHeaderFieldDate(key, -1);
                    if (timestamp >= 0) {
                        // getHeaderField returns only the last value for the name, so a repeated
                        // date header becomes one DateHeader.
                        response.addDateHeader(key, connection.getHeaderField(key), timestamp);
                        continue;
                    }
                }
                for (String value : headerEntry.getValue()) {
                    response.addHeader(key, value);
                }
            }
            response.seal();
            return response;
        } finally {
            closeQuietly(connection);
        }
    }

    private static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Does nothing for a null connection. If the input stream can't be obtained, it returns
     * without closing anything.
     */
    private static void closeQuietly(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        InputStream inStream;
        try {
            inStream = HttpStreams.inputStream(connection);
        } catch (IOException e) {
            return;
        }
        IoUtils.closeQuietly(inStream);
    }

    /**
     * Exceptions from either the request or the parser reach execute's caller unchanged.
     */
    private <T> T parse(HttpRequest httpRequest, ResponseParser<T> parser) throws IOException {
        HttpResponse httpResponse = doExecute(httpRequest);
        return parser.parse(httpResponse);
    }

    private HttpURLConnection prepareConnection(HttpRequest httpRequest) throws IOException {
        URL url;
        try {
            url = new URL(httpRequest.getUrl());
        } catch (MalformedURLException e) {
            Logger.verboseFormat("NpHttp", "URL is malformed. url=%s", new Object[]{httpRequest.getUrl()});
            throw e;
        }
        String protocol = url.getProtocol();
        if (!isSupportedProtocol(protocol)) {
            Logger.verboseFormat("NpHttp", "Protocol is not supported. protocol=%s", new Object[]{protocol});
            throw new IllegalArgumentException(protocol + " protocol is not supported.");
        }
        HttpURLConnection connection = openConnection(url);
        applySettings(connection);
        // Runs after applySettings. A request header named User-Agent is set with
        // setRequestProperty, which replaces the value added there.
        httpRequest.applyTo(connection);

        return connection;
    }

    private void applySettings(HttpURLConnection connection) {
        connection.setConnectTimeout(getConnectTimeout());
        connection.setReadTimeout(getReadTimeout());
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(getFollowRedirects());
        // The SSL factory applies only to HTTPS connections. Passing it null makes
        // setSSLSocketFactory throw IllegalArgumentException.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(getSslSocketFactory());
        }
        if (userAgent != null) {
            connection.addRequestProperty("User-Agent", userAgent);
        }
    }

    private static boolean isSupportedProtocol(String protocol) {
        for (String supportedProtocol : supportedProtocols) {
            if (supportedProtocol.equals(protocol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Probes getResponseCode. On an IOException it logs, then asks once more. A second call that
     * yields a code of 0 or more returns normally and discards the first error. A negative code
     * throws the first error inside the try, where the Throwable catch logs it as a recovery error
     * and throws the first error again. Any other failure of the second call also throws the first
     * error.
     */
    private static void ensureResponse(HttpURLConnection connection) throws IOException {
        IOException error;
        try {
            connection.getResponseCode();
            return;
        } catch (IOException e) {
            Logger.verboseFormat("NpHttp", "An error has occurred in the first step. (exception=%s, msg=%s)",
                    new Object[]{e.getClass().getSimpleName(), e.getMessage()});
            error = e;
        }
        try {
            int statusCode = connection.getResponseCode();
            if (statusCode < 0) {
                Logger.verboseFormat("NpHttp", "Failed to recovery, throw the first step's exception. (statusCode=%d)",
                        new Object[]{statusCode});
                throw error;
            }
        } catch (Throwable e) {
            Logger.verboseFormat("NpHttp", "An error has occurred in the recovery step. (exception=%s, msg=%s)",
                    new Object[]{e.getClass().getSimpleName(), e.getMessage()});
            Logger.verboseFormat("NpHttp", "Failed to recovery, throw the first step's exception.", new Object[0]);
            throw error;
        }
    }

    private static boolean isDateHeader(String headerName) {
        for (String dateHeader : dateHeaders) {
            if (dateHeader.equals(headerName)) {
                return true;
            }
        }
        return false;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void reset() {
    }

    public <T> T execute(HttpRequest httpRequest, ResponseParser<T> parser) throws IOException {
        // The Leave line is logged only on success. An exception skips it.
        Logger.infoFormat("NpHttp", "Enter. url=%s", httpRequest.getUrl());
        T t = parse(httpRequest, parser);
        Logger.infoFormat("NpHttp", "Leave. url=%s", httpRequest.getUrl());
        return t;
    }

    /**
     * Sets both the connect and the read timeout to the same value in milliseconds.
     */
    public void setTimeout(int timeout) {
        this.connectTimeout = timeout;
        this.readTimeout = timeout;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean getFollowRedirects() {
        return followRedirects;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }
}
