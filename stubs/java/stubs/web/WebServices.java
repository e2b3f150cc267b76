package stubs.web;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import stubs.sso.SignInServer;

/**
 * STAND-IN for the web services of the app's start and home page, with the user-info service of
 * {@link UserInfoServer} (same proxy, key pair and trust):
 * <ul>
 * <li>start.example: GET /2ndscreen/top.json, the app's version gate, {"item":[{"requiredAndroidVersion":
 * [min, max], "supportAndroidSysVersion": os}]} from {@link #minAppVersion}, {@link #maxAppVersion},
 * {@link #minOsVersion} (left out when null), or the status {@link #topStatus} when that is not 200;</li>
 * <li>store.*.account.example: GET /v1/users/me/accountHash, the store account id of the token's account;</li>
 * <li>id.*.account.example: GET /v1/users/me/attributes/validate, the elements that
 * {@link #missingElements} holds for the account;</li>
 * <li>tracking.example: POST /b/ss/.../ppi/s, a privacy record, kept in {@link #records}.</li>
 * </ul>
 * The account services answer 401 without a bearer token that the sign-in server issued. Other
 * hosts go on to the sign-in server given to {@link #start(SignInServer)}.
 */
public class WebServices extends UserInfoServer {

    public volatile String minAppVersion = "1.0.0";
    public volatile String maxAppVersion = "99.0.0";
    public volatile String minOsVersion = "4.1.0";
    public volatile int topStatus = 200;
    public final List<String> missingElements = new ArrayList<String>();
    /** Each privacy record received, as sent. */
    public final List<String> records = new ArrayList<String>();
    /** Each request to these services, as "METHOD host path". */
    public final List<String> requests = new ArrayList<String>();

    public static WebServices start(SignInServer signIn) throws Exception {
        return new WebServices(signIn);
    }

    private WebServices(SignInServer signIn) throws Exception {
        super(signIn);
    }

    @Override
    protected boolean serves(String host) {
        return host.equals("start.example") || host.endsWith(".account.example") || host.equals("tracking.example")
                || super.serves(host);
    }

    @Override
    protected void serve(SSLSocket socket, String host) throws IOException {
        if (super.serves(host)) {
            super.serve(socket, host);
            return;
        }
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        String token = null;
        int length = 0;
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            String name = line.substring(0, line.indexOf(':')).trim();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Authorization") && value.startsWith("Bearer ")) {
                token = value.substring("Bearer ".length());
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            body.write(in.read());
        }
        String path = requestLine[1].split("\\?")[0];
        synchronized (this) {
            requests.add(requestLine[0] + " " + host + " " + requestLine[1]);
        }
        String user = signIn.accountOf(token);
        int status = 200;
        String answer;
        if (host.equals("start.example") && path.equals("/2ndscreen/top.json")) {
            status = topStatus;
            answer = "{\"item\":[{\"requiredAndroidVersion\":[\"" + minAppVersion + "\",\"" + maxAppVersion
                    + "\"]" + (minOsVersion == null ? "" : ",\"supportAndroidSysVersion\":\"" + minOsVersion + "\"") + "}]}";
        } else if (host.equals("tracking.example") && requestLine[0].equals("POST") && path.endsWith("/ppi/s")) {
            synchronized (this) {
                records.add(body.toString(StandardCharsets.UTF_8));
            }
            answer = "";
        } else if (host.endsWith(".account.example") && user == null) {
            status = 401;
            answer = "{\"error\":{\"code\":4097}}";
        } else if (host.startsWith("store.") && path.equals("/v1/users/me/accountHash")) {
            answer = "{\"accountId\":\"" + SignInServer.digest("store:" + user) + "\"}";
        } else if (host.startsWith("id.") && path.equals("/v1/users/me/attributes/validate")) {
            StringBuilder list = new StringBuilder();
            synchronized (this) {
                for (String element : missingElements) {
                    list.append(list.length() > 0 ? "," : "").append('"').append(element).append('"');
                }
            }
            answer = "{\"missingElements\":[" + list + "]}";
        } else {
            status = 404;
            answer = "{}";
        }
        byte[] content = answer.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: "
                + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().write(content);
        socket.getOutputStream().flush();
    }
}
