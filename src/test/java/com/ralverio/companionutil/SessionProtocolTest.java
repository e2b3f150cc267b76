package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralverio.companionutil.api.UserInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInConsole;

/**
 * The TCP session (SessionManager, its procs, SocketManager and the cipher streams) against the
 * stand-in console, with a recorder in the session service's place.
 */
@RunWith(RobolectricTestRunner.class)
// The session's own clock (System.currentTimeMillis in this package) follows Robolectric's, so the
// 60 s heartbeat rule runs without waiting.
@Config(application = android.app.Application.class, instrumentedPackages = "com.ralverio.companionutil")
public class SessionProtocolTest {
    private StandInConsole console;
    private SessionManager session;
    private final Recorder events = new Recorder();

    @Before
    public void setUp() throws Exception {
        console = new StandInConsole(0);
        ServerDiscoverer.discoveryPort = console.udpPort();
        // What ConnectManager.setDeviceInfo and a sign-in store.
        DeviceSettings settings = DeviceSettings.getInstance();
        // 4128 reappears at offset 12 of the login request; the host name, the model, the app type
        // and the credential are also checked in the sent packets.
        settings.setPort(4128);
        settings.setHost("2nd Screen");
        settings.setName("15");
        settings.setModel("robolectric/x");
        settings.setAppType("com.ralverio.mobile2ndscreen");
        settings.setCredential("1.0.0");
        UserInfo user = new UserInfo();
        user.accountId = "7340000000000000001";
        // This account id is the string at offset 16 of the login request.
        AccountManager.getInstance().setServerParam(user);
    }

    @After
    public void tearDown() {
        if (session != null) {
            // A test that stops its own session sets this to null, so it is not stopped twice.
            session.requestStopSession();
        }
        console.close();
        DeviceSettings.getInstance().reset();
        // The PIN test leaves an access token and a user id in this singleton.
        CompanionSessionState.getInstance().reset();
    }

    private int login() throws Exception {
        session = new SessionManager("127.0.0.1", console.tcpPort());
        session.setSessionInfo(events);
        session.startSession();
        // Waits for the login result, which is 0 on success.
        return events.await(ResultOptionMessage.class).getResult();
    }

    /** Logs in and waits for the app info, which the session sends from its receiving thread. */
    private void loggedIn() throws Exception {
        assertEquals(0, login());
        // App info is packet type 38, sent after a successful login.
        assertNotNull(console.awaitPacket(38, 2000));
    }

    /** Retries the login at a user's pace: the result is handed on before the session takes it in. */
    private int retry() throws Exception {
        Thread.sleep(100);
        session.requestRetryLogin();
        return events.await(ResultOptionMessage.class).getResult();
    }

    private static int le(byte[] p, int offset) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    /**
     * Reads a NUL-terminated UTF-8 string from a fixed-width field, stopping at the first zero or
     * after max bytes. For example, text(p, 16, 64) reads the account id from bytes 16 to 79.
     */
    private static String text(byte[] p, int offset, int max) {
        int end = offset;
        while (end < offset + max && p[end] != 0) {
            end++;
        }
        return new String(p, offset, end - offset, StandardCharsets.UTF_8);
    }

    @Test
    public void loginSendsRequestAndAppInfoThenGetsHttpdStatusAndHeartbeat() throws Exception {
        assertEquals(0, login());
        byte[] request = console.awaitPacket(30, 2000);
        // The request is 384 bytes: port at 12, account id at 16 (64 bytes), host at 80 (256
        // bytes), model at 352 (16 bytes).
        assertEquals(384, request.length);
        assertEquals(4128, le(request, 12));
        assertEquals("7340000000000000001", text(request, 16, 64));
        assertEquals("2nd Screen", text(request, 80, 256));
        assertEquals("robolectric/x", text(request, 352, 16));
        byte[] appInfo = console.awaitPacket(38, 2000);
        // App info holds the app type at 8 (128 bytes), followed by the credential at 136 (32
        // bytes).
        assertEquals("com.ralverio.mobile2ndscreen", text(appInfo, 8, 128));
        assertEquals("1.0.0", text(appInfo, 136, 32));
        assertEquals(console.httpPort(), events.await(PortStatusMessage.class).getPort());
        assertTrue(events.await(ServerStatusPacket.class).isStatusReady());
        assertTrue(session.isSessionActive());
    }

    @Test
    public void loginResultsForPinAndPasscodeAndTheirRetry() throws Exception {
        console.pin = "12345678";
        console.passcode = "1234";
        // 20 with no token set; then 23 for a wrong token, 22 for the right token with a passcode
        // still missing, 24 for a wrong user id, and 0 once both match.
        assertEquals(20, login());
        CompanionSessionState.getInstance().setAccessToken("87654321");
        assertEquals(23, retry());
        CompanionSessionState.getInstance().setAccessToken("12345678");
        assertEquals(22, retry());
        CompanionSessionState.getInstance().setUserId("4321");
        assertEquals(24, retry());
        CompanionSessionState.getInstance().setUserId("1234");
        assertEquals(0, retry());
        // Only after a successful retry is app info sent.
        assertNotNull(console.awaitPacket(38, 2000));
    }

    @Test
    public void logoutStandbyAndBye() throws Exception {
        loggedIn();
        session.requestLogout();
        // Logout is answered with an IdRequest whose id2 is 0.
        assertEquals(0, events.await(IdRequest.class).getId2());
        session.requestStandby(0L);
        assertEquals(0, events.await(StandbyPacket.class).getStandbyValue());
        assertTrue(console.standby);
        session.requestStopSession();
        // Stopping sends packet type 4 to the console, then the session's reset records "closed".
        assertNotNull(console.awaitPacket(4, 2000));
        assertTrue(events.closed());
        // Cleared so that tearDown does not stop this session again.
        session = null;
    }

    @Test
    public void heartbeatKeepsTheSessionAndADeadPeerIsClosedAfter60s() throws Exception {
        // The console sends a heartbeat every 50 ms.
        console.heartbeatMillis = 50;
        loggedIn();
        // Jumps past the 60 s rule. The events already queued are cleared, so the next two
        // statuses are new heartbeats.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        events.clear();
        events.await(ServerStatusPacket.class);
        events.await(ServerStatusPacket.class);
        // Commands run in turn, so the second status proves the first found the peer alive.
        session.requestClientStatus();
        session.requestClientStatus();
        assertNotNull(console.awaitPacket(20, 2000));
        assertNotNull(console.awaitPacket(20, 2000));
        assertTrue(session.isSessionActive());
        // Heartbeats stop, and the sleep lets any heartbeat already sent arrive before the clock
        // jumps.
        console.heartbeatMillis = 0;
        Thread.sleep(200);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // With no heartbeat in 61 s, this status command finds the peer dead, and the session
        // closes.
        session.requestClientStatus();
        assertTrue(events.closed());
    }

    @Test
    public void remoteKeysAndKeyboard() throws Exception {
        loggedIn();
        session.requestRemoteControl(new PairRequest(2, 150));
        byte[] key = console.awaitPacket(28, 2000);
        assertEquals(2, le(key, 8));
        assertEquals(150, le(key, 12));
        session.requestOskStart();
        assertEquals("abc", events.await(TextInputResponse.class).getInitialText());
        session.requestOskChangeString(new TextEditMessage(0, 0, 5, 0, 5, "hello"));
        assertEquals("hello", events.await(TextEditMessage.class).getChangeString());
        session.requestOskControl(new TokenRequest(1));
        assertEquals(1, le(console.awaitPacket(16, 2000), 8));
    }

    @Test
    public void bootAndBoot2WithCloseAppDialogCancel() throws Exception {
        loggedIn();
        session.requestGameBoot(new ArrayList<>(Arrays.asList("CUSA00001_00")));
        // Boot is packet type 10, with the title id in the 16 bytes from offset 8.
        assertEquals("CUSA00001_00", text(console.awaitPacket(10, 2000), 8, 16));
        assertEquals(0, events.await(ResultMessage.class).getResult());
        console.runningApp = "Running Game";
        session.requestGameBoot2(new TitleIdsWithFlagsRequest(5, 0, new ArrayList<>(Arrays.asList("CUSA00001_00"))));
        ObstructionMessage dialog = events.await(ObstructionMessage.class);
        // A running app makes boot2 answer with result 31 and that app's name.
        assertEquals(31, dialog.getResult());
        assertEquals("Running Game", dialog.getTitleName());
        session.requestBootDialogCancel2(new RequestPacket(dialog.getDialogId()));
        // The dialog id is 7, and cancelling does not end the session.
        assertEquals(7, le(console.awaitPacket(40, 2000), 8));
        assertTrue(session.isSessionActive());
    }

    @Test
    public void commentViewer() throws Exception {
        loggedIn();
        session.requestCommentViewerStart(new SimpleIdRequest(0));
        assertEquals(0, events.await(ResultInfoMessage.class).getResult());
        assertEquals("Hello from the console", events.await(CommentInfo.class).getComment());
        // The type 46 packet arrives as a CommentInfoResponse, after the full CommentInfo.
        assertEquals("Half a comment", events.await(CommentInfoResponse.class).getComment());
        session.requestCommentViewerSendComment(new SetCommentRequest(0, "nice play"));
        assertEquals("nice play", events.await(CommentInfo.class).getComment());
        session.requestCommentViewerEvent(new TypeInfoMessage(4, 0));
        assertEquals(4, events.await(TypeInfoMessage.class).getType());
    }

    @Test
    public void party() throws Exception {
        loggedIn();
        session.requestPAccsStart(new RequestIdMessage(0));
        assertEquals("StandIn Party", events.await(RoomNameMessage.class).getRoomName());
        assertEquals(1, events.await(TypeInfoRequest.class).getType());
        assertEquals("joined", events.await(OnlineUserInfo.class).getComment());
        session.requestPAccsSendComment(new CommentPostRequest(9, 0, "hi all"));
        // Posting a comment returns its message id 9, and then the comment comes back as user
        // info.
        assertEquals(9, events.await(ResultMsgIdMessage.class).getMsgId());
        assertEquals("hi all", events.await(OnlineUserInfo.class).getComment());
        session.requestPAccsEvent(new TypeInfoRequest(3, 0));
        // The event type sent is echoed back as a TypeInfoRequest.
        assertEquals(3, events.await(TypeInfoRequest.class).getType());
    }
}
