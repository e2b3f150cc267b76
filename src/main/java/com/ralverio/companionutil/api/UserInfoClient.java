/*
 * Retrieves a user profile from a REST endpoint whose host template has its '*' replaced by the
 * environment string. getUserInfo sends a GET with the token in the X-NP-ACCESS-TOKEN header and
 * passes the connection to handleResponse, which parses a UserInfo from a 2xx JSON body or throws
 * an exception built from the status and error body. While a request runs, the connection field
 * holds it so disconnect can abort it; getUserInfo clears and disconnects it on every path.
 */
package com.ralverio.companionutil.api;

import android.net.Uri;
import android.os.Build;

import com.datatheorem.android.trustkit.TrustKit;
import com.ralverio.companionutil.CompanionLog;
import com.ralverio.companionutil.CompanionUtilDetailedException;
import com.ralverio.companionutil.CompanionUtilException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoClient {
    private String environment = "";
    private HttpsURLConnection connection;
    private static final String TAG = "b";

    public UserInfoClient(String environment) {
        this.connection = null;
        if (environment != null) {
            this.environment = environment;
        }

    }

    private UserInfo handleResponse(HttpURLConnection conn) throws IOException {
        UserInfo userInfo;
        int code = conn.getResponseCode();
        // Status classes come from integer division, e.g. 503 becomes 500; codes outside 100 to
        // 599 throw a plain CompanionUtilException instead of the detailed one.
        switch (code / 100 * 100) {
            case 100:
                CompanionLog.error(TAG, "got error response:" + code);
                throw this.buildErrorResponse(code, conn);
            case 200:
                CompanionLog.info(TAG, "got response successfully");
                userInfo = this.parseUserInfo(conn);
                return userInfo;
            case 300:
                CompanionLog.error(TAG, "got error response:" + code);
                throw this.buildErrorResponse(code, conn);
            case 400:
                CompanionLog.error(TAG, "got error response:" + code);
                throw this.buildErrorResponse(code, conn);
            case 500:
                CompanionLog.error(TAG, "got error response:" + code);
                throw this.buildErrorResponse(code, conn);
            default:
                CompanionLog.error(TAG, "got invalid response:" + code);
                throw new CompanionUtilException(code, "unexpected status code: " + code);
        }
    }

    /**
     * Returns a CompanionUtilDetailedException whose message embeds the raw body; a body such as
     * {"error":{"code":"42"}} also sets error code 42. With no error stream, readStream gives null
     * and the message becomes "unexpected response: null"; non-JSON bodies and non-numeric codes
     * fall back to the status-only form.
     */
    private CompanionUtilDetailedException buildErrorResponse(int statusCode, HttpURLConnection connection) {
        String response = "";
        try {
            response = readStream(connection.getErrorStream());
            if (response != null) {
                JSONObject obj = new JSONObject(response);
                int errorCode = Integer.parseInt(obj.getJSONObject("error").getString("code"));
                return new CompanionUtilDetailedException(statusCode, errorCode, "unexpected response: " + response);
            }
            else {
                return new CompanionUtilDetailedException(statusCode, "unexpected response: " + response);
            }
        } catch (JSONException e) {
            CompanionLog.notice(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            return new CompanionUtilDetailedException(statusCode, "unexpected response: " + response);

        } catch (Exception e) {
            CompanionLog.notice(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        return new CompanionUtilDetailedException(statusCode, "unexpected response: " + response);
    }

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
     * accountId, mAccountId, onlineId and region are required: if any is absent, getString throws
     * and the whole result is null. language is copied only when present. The availability flag is
     * true only when its field exists and getBoolean returns true, and a value getBoolean cannot
     * read also makes the result null. rawResponse keeps the full body text.
     */
    private UserInfo parseUserInfo(HttpURLConnection connection) {
        UserInfo userInfo = null;
        try {
            String received = readStream(connection.getInputStream());
            if (received != null) {
                JSONObject jsonObject = new JSONObject(received);
                userInfo = new UserInfo();
                userInfo.accountId = jsonObject.getString("accountId");
                userInfo.mAccountId = jsonObject.getString("mAccountId");
                userInfo.onlineId = jsonObject.getString("onlineId");
                userInfo.region = jsonObject.getString("region");
                if (jsonObject.has("language")) {
                    userInfo.language = jsonObject.getString("language");
                }

                if (jsonObject.has("ps4Available") && jsonObject.getBoolean("ps4Available")) {
                    userInfo.ps4Available = true;
                }
                else {
                    userInfo.ps4Available = false;
                }

                userInfo.rawResponse = received;
            }
        } catch (Exception e) {
            CompanionLog.notice(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            return null;
        }

        return userInfo;
    }

    /**
     * Uri.Builder encodes the whole URL as a path and Uri.decode undoes that, so the result is the
     * template URL with '*' replaced, followed by "?languageSet=accountSet2"; as with any
     * replaceAll replacement, a '$' or '\' in the environment is interpreted.
     */
    private String buildUrl() {
        String url = "https://vl.api.*.km.playstation.net/vl/api/v1/mobile/users/me/info".replaceAll(Pattern.quote("*"), this.environment);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.path(url);
        uriBuilder.appendQueryParameter("languageSet", "accountSet2");
        String uriData = Uri.decode(uriBuilder.toString());
        return uriData;
    }


    /**
     * Redirects are not followed, so 3xx responses become exceptions; both timeouts are 30000 ms,
     * and below API 24 TrustKit's socket factory for the host is set explicitly.
     */
    public UserInfo getUserInfo(String accessToken) throws IOException {
        HttpsURLConnection connection = null;
        UserInfo userInfo = null;
        try {
            URL url = new URL(this.buildUrl());
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(0x7530);
            connection.setReadTimeout(0x7530);
            connection.addRequestProperty("X-NP-ACCESS-TOKEN", accessToken);
            if (Build.VERSION.SDK_INT < 24) {
                connection.setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(url.getHost()));
            }

            this.connection = connection;
            userInfo = this.handleResponse(connection);
        } finally {
            // Cleared before disconnecting so a later disconnect call finds nothing to abort; this
            // runs even when handleResponse throws.
            this.connection = null;
            if (connection != null) {
                connection.disconnect();
            }

        }

        return userInfo;
    }

    /**
     * Aborts the request held by a running getUserInfo and does nothing when none is running;
     * exceptions from disconnect are logged rather than thrown.
     */
    public void disconnect() {
        try {
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }

        } catch (Exception e) {
            CompanionLog.notice(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }
}
