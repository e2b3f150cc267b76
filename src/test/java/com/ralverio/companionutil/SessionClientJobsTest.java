package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The in-session jobs as the feature screens join them: CompanionController, ConnectionChecker and
 * the session service's own commands, once the home screen has connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionClientJobsTest {
    private AppHost host;
    private final CompanionController controller = new CompanionController();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.bindManager();
        controller.bindServices(host.activity, host.handler);
        host.message("1 null");
    }

    @After
    public void tearDown() {
        controller.unbindServices();
        host.close();
    }

    /**
     * Reads a little-endian int. Offsets 8 and 12 are the first two fields after the 8-byte
     * length-and-type header.
     */
    private static int le(byte[] p, int offset) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    @Test
    public void secondScreenStatusRemoteKeysAndTerminate() throws Exception {
        host.connected();
        host.message("100 ");
        // The setting level reported here is the console's HTTP port, which reaches the session as
        // its port status.
        assertEquals(host.console.httpPort(), AccountManager.getInstance().getSettingLevel());
        assertEquals("127.0.0.1", controller.getServerName());
        controller.sendIntPair(2, 150);
        // The pair goes out as type 28, with 2 and 150 right after the header.
        byte[] key = host.console.awaitPacket(28, 3000);
        assertEquals(2, le(key, 8));
        assertEquals(150, le(key, 12));
        // Terminating reports success at once, and messages 102 and 103 follow in that order.
        assertTrue(controller.terminateRemoteApp(Activity.class));
        host.message("102 ");
        host.message("103 ");
    }

    @Test
    public void commentViewer() throws Exception {
        host.connected();
        // Group 1 is enabled before the start request, so the 200 to 203 messages are delivered.
        controller.setEventGroup1Enabled(true);
        controller.sendStartRequest();
        host.message("200 ");
        assertTrue(host.message("201 ").contains("Hello from the console"));
        host.message("202 ");
        controller.sendStringMessage("nice play");
        // The sent comment comes back from the console as another 201 message.
        assertTrue(host.message("201 ").contains("nice play"));
        controller.sendStopRequest();
        host.message("203 ");
    }

    @Test
    public void party() throws Exception {
        host.connected();
        // Group 2 has to be on for the 300 to 303 party messages.
        controller.setEventGroup2Enabled(true);
        controller.sendStatusRequest();
        assertTrue(host.message("300 ").contains("StandIn Party"));
        host.message("302 ");
        assertTrue(host.message("301 ").contains("joined"));
        controller.sendIndexedString(9, 0, "hi all");
        host.message("303 ");
        assertTrue(host.message("301 ").contains("hi all"));
        controller.sendIntCommand(3);
        host.message("302 ");
    }

    @Test
    public void keyboardAndBootWithTheCloseAppDialog() throws Exception {
        host.connected();
        List<String> events = new CopyOnWriteArrayList<>();
        ServerRegistry session = host.session();
        session.addListener((event, obj) -> events.add(event + " " + obj));
        session.queryStrings(11, null);
        // Each listener event is checked as the text of the whole list, so a match may come from
        // any event so far.
        host.waitFor(() -> events.toString().contains("2 result[0]"));
        session.queryStrings(12, new TextEditMessage(0, 0, 5, 0, 5, "hello"));
        host.waitFor(() -> events.toString().contains("hello"));
        // The keyboard control goes out as type 16, with its value at offset 8.
        session.queryStrings(13, new TokenRequest(1));
        assertEquals(1, le(host.console.awaitPacket(16, 3000), 8));

        // The title id list is set by command 15 before command 8 boots, and the boot result then
        // arrives as event 1 with result 0.
        session.queryStrings(15, new ArrayList<>(Arrays.asList("CUSA00001_00")));
        session.queryStrings(8, null);
        host.waitFor(() -> events.toString().contains("1 result[0]"));
        // With an app already running, boot2 reports result 31 as event 13.
        host.console.runningApp = "Running Game";
        session.queryStrings(24, new TitleIdsWithFlagsRequest(5, 0, new ArrayList<>(Arrays.asList("CUSA00001_00"))));
        host.waitFor(() -> events.toString().contains("13 result[31]"));
        session.queryStrings(29, new RequestPacket(7));
        // The cancel goes out as type 40 and carries dialog id 7.
        assertEquals(7, le(host.console.awaitPacket(40, 3000), 8));
    }

    @Test
    public void discoveryAndWakeupThroughTheSessionService() throws Exception {
        // A console in standby makes the login below send a wakeup first.
        host.console.standby = true;
        List<String> events = new CopyOnWriteArrayList<>();
        CompanionUtilServerData[] found = new CompanionUtilServerData[1];
        ServerRegistry session = host.session();
        session.addListener((event, obj) -> {
            events.add(event + " " + obj);
            // Event 9 carries the discovered server data, kept so that it can be selected.
            if (event == 9) {
                found[0] = (CompanionUtilServerData) obj;
            }
        });
        // Command 21 starts discovery and returns null.
        assertNull(session.queryStrings(21, null));
        host.waitFor(() -> found[0] != null);
        assertEquals(2, found[0].getStatus());
        ConcurrentHashMap<String, CompanionUtilServerData> select = new ConcurrentHashMap<>();
        select.put("ServerData", found[0]);
        // The found server is selected under the "ServerData" key, then command 3 logs in: a
        // WAKEUP datagram, then event 11, then login result 0.
        session.queryStrings(1, select);
        session.queryStrings(3, null);
        assertNotNull(host.console.awaitDatagram("WAKEUP", 3000));
        host.waitFor(() -> events.toString().contains("11 "));
        host.waitFor(() -> events.toString().contains("0 result[0]"));
        // Command 0 returns five strings once logged in.
        assertEquals(5, session.queryStrings(0, null).length);
        session.queryStrings(22, null);
    }

    @Test
    public void consoleGoneIsReportedToTheScreens() throws Exception {
        host.connected();
        ConnectionChecker checker = new ConnectionChecker(255);
        int[] bound = {0};
        checker.bindService(host.activity, host.handler, result -> bound[0] = (Integer) result);
        // Binding reports -1 to the callback before the console is closed.
        host.waitFor(() -> bound[0] == -1);
        host.console.close();
        // Closing the console yields message 512 and then 101.
        host.message("512 ");
        host.message("101 ");
        checker.unbindService(null);
    }
}
