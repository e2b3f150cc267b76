package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game console, a device that is not rebuilt here. On this machine it answers the
 * companion library's UDP discovery ("SRCH", status 200, or 620 while in standby until a "WAKEUP"
 * arrives) on its discovery port (987 unless another is given), and serves the TCP session the
 * library speaks: clear hello, RSA-OAEP key seed under the key pair in stubs/console, then
 * AES-128-CBC in both directions with the chain running across packets. It answers each request
 * from what it received (login by its PIN and passcode settings, app info, client status, standby,
 * logout, bye, boot and boot 2 with a close-app dialog, on-screen keyboard, remote keys, comment
 * viewer, party), sends a heartbeat (type 18) and the second-screen httpd status (type 22), and
 * serves a tiny HTTP page on the port that packet announces.
 *
 * Start: {@code java -cp target/test-classes standin.StandInConsole [udpPort]} prints its ports.
 */
public final class StandInConsole implements Closeable {
    public static final String HOST_ID = "0123456789ABCDEF0123";
    public static final String HOST_NAME = "StandIn Console";
    private static final int HELLO = 0x6F636370;
    /** Id of the close-app dialog that boot 2 answers; a boot 2 carrying it confirms the close. */
    private static final int CLOSE_APP_DIALOG = 7;

    /** Replies 620 to searches until a WAKEUP arrives. */
    public volatile boolean standby;
    /** PIN and passcode the login must carry; empty means not asked. */
    public volatile String pin = "";
    public volatile String passcode = "";
    /** Account ids of the devices registered by a right PIN: they are asked only the passcode. */
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    /** Interval of the type 18 heartbeat after login; 0 sends none, or stops it (a dead peer). */
    public volatile long heartbeatMillis = 1000;
    /** Login option: bit 2 clear = standby supported, bit 3 = party supported. */
    public volatile int loginOption = 0x08;
    /** Title of an app that must be closed before boot 2 goes on (the close-app dialog), or null. */
    public volatile String runningApp;
    /** Second-screen status (type 22) after login: 3 outputs the page, 0 none; and its option bits. */
    public volatile int screenStatus = 3;
    public volatile int screenOption = 0;
    /** Flags of the type 18 heartbeat: 0x02 = ready for the comment viewer, 0x10 = in a party. */
    public volatile int statusFlags = 0x02;
    /** The console's language, an index the app maps to a locale (1 = English). */
    public volatile int language = 1;
    /** Comment viewer start result (type 43): 0 live, 18 off air; and the streaming service (0 = Twitch). */
    public volatile int streamResult = 0;
    public volatile int streamService = 0;
    /** Party comments answered busy (37) before one is taken. */
    public volatile int partyBusyReplies = 0;
    /** The console's text box that the on-screen keyboard edits. */
    public volatile String keyboardText = "abc";

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final HttpServer http;
    private final PrivateKey key;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<byte[]> packets = new ArrayList<>();
    private final List<String> datagrams = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private volatile boolean closed;
    private volatile Session current;

    public StandInConsole() throws Exception {
        this(987);
    }

    /** @param udpPort discovery port; 0 picks a free one. */
    public StandInConsole(int udpPort) throws Exception {
        byte[] der = Files.readAllBytes(Paths.get(System.getProperty("standin.dir", "stubs"), "console", "console_key.pk8"));
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        InetAddress local = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(local, udpPort));
        tcp = new ServerSocket(0, 5, local);
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", exchange -> {
            byte[] page = ("<html><body><h1>StandIn second screen</h1>"
                    + "<script>alert('scepsapp2ndscreenex://initialize');</script></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        thread("udp", this::serveUdp);
        thread("tcp", this::acceptTcp);
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Waits for the next received packet of this type (header included, padding dropped), or null. */
    public byte[] awaitPacket(int type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (packets) {
            while (true) {
                for (byte[] p : packets) {
                    if (le(p, 4) == type) {
                        packets.remove(p);
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                packets.wait(left);
            }
        }
    }

    /** Waits for a datagram starting with this word (SRCH, WAKEUP, LAUNCH), or null. */
    public String awaitDatagram(String word, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (datagrams) {
            while (true) {
                for (String d : datagrams) {
                    if (d.startsWith(word)) {
                        datagrams.remove(d);
                        return d;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                datagrams.wait(left);
            }
        }
    }

    /** The console's user types at the end of the text box: the app is told of the edit (type 14). */
    public void typeOnKeyboard(String typed) throws IOException {
        String before = keyboardText;
        keyboardText = before + typed;
        byte[] text = typed.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer p = ByteBuffer.allocate(28 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        p.putInt(28 + text.length).putInt(14).putInt(before.length()).putInt(0).putInt(keyboardText.length())
                .putInt(before.length()).putInt(typed.length()).put(text);
        current.send(p.array(), true);
    }

    /** A party event on the console (type 56): 2 left the party, 4 in-game chat on, 5 off. */
    public void partyEvent(int type) throws IOException {
        current.send(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(16).putInt(56).putInt(type).putInt(0).array(), true);
    }

    @Override
    public void close() {
        closed = true;
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        http.stop(0);
        timer.shutdownNow();
    }

    private void serveUdp() {
        byte[] buf = new byte[1024];
        while (!closed) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (text.startsWith("WAKEUP")) {
                    standby = false;
                } else if (text.startsWith("SRCH")) {
                    String reply = (standby ? "HTTP/1.1 620 Server Standby\n" : "HTTP/1.1 200 Ok\n")
                            + "host-id:" + HOST_ID + "\n"
                            + "host-type:PS4\n"
                            + "host-name:" + HOST_NAME + "\n"
                            + "host-request-port:" + tcpPort() + "\n"
                            + (runningApp != null && !standby ? "running-app-name:" + runningApp + "\n" : "")
                            + "device-discovery-protocol-version:00020020\n"
                            + "system-version:07020001\n";
                    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
                synchronized (datagrams) {
                    datagrams.add(text);
                    datagrams.notifyAll();
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void acceptTcp() {
        while (!closed) {
            try {
                Socket s = tcp.accept();
                synchronized (sockets) {
                    sockets.add(s);
                }
                thread("session", () -> new Session(s).run());
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "standin-" + name);
        t.setDaemon(true);
        t.start();
    }

    private static int le(byte[] b, int offset) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    private static String text(byte[] b, int offset, int max, java.nio.charset.Charset cs) {
        int end = Math.min(b.length, offset + max);
        int n = offset;
        while (n < end && b[n] != 0) {
            n++;
        }
        return new String(b, offset, n - offset, cs);
    }

    /** One TCP connection from the app. */
    private final class Session {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private Cipher encrypt;
        private Cipher decrypt;
        private java.util.concurrent.ScheduledFuture<?> heartbeat;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                byte[] hello = readPlain();
                if (le(hello, 4) != HELLO) {
                    return;
                }
                byte[] serverRandom = new byte[16];
                new SecureRandom().nextBytes(serverRandom);
                ByteBuffer reply = packet(36, HELLO);
                reply.putInt(8, le(hello, 8)).putInt(12, 0);
                reply.position(20);
                reply.put(serverRandom);
                send(reply.array(), false);

                byte[] seed = readPlain();
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key);
                byte[] clientRandom = rsa.doFinal(seed, 8, 256);
                if (le(seed, 4) != 32 || !Arrays.equals(Arrays.copyOfRange(seed, 264, 280), serverRandom)) {
                    return;
                }
                encrypt = Cipher.getInstance("AES/CBC/NoPadding");
                encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clientRandom, "AES"), new IvParameterSpec(serverRandom));
                decrypt = Cipher.getInstance("AES/CBC/NoPadding");
                decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clientRandom, "AES"), new IvParameterSpec(serverRandom));
                current = this;
                while (!closed) {
                    byte[] p = readEncrypted();
                    synchronized (packets) {
                        packets.add(p);
                        packets.notifyAll();
                    }
                    // a network's few milliseconds: the app sets a request's state after sending it
                    Thread.sleep(5);
                    if (!answer(p)) {
                        break;
                    }
                }
            } catch (Exception e) {
                // the app closed the connection
            } finally {
                if (heartbeat != null) {
                    heartbeat.cancel(false);
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** Answers one request; false ends the session. */
        private boolean answer(byte[] p) throws IOException {
            int type = le(p, 4);
            switch (type) {
                case 30: { // login request
                    String gotPass = text(p, 8, 4, StandardCharsets.UTF_8);
                    String gotPin = text(p, 368, 16, StandardCharsets.UTF_8);
                    String account = text(p, 16, 64, StandardCharsets.UTF_8);
                    int result = 0;
                    if (!pin.isEmpty() && !registered.contains(account)) {
                        result = gotPin.isEmpty() ? 20 : gotPin.equals(pin) ? 0 : 23;
                        if (result == 0) {
                            registered.add(account);
                        }
                    }
                    if (result == 0 && !passcode.isEmpty()) {
                        result = gotPass.isEmpty() ? 22 : gotPass.equals(passcode) ? 0 : 24;
                    }
                    send(packet(16, 7).putInt(8, result).putInt(12, loginOption).array(), true);
                    if (result == 0) {
                        long every = heartbeatMillis;
                        if (every > 0) {
                            // the console's status first, then every so often
                            send(packet(12, 18).putInt(8, statusFlags).array(), true);
                            heartbeat = timer.scheduleAtFixedRate(() -> {
                                try {
                                    if (heartbeatMillis > 0) {
                                        send(packet(12, 18).putInt(8, statusFlags).array(), true);
                                    }
                                } catch (IOException ignored) {
                                }
                            }, every, every, TimeUnit.MILLISECONDS);
                        }
                        send(packet(20, 22).putInt(8, screenStatus).putInt(12, httpPort()).putInt(16, screenOption).array(), true);
                    }
                    return true;
                }
                case 4: // bye
                    return false;
                case 26: // standby
                    standby = true;
                    send(packet(12, 27).putInt(8, 0).array(), true);
                    return true;
                case 34: // logout
                    send(packet(12, 35).putInt(8, 0).array(), true);
                    return true;
                case 10: // boot
                    send(packet(12, 11).putInt(8, 0).array(), true);
                    return true;
                case 36: { // boot 2: a running app has to be closed first, unless the dialog's OK closes it
                    ByteBuffer r = packet(280, 37);
                    if (le(p, 8) == CLOSE_APP_DIALOG) {
                        runningApp = null;
                    }
                    String app = runningApp;
                    if (app != null) {
                        r.putInt(8, 31).putInt(12, 1).putInt(16, CLOSE_APP_DIALOG);
                        r.position(32);
                        r.put(app.getBytes(StandardCharsets.UTF_8));
                    }
                    send(r.array(), true);
                    return true;
                }
                case 12: { // on-screen keyboard start
                    byte[] initial = keyboardText.getBytes(StandardCharsets.UTF_16LE);
                    ByteBuffer r = packet(20 + initial.length, 13).putInt(8, 0).putInt(12, 0).putInt(16, 16);
                    r.position(20);
                    r.put(initial);
                    send(r.array(), true);
                    return true;
                }
                case 14: { // keyboard text: the box takes the edit and the console shows it back
                    String box = keyboardText;
                    int from = Math.min(le(p, 8), box.length());
                    int to = Math.min(from + le(p, 12), box.length());
                    send(p, true);
                    keyboardText = box.substring(0, from) + new String(p, 28, p.length - 28, StandardCharsets.UTF_16LE) + box.substring(to);
                    return true;
                }
                case 48: // comment viewer event
                case 56: // party event
                    send(p, true);
                    return true;
                case 42: // comment viewer start
                    send(packet(20, 43).putInt(8, streamResult).putInt(12, streamService | language << 3).array(), true);
                    if (streamResult == 0) {
                        send(comment(44, "standin", "Hello from the console"), true);
                        send(comment(46, "standin", "Half a comment"), true);
                        // viewers (this app) and comments so far
                        send(packet(16, 48).putInt(8, 1).putInt(12, 1).array(), true);
                        send(packet(16, 48).putInt(8, 6).putInt(12, 2).array(), true);
                    }
                    return true;
                case 50: // comment viewer comment: shown back as a new comment
                    send(comment(44, "me", new String(p, 12, p.length - 12, StandardCharsets.UTF_8)), true);
                    return true;
                case 52: { // party start
                    ByteBuffer r = packet(148, 53).putInt(8, 0).putInt(140, language << 3);
                    r.position(12);
                    r.put("StandIn Party".getBytes(StandardCharsets.UTF_8));
                    send(r.array(), true);
                    send(packet(16, 56).putInt(8, 1).putInt(12, 0).array(), true);
                    send(member("standin", "joined"), true);
                    return true;
                }
                case 58: // party comment: the voice is busy, or it is taken and shown back
                    if (partyBusyReplies > 0) {
                        partyBusyReplies--;
                        send(packet(16, 59).putInt(8, 37).putInt(12, le(p, 8)).array(), true);
                        return true;
                    }
                    send(packet(16, 59).putInt(8, 0).putInt(12, le(p, 8)).array(), true);
                    send(member("me", new String(p, 16, p.length - 16, StandardCharsets.UTF_8)), true);
                    return true;
                default: // 20 client status, 28 remote key, 38 app info, 16 keyboard control, 40 dialog cancel
                    return true;
            }
        }

        private byte[] comment(int type, String user, String comment) {
            byte[] speech = comment.getBytes(StandardCharsets.UTF_8);
            ByteBuffer r = packet(2440 + speech.length, type);
            r.position(1032);
            r.put(user.getBytes(StandardCharsets.UTF_8));
            r.position(1584);
            r.put(comment.getBytes(StandardCharsets.UTF_8));
            r.putLong(2424, System.currentTimeMillis() / 1000).putInt(2432, 1).putInt(2436, 0);
            r.position(2440);
            r.put(speech);
            return r.array();
        }

        private byte[] member(String onlineId, String comment) {
            byte[] text = comment.getBytes(StandardCharsets.UTF_8);
            ByteBuffer r = packet(88 + text.length, 54);
            r.position(8);
            r.put(onlineId.getBytes(StandardCharsets.UTF_8));
            r.putLong(72, 1L).putInt(80, 0);
            r.position(88);
            r.put(text);
            return r.array();
        }

        private ByteBuffer packet(int length, int type) {
            return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(0, length).putInt(4, type);
        }

        private byte[] readPlain() throws IOException {
            byte[] head = new byte[4];
            in.readFully(head);
            int length = le(head, 0);
            byte[] p = Arrays.copyOf(head, length);
            in.readFully(p, 4, length - 4);
            return p;
        }

        private byte[] readEncrypted() throws IOException {
            byte[] block = new byte[16];
            in.readFully(block);
            byte[] first = decrypt.update(block);
            int length = le(first, 0);
            byte[] p = new byte[((length - 1) / 16 + 1) * 16];
            System.arraycopy(first, 0, p, 0, 16);
            for (int at = 16; at < p.length; at += 16) {
                in.readFully(block);
                System.arraycopy(decrypt.update(block), 0, p, at, 16);
            }
            return Arrays.copyOf(p, length);
        }

        private synchronized void send(byte[] p, boolean encrypted) throws IOException {
            byte[] data = p;
            if (encrypted) {
                data = encrypt.update(Arrays.copyOf(p, ((p.length - 1) / 16 + 1) * 16));
            }
            out.write(data);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        StandInConsole console = new StandInConsole(args.length > 0 ? Integer.parseInt(args[0]) : 987);
        System.out.println("udp " + console.udpPort() + " tcp " + console.tcpPort() + " http " + console.httpPort());
        Thread.currentThread().join();
    }
}
