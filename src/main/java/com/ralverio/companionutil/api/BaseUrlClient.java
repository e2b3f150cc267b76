/*
 * Fetches a service's base URL from a REST endpoint whose host template has its '*' replaced by
 * the environment string. fetchBaseUrl appends the URL-encoded service ID, sends an authorized GET
 * and passes the connection to handleResponse, which parses the "url" field on 2xx or throws a
 * CompanionHttpException built from the error body otherwise. Read and JSON failures on the
 * success path are logged and give a null result rather than an exception.
 */
package com.ralverio.companionutil.api;

import android.os.Build;

import com.datatheorem.android.trustkit.TrustKit;
import com.ralverio.companionutil.CompanionHttpException;
import com.ralverio.companionutil.CompanionLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUrlClient {
    /**
     * Stays empty when the constructor is given null.
     */
    private String environment = "";
    private HttpURLConnection connection;
    private static final String TAG = "d";

    public BaseUrlClient(String environment) {
        this.connection = null;
        if (environment != null) {
            this.environment = environment;
        }
    }

    private BaseUrlResult handleResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Integer division rounds the status to its class: 404 becomes 400 and 201 becomes 200.
        // 1xx and 3xx count as errors, and codes outside 100 to 599 take the default branch.
        switch (code / 100 * 100) {
            case 100:
                CompanionLog.error(TAG, "got error response:" + code);
                throw this.buildErrorResponse(code, connection);
            case 200:
                CompanionLog.info(TAG, "got response successfully");
                BaseUrlResult result = this.parseBaseUrl(connection);
                return result;
            case 300:
                CompanionLog.error(TAG, "got error response:" + code);
                throw this.buildErrorResponse(code, connection);
            case 400:
                CompanionLog.error(TAG, "got error response:" + code);
                throw this.buildErrorResponse(code, connection);
            case 500:
                CompanionLog.error(TAG, "got error response:" + code);
                throw this.buildErrorResponse(code, connection);
            default:
                CompanionLog.error(TAG, "got invalid response:" + code);
                throw new CompanionHttpException("unexpected status code", code);
        }
    }

    /**
     * Returns the exception rather than throwing it. A body like
     * {"error":{"code":"123","message":"m"}} fills in the error code and message; a missing or
     * empty error stream, invalid JSON, a missing field or a non-numeric code falls back to the
     * constructor without them.
     */
    private CompanionHttpException buildErrorResponse(int statusCode, HttpURLConnection connection) {
        CompanionHttpException baseException = null;
        String retryAfter = this.getRetryAfter(statusCode, connection);
        String response = "";

        try {
            response = readStream(connection.getErrorStream());
            if (response != null) {
                JSONObject errorObject = (new JSONObject(response)).getJSONObject("error");
                int errorCode = Integer.parseInt(errorObject.getString("code"));
                String mseesage = errorObject.getString("message");
                baseException = new CompanionHttpException(response, statusCode, errorCode, mseesage, retryAfter);
            }
            else {
                baseException = new CompanionHttpException(response, statusCode, retryAfter);
            }
        } catch (JSONException e) {
            CompanionLog.notice(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            baseException = new CompanionHttpException(response, statusCode, retryAfter);
        } catch (Exception e) {
            CompanionLog.notice(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            baseException = new CompanionHttpException(response, statusCode, retryAfter);
        }

        return baseException;
    }

    private String buildBaseUrl() {
        // Pattern.quote is needed because replaceAll reads its first argument as a regex, in which
        // * is special; the environment is the replacement string, so a '$' or '\' in it is
        // interpreted rather than copied.
        return "https://asm.*.community.playstation.net/asm/v1/apps/me/baseUrls/".replaceAll(Pattern.quote("*"), this.environment);
    }

    /**
     * Reads the stream in 1024-byte chunks and decodes it as UTF-8; returns null for a null
     * stream, an empty body or a read error, and closes the input on every path past the null
     * check.
     */
    private String readStream(InputStream in) {
        String json = null;
        if (in == null) {
            return null;
        }

        try {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }

                if (out.size() > 0) {
                    json = new String(out.toByteArray(), "UTF-8");
                }
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    CompanionLog.notice(TAG, "close(in) failed:" + e.getMessage());
                }

                try {
                    out.close();
                } catch (IOException e) {
                    CompanionLog.notice(TAG, "close(out) failed:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            CompanionLog.notice(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return json;
    }

    /**
     * Returns null when the body is empty or unreadable, is not JSON, or has no "url" field.
     */
    private BaseUrlResult parseBaseUrl(HttpURLConnection connection) {
        BaseUrlResult baseUrlResult = null;
        try {
            String received = readStream(connection.getInputStream());
            if (received != null) {
                JSONObject jsonObject = new JSONObject(received);
                baseUrlResult = new BaseUrlResult();
                baseUrlResult.url = jsonObject.getString("url");
            }
        } catch (Exception e) {
            CompanionLog.notice(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            return null;
        }

        return baseUrlResult;
    }

    /**
     * Only a 429 response yields a value, taken from the X-RateLimit-Next-Available header; other
     * codes give null.
     */
    private String getRetryAfter(int statusCode, HttpURLConnection connection) {
        String retryAfter = null;
        switch (statusCode) {
            case 429:
                retryAfter = connection.getHeaderField("X-RateLimit-Next-Available");
                break;
            default:
                break;
        }
        return retryAfter;
    }

    /**
     * The service ID is form-encoded, so "a b" becomes "a+b". Redirects are not followed, so a 3xx
     * reaches handleResponse and becomes an exception; both timeouts are 30000 ms.
     */
    public BaseUrlResult fetchBaseUrl(String accessToken, String serviceId) throws IOException {
        HttpsURLConnection connection = null;
        BaseUrlResult baseUrlResult = null;

        try {
            URL url = new URL(this.buildBaseUrl() + URLEncoder.encode(serviceId, "UTF-8"));
            connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(0x7530);
            connection.setReadTimeout(0x7530);
            connection.addRequestProperty("Authorization", "Bearer " + accessToken);
            // Below API 24 the TrustKit pinning socket factory for this host is set explicitly;
            // from API 24 the default factory stays.
            if (Build.VERSION.SDK_INT < 24) {
                connection.setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(connection.getURL().getHost()));
            }

            this.connection = connection;
            baseUrlResult = this.handleResponse(connection);
        } finally {
            // Runs even when handleResponse throws, so the field is cleared and the connection
            // released on every path.
            this.connection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }

        return baseUrlResult;
    }
}
