package stubs.sso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN base of the stand-in web servers: an HTTPS proxy on 127.0.0.1 at a free port. It
 * answers each CONNECT and serves TLS itself with the key pair in stubs/sso/signin-server.p12,
 * unless {@link #passOn} hands the connection elsewhere.
 */
public abstract class HttpsProxyServer implements Closeable {
    public static final String KEY_STORE = "stubs/sso/signin-server.p12";

    private final ServerSocket serverSocket;
    private final SSLContext serverContext;
    /** The certificate of the key pair. */
    protected final Certificate certificate;

    protected HttpsProxyServer(String name) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, "standin".toCharArray());
        }
        certificate = keys.getCertificate("signin");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** A socket factory that trusts this server's certificate. */
    public SSLSocketFactory clientSocketFactory() {
        try {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("signin", certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);
            return clientContext.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Points https connections of this JVM at the stand-in (the JVM proxy settings). */
    public void useAsHttpsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(getPort()));
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        serverSocket.close();
    }

    /**
     * Whether it handed the connection for this host elsewhere (after the CONNECT line and the
     * proxy headers were read); if not, it serves the host itself.
     */
    protected boolean passOn(Socket socket, InputStream in, String connect, String host) throws IOException {
        return false;
    }

    /** Answers one request on the TLS connection for this host. */
    protected abstract void serve(SSLSocket socket, String host) throws IOException;

    /** Each accepted connection on its own thread: a client that keeps one open holds up no other. */
    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> handle(socket), Thread.currentThread().getName());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket accepted) {
        try (Socket socket = accepted) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String connect = readLine(in);
            while (!readLine(in).isEmpty()) {
                // proxy request headers
            }
            // Only CONNECT is answered. A plain HTTP request sent through this proxy gets 405,
            // where a general proxy would forward it.
            if (!connect.startsWith("CONNECT ")) {
                socket.getOutputStream().write("HTTP/1.1 405 Only CONNECT\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String host = connect.split(" ")[1].split(":")[0];
            if (passOn(socket, in, connect, host)) {
                return;
            }
            // A real HTTPS proxy would tunnel the CONNECT to the named host; this one answers 200
            // and then serves TLS itself with its own key pair, so every host name ends up in
            // serve().
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
            tls.setUseClientMode(false);
            serve(tls, host);
            tls.close();
        } catch (IOException e) {
            // connection dropped
        }
    }

    protected static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
