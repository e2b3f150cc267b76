package stubs.sso;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

/**
 * STAND-IN for the sign-in server (OAuth 2.0 authorization server) that the SSO library talks to:
 * GET /oauth/authorize (the sign-in page: it signs the current user in and redirects to
 * redirect_uri with a code and the request's state, setting a "session" cookie), POST /oauth/token
 * (grant types authorization_code, refresh_token and session_token; answers access, refresh and id
 * tokens, or an error body), GET /signout (revokes the client's tokens and sessions).
 * <p>
 * It listens on 127.0.0.1 at a free port as an HTTPS proxy: with the JVM settings
 * https.proxyHost=127.0.0.1 and https.proxyPort=port every https host name (such as the library's
 * default auth.api.network-one.example) reaches it; it serves TLS itself with the key pair in
 * stubs/sso/signin-server.p12, which {@link #clientSocketFactory()} trusts.
 */
public class SignInServer extends HttpsProxyServer {
    /** The user that the sign-in page signs in. */
    public volatile String user = "user1";
    /** Each request, as "METHOD path [grant_type]". */
    public final List<String> requests = new ArrayList<String>();

    private final Map<String, String[]> codes = new HashMap<String, String[]>();
    private final Map<String, String[]> refreshTokens = new HashMap<String, String[]>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();

    public static SignInServer start() throws Exception {
        return new SignInServer();
    }

    private SignInServer() throws Exception {
        super("SignInServer");
    }

    /** The refresh tokens issued so far are refused from now on (revoked or expired). */
    public synchronized void refuseRefreshTokens() {
        refreshTokens.clear();
    }

    /** A new access token for the account, as the token endpoint issues them. */
    public synchronized String issueAccessToken(String account) {
        String token = "at-" + UUID.randomUUID();
        accessTokens.put(token, account);
        return token;
    }

    /** The account that this access token was issued to, or null for a token it never issued. */
    public synchronized String accountOf(String accessToken) {
        return accessTokens.get(accessToken);
    }

    /** The account digest of a user: hex SHA-256 of the name, as the id token's subject gives it. */
    public static String digest(String user) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(user.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void serve(SSLSocket socket, String host) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<String, String>();
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int off = 0; off < body.length; ) {
            off += in.read(body, off, body.length - off);
        }
        URI uri = URI.create(requestLine[1]);
        Map<String, String> params = parseQuery(uri.getRawQuery());
        params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        Response response;
        synchronized (this) {
            requests.add(requestLine[0] + " " + uri.getPath() + (params.containsKey("grant_type") ? " " + params.get("grant_type") : ""));
            response = handle(uri.getPath(), params, headers.get("cookie"));
        }
        OutputStream out = socket.getOutputStream();
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " X\r\n");
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        byte[] content = response.body.getBytes(StandardCharsets.UTF_8);
        // Each TLS connection carries exactly one request and then closes, where HTTP/1.1
        // connections normally stay open for more requests.
        head.append("Content-Length: ").append(content.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }

    private static class Response {
        final int status;
        final String body;
        final Map<String, String> headers = new HashMap<String, String>();

        Response(int status, String contentType, String body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", contentType);
        }
    }

    private Response handle(String path, Map<String, String> params, String cookie) {
        String clientId = params.get("client_id");
        if (clientId == null) {
            return error(400, "invalid_request", 1);
        }
        switch (path) {
        case "/oauth/authorize": {
            String redirectUri = params.get("redirect_uri");
            if (redirectUri == null) {
                return error(400, "invalid_request", 1);
            }
            String session = cookieValue(cookie, "session");
            String account = "login".equals(params.get("prompt")) ? null : sessions.get(session);
            if (account == null) {
                account = user;
                session = UUID.randomUUID().toString();
                sessions.put(session, account);
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[] { account, clientId, redirectUri });
            Response response = new Response(302, "text/plain", "");
            response.headers.put("Location", redirectUri + "?code=" + code + "&state=" + encode(params.get("state")));
            response.headers.put("Set-Cookie", "session=" + session + "; Path=/");
            return response;
        }
        case "/oauth/token": {
            String grantType = String.valueOf(params.get("grant_type"));
            String[] grant;
            if (grantType.equals("authorization_code")) {
                grant = codes.remove(params.get("code"));
                if (grant != null && !grant[2].equals(params.get("redirect_uri"))) {
                    grant = null;
                }
            } else if (grantType.equals("refresh_token")) {
                grant = refreshTokens.remove(params.get("refresh_token"));
            } else if (grantType.equals("session_token")) {
                String account = sessions.get(params.get("session_token"));
                grant = account == null ? null : new String[] { account, clientId };
            } else {
                return error(400, "unsupported_grant_type", 1);
            }
            if (grant == null || !grant[1].equals(clientId)) {
                return error(400, "invalid_grant", 20);
            }
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, new String[] { grant[0], clientId });
            String idToken = base64("{\"alg\":\"none\"}") + "." + base64("{\"sub\":\"" + grant[0] + "\",\"aud\":\"" + clientId + "\"}") + ".";
            // The response advertises a 3600-second lifetime, but nothing here ever expires an
            // access token, so accountOf keeps answering for it. A refresh token stops working
            // only when it is used, on refuseRefreshTokens or on /signout.
            return new Response(200, "application/json", "{\"access_token\":\"" + issueAccessToken(grant[0])
                    + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"scope\":\"" + params.getOrDefault("scope", "")
                    + "\",\"id_token\":\"" + idToken + "\",\"refresh_token\":\"" + refreshToken + "\"}");
        }
        case "/signout":
            refreshTokens.values().removeIf(grant -> grant[1].equals(clientId));
            sessions.clear();
            return new Response(200, "text/plain", "signed out");
        default:
            return new Response(404, "text/plain", "not found");
        }
    }

    private static Response error(int status, String error, int code) {
        return new Response(status, "application/json",
                "{\"error\":\"" + error + "\",\"error_code\":" + code + ",\"error_description\":\"" + error + "\"}");
    }

    private static String cookieValue(String cookies, String name) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
