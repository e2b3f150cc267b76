package stubs.web;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import stubs.sso.HttpsProxyServer;
import stubs.sso.SignInServer;

/**
 * STAND-IN for the user-info web service: GET .../users/me/info with the access token in the
 * header X-NP-ACCESS-TOKEN answers the account that the sign-in server stand-in issued the token to
 * as JSON (accountId and mAccountId, the account digest; onlineId, the user; region, language,
 * ps4Available, subaccount); a request without a token, or with one it never issued, gets 401, and
 * {@link #failWith} makes it answer a status with an error body {"error":{"code":"..."}}.
 * <p>
 * It listens on 127.0.0.1 at a free port as an HTTPS proxy: the JVM settings https.proxyHost and
 * https.proxyPort (set by {@link #useAsHttpsProxy()}) send the app's hosts to it. It serves the
 * user-info host ("vl.api.*") itself with the key pair of stubs/sso/signin-server.p12, and passes
 * every other host on to the sign-in server stand-in given to {@link #start(SignInServer)}.
 * {@link #trustInThisJvm()} makes the JVM's default TLS settings trust that certificate for the
 * hosts it stands in for.
 */
public class UserInfoServer extends HttpsProxyServer {

    /** The sign-in server stand-in: it issued the access tokens, and serves the other hosts. */
    protected final SignInServer signIn;
    private SSLSocketFactory savedFactory;
    private HostnameVerifier savedVerifier;

    /** Whether the account is a sub-account. */
    public volatile boolean subAccount = false;
    /** The access token of each request. */
    public final List<String> tokens = new ArrayList<String>();

    private volatile int failStatus;
    private volatile String failCode;

    public static UserInfoServer start(SignInServer signIn) throws Exception {
        return new UserInfoServer(signIn);
    }

    protected UserInfoServer(SignInServer signIn) throws Exception {
        super("UserInfoServer");
        this.signIn = signIn;
    }

    /** Answers the given HTTP status with the error code, until called with status 0. */
    public void failWith(int status, String code) {
        failCode = code;
        failStatus = status;
    }

    /** The JVM's default TLS socket factory and host name check accept this stand-in. */
    public void trustInThisJvm() throws Exception {
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        savedVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                return certificate.equals(session.getPeerCertificates()[0]);
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        });
    }

    @Override
    public void close() throws IOException {
        if (savedFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(savedVerifier);
        }
        super.close();
    }

    /** Hands a host it does not serve to the upstream proxy: its CONNECT, then the bytes both ways. */
    @Override
    protected boolean passOn(Socket socket, InputStream in, String connect, String host) throws IOException {
        if (serves(host)) {
            return false;
        }
        Socket upstream = new Socket(InetAddress.getLoopbackAddress(), signIn.getPort());
        upstream.getOutputStream().write((connect + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        Thread back = new Thread(() -> copy(upstream, socket));
        back.start();
        copy(in, upstream);
        try {
            back.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        upstream.close();
        return true;
    }

    private static void copy(Socket from, Socket to) {
        try {
            copy(from.getInputStream(), to);
        } catch (IOException e) {
            // closed
        }
    }

    private static void copy(InputStream from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    /** Whether it serves this host itself; it passes the others on. */
    protected boolean serves(String host) {
        return host.startsWith("vl.api.");
    }

    @Override
    protected void serve(SSLSocket socket, String host) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        String token = null;
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            if (line.substring(0, colon).trim().equalsIgnoreCase("X-NP-ACCESS-TOKEN")) {
                token = line.substring(colon + 1).trim();
            }
        }
        int status;
        String body;
        synchronized (this) {
            tokens.add(token);
        }
        String user = signIn.accountOf(token);
        if (!requestLine[0].equals("GET") || !requestLine[1].split("\\?")[0].endsWith("/users/me/info")) {
            status = 404;
            body = "{}";
        } else if (user == null) {
            status = 401;
            body = "{\"error\":{\"code\":\"4097\"}}";
        } else if (failStatus != 0) {
            status = failStatus;
            body = "{\"error\":{\"code\":\"" + failCode + "\"}}";
        } else {
            String id = SignInServer.digest(user);
            status = 200;
            body = "{\"accountId\":\"" + id + "\",\"mAccountId\":\"" + id + "\",\"onlineId\":\"" + user
                    + "\",\"region\":\"US\",\"language\":\"en\",\"ps4Available\":true,\"subaccount\":" + subAccount + "}";
        }
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: "
                + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().write(content);
        socket.getOutputStream().flush();
    }
}
