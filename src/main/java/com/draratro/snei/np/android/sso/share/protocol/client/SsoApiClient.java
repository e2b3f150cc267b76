/*
 * Talks to the sign-in server: it builds authorize and sign-out URIs for pages, and sends token,
 * code and sign-out requests directly. Every request goes to the scheme and host of the given url
 * through getServerUri, so any path in that url is dropped. The URI builders share authorize,
 * which also writes the state and client id into the SsoRequestParams; requestAuthCode depends on
 * that, comparing the returned state with the one written. All network calls go through send with
 * redirects off, and the token calls share requestToken, which turns the JSON answer into a
 * TokenResult or a protocol exception.
 */
package com.draratro.snei.np.android.sso.share.protocol.client;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.snei.np.android.sso.share.http.HttpClient;
import com.draratro.snei.np.android.sso.share.http.HttpRequest;
import com.draratro.snei.np.android.sso.share.http.HttpResponse;
import com.draratro.snei.np.android.sso.share.http.HttpStreams;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthRequest;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthorizeResponse;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthorizeResponseParser;
import com.draratro.snei.np.android.sso.share.protocol.data.TokenResult;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoErrorResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoInvalidResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoRequestException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoTimeoutException;
import com.draratro.snei.np.android.sso.share.util.Hex;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client of the sign-in server (OAuth 2.0 authorization code flow). The url argument is the
 * server's base URL, the current user id of the session.
 */
public class SsoApiClient {

    /**
     * Name of the cookie that extractSessionToken looks for; it is matched case-sensitively.
     */
    private static final String SESSION_COOKIE = "session";

    /**
     * A POST of form fields.
     */
    private static class FormRequest extends HttpRequest {
        FormRequest(String url, Uri.Builder fields) {
            super(url);
            // The fields become the form body, for example
            // grant_type=refresh_token&refresh_token=abc&client_id=app, encoded as UTF-8.
            byte[] data = fields.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8);
            setBody(new HttpStreams.ByteBody(data, "application/x-www-form-urlencoded"));
        }

        @Override
        protected String getMethod() {
            return "POST";
        }

        @Override
        protected boolean isDoInput() {
            return true;
        }

        @Override
        protected boolean isDoOutput() {
            return true;
        }
    }

    public static Uri getServerUri(String url) {
        Uri uri = Uri.parse(url);
        return new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority()).build();
    }

    /**
     * The sign-in page, where the server keeps its session cookie.
     */
    public static Uri getCookieUri(String url) {
        return getServerUri(url).buildUpon().appendPath("signin").build();
    }

    public static Uri buildAuthorizeUri(String url, String responseType, AuthRequest request, SsoRequestParams params) {
        return authorize(url, responseType, request, params).build();
    }

    /**
     * The authorize URI that makes the server ask for the credentials again.
     */
    public static Uri buildLoginAuthorizeUri(String url, String responseType, AuthRequest request,
                                             SsoRequestParams params) {
        // prompt=login is appended after the caller's extra parameters, so it comes last in the
        // query.
        return authorize(url, responseType, request, params).appendQueryParameter("prompt", "login").build();
    }

    public static Uri buildClientAuthorizeUri(String url, String deviceId, String responseType, AuthRequest request,
                                              SsoRequestParams params) {
        return authorize(url, responseType, request, params).appendQueryParameter("device_id", deviceId).build();
    }

    public static Uri buildSignOutUri(String url, AuthRequest request, SsoRequestParams params) {
        return getServerUri(url).buildUpon().appendPath("signout")
                .appendQueryParameter("client_id", request.getClientId())
                .appendQueryParameter("service_entity", request.getServiceEntity()).build();
    }

    /**
     * Starts an authorize URI; a state is made for the request when it has none.
     */
    private static Uri.Builder authorize(String url, String responseType, AuthRequest request, SsoRequestParams params) {
        // The state is filled in on the caller's params so that a later redirect can be checked
        // against it; an existing state is reused unchanged.
        if (TextUtils.isEmpty(params.getState())) {
            params.setState(UUID.randomUUID().toString());
        }
        // Also records the client id on the params, overwriting any earlier value.
        params.setClientId(request.getClientId());
        Uri.Builder builder = getServerUri(url).buildUpon().appendEncodedPath("oauth/authorize")
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("client_id", request.getClientId())
                .appendQueryParameter("redirect_uri", request.getRedirectUri())
                .appendQueryParameter("service_entity", request.getServiceEntity())
                .appendQueryParameter("state", params.getState());
        if (!TextUtils.isEmpty(request.getScope())) {
            builder.appendQueryParameter("scope", request.getScope());
        }
        if (!TextUtils.isEmpty(params.getAppId())) {
            builder.appendQueryParameter("app_id", params.getAppId());
        }
        // Values are appended, not replaced, so a key already set above appears twice in the
        // query.
        for (Map.Entry<String, String> e : params.getQueryParameters().entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder;
    }

    /**
     * Ends the client's session on the server; the answer is not read.
     */
    public static void signOut(String url, AuthRequest request, SsoRequestParams params, SSLSocketFactory factory)
            throws SsoTimeoutException {
        // Only a timeout or I/O failure is reported; any status the server returns is ignored.
        send(new com.draratro.snei.np.android.sso.share.http.request.HttpRequest(
                buildSignOutUri(url, request, params).toString()), factory);
    }

    /**
     * Asks for an authorization code with the server's session cookie, without any page.
     */
    public static String requestAuthCode(String url, AuthRequest request, SsoRequestParams params, String cookie,
                                         SSLSocketFactory factory) throws SsoProtocolException {
        HttpRequest get = new com.draratro.snei.np.android.sso.share.http.request.HttpRequest(
                buildAuthorizeUri(url, "code", request, params).toString());
        // The session cookie takes the place of the sign-in page: with it the server can answer
        // with a redirect straight away.
        get.addHeader("Cookie", cookie);
        HttpResponse response = send(get, factory);
        // Redirects are off in send, so the 302 and its Location header arrive here. Any other
        // status, or a 302 without Location, is a request error carrying that status.
        if (response.getStatusCode() != 302 || response.getHeader("Location") == null) {
            throw new SsoRequestException(response.getStatusCode());
        }
        AuthorizeResponse authorize = AuthorizeResponseParser.parse(Uri.parse(response.getHeader("Location").getValue()));
        // The state was set by authorize while building the URI above, so it is never null here; a
        // state that differs throws with code 2.
        if (!params.getState().equals(AuthorizeResponseParser.getState(authorize, 302))) {
            throw new SsoInvalidResponseException(302, 2);
        }
        // Throws SsoMissingParameterException when the redirect carries no code.
        return authorize.getCode();
    }

    /**
     * The value of the server's session cookie in a Cookie header value, or null.
     */
    public static String extractSessionToken(String cookies) {
        if (TextUtils.isEmpty(cookies)) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            // Splitting with a limit of 2 keeps '=' inside the value: "a=1; session=xy=; b=2"
            // yields "xy=". The first session cookie found wins.
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                return pair[1];
            }
        }
        // A header with no session cookie gives null, as does an empty header.
        return null;
    }

    public static TokenResult requestTokenWithSession(String url, AuthRequest request, SsoRequestParams params,
                                                      String sessionToken, SSLSocketFactory factory)
            throws SsoProtocolException {
        return requestToken(url, request, params, factory,
                new Uri.Builder().appendQueryParameter("grant_type", "session_token")
                        .appendQueryParameter("session_token", sessionToken));
    }

    public static TokenResult requestTokenWithRefreshToken(String url, AuthRequest request, SsoRequestParams params,
                                                           String refreshToken, SSLSocketFactory factory)
            throws SsoProtocolException {
        return requestToken(url, request, params, factory,
                new Uri.Builder().appendQueryParameter("grant_type", "refresh_token")
                        .appendQueryParameter("refresh_token", refreshToken));
    }

    public static TokenResult exchangeAuthCode(String url, AuthRequest request, SsoRequestParams params,
                                               String code, SSLSocketFactory factory) throws SsoProtocolException {
        // The redirect_uri is sent again with the code, as it was given in the authorize request.
        return requestToken(url, request, params, factory,
                new Uri.Builder().appendQueryParameter("grant_type", "authorization_code")
                        .appendQueryParameter("code", code)
                        .appendQueryParameter("redirect_uri", request.getRedirectUri()));
    }

    /**
     * Reads the account from the id token: its subject is the account name, and the hex SHA-256 of
     * the subject is the account id (the account digest).
     */
    public static SignInResult getSignInResult(String url, TokenResult tokenResult)
            throws NoSuchAlgorithmException, SsoInvalidResponseException {
        String subject;
        try {
            String[] parts = tokenResult.idToken.split("\\.");
            // The payload is the second dot-separated part, in unpadded URL-safe Base64. A null
            // token, a token with fewer than two parts, or bad Base64 throws a RuntimeException
            // that is caught below.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            subject = new JSONObject(new String(payload, StandardCharsets.UTF_8)).getString("sub");
        } catch (RuntimeException | JSONException e) {
            // Any failure to read the subject becomes an invalid-response error with code 3, as if
            // the server's 200 answer were malformed.
            throw new SsoInvalidResponseException(200, 3, e);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(subject.getBytes(StandardCharsets.UTF_8));
        // accountId is the hex of the SHA-256 of the UTF-8 subject, so the same subject always
        // maps to the same id.
        return new SignInResult(subject, Hex.toHex(digest));
    }

    private static TokenResult requestToken(String url, AuthRequest request, SsoRequestParams params,
                                            SSLSocketFactory factory, Uri.Builder fields) throws SsoProtocolException {
        // client_id goes after the grant fields; the secret and the scope are added only when they
        // are non-empty.
        fields.appendQueryParameter("client_id", request.getClientId());
        if (!TextUtils.isEmpty(params.getClientSecret())) {
            fields.appendQueryParameter("client_secret", params.getClientSecret());
        }
        if (!TextUtils.isEmpty(request.getScope())) {
            fields.appendQueryParameter("scope", request.getScope());
        }
        String tokenUrl = getServerUri(url).buildUpon().appendEncodedPath("oauth/token").build().toString();
        HttpResponse response = send(new FormRequest(tokenUrl, fields), factory);
        JSONObject json;
        try {
            json = new JSONObject(readBody(response));
        } catch (JSONException | IOException e) {
            // A body that is not JSON is reported by status: a non-2xx status gives a request
            // error with that status, and a 2xx status gives an invalid-response error with code
            // 3.
            if (response.getStatusCode() / 100 != 2) {
                throw new SsoRequestException(response.getStatusCode());
            }
            throw new SsoInvalidResponseException(response.getStatusCode(), 3, e);
        }
        // Dividing the status by 100 groups codes, so any status from 200 to 299 counts as
        // success. A JSON error body yields a server error with its error_code (0 when absent),
        // error and error_description.
        if (response.getStatusCode() / 100 != 2) {
            throw new SsoErrorResponseException(response.getStatusCode(), json.optInt("error_code"),
                    json.optString("error"), json.optString("error_description"));
        }
        // A success without an access_token throws with code 1.
        if (TextUtils.isEmpty(json.optString("access_token"))) {
            throw new SsoInvalidResponseException(response.getStatusCode(), 1);
        }
        // expires_in is in seconds from now: 3600 gives the current time plus 3,600,000 ms, and
        // when it is absent the expiry is the current time. scope, id_token and refresh_token are
        // null when absent.
        return new TokenResult(json.optString("access_token"),
                System.currentTimeMillis() + json.optLong("expires_in") * 1000L, json.optString("scope", null),
                json.optString("id_token", null), json.optString("refresh_token", null));
    }

    private static HttpResponse send(HttpRequest request, SSLSocketFactory factory) throws SsoTimeoutException {
        HttpClient client = HttpClient.create(null);
        // Redirects must not be followed, so that requestAuthCode can read the 302 and its
        // Location itself.
        client.setFollowRedirects(false);
        if (factory != null) {
            client.setSslSocketFactory(factory);
        }
        try {
            return client.execute(request, response -> response);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so it must be caught first to get its own
            // code. Every other I/O failure also becomes an SsoTimeoutException, with a different
            // code.
            throw new SsoTimeoutException(-2147352573, e);
        } catch (IOException e) {
            throw new SsoTimeoutException(-2147352575, e);
        }
    }

    private static String readBody(HttpResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getBody().openStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        // The body is decoded as UTF-8 whatever charset it declares.
        return out.toString("UTF-8");
    }
}
