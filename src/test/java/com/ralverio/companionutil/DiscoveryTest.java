package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInConsole;

/** ServerDiscoverer and WakeupSender on this machine's loopback, as the services' Wi-Fi address gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "com.ralverio.companionutil")
public class DiscoveryTest {
    private final Recorder events = new Recorder();
    private final ServerDiscoverer discoverer = new ServerDiscoverer(false, null);
    private StandInConsole console;

    private void start(int port) {
        // The port is static and shared by every discoverer, so it is set before startDiscovery,
        // which lets the first search already go to this port.
        ServerDiscoverer.discoveryPort = port;
        // own address and broadcast address, as the session service reads them from the Wi-Fi
        events.host = "127.0.0.1,127.0.0.1";
        // The listener is set before discovery starts, so the first reply cannot arrive with no
        // one to record it.
        discoverer.setListener(events);
        // The title id given here is the one reported for a console found later, not the one the
        // console itself sends.
        assertTrue(discoverer.startDiscovery(null, Arrays.asList("CUSA00001_00")));
    }

    @After
    public void tearDown() {
        discoverer.stopDiscovery();
        if (console != null) {
            console.close();
        }
        // The wakeup test sets port 4128 on this singleton, so it is cleared for the following
        // tests.
        DeviceSettings.getInstance().reset();
    }

    @Test
    public void findsAConsoleInStandbyWakesItAndSeesItChange() throws Exception {
        console = new StandInConsole(0);
        console.standby = true;
        start(console.udpPort());
        CompanionUtilServerData found = events.await(Recorder.Found.class).s;
        assertEquals(StandInConsole.HOST_NAME, found.getName());
        assertEquals("127.0.0.1", found.getAddress());
        assertEquals(console.tcpPort(), found.getPort());
        // Status 2 is what a console in standby reports, here and for the 620 reply in the filter
        // test.
        assertEquals(2, found.getStatus());

        DeviceSettings.getInstance().setPort(4128);
        // The wakeup goes to the found console's address on the same UDP port that discovery uses,
        // and its credential string comes back as the user-credential line.
        WakeupSender wakeup = new WakeupSender(found.getAddress(), ServerDiscoverer.discoveryPort, "1.0.0");
        wakeup.start();
        discoverer.setState(1);
        // Waits up to 3000 ms for a datagram that contains WAKEUP; the wakeup is stopped only
        // after it has been seen.
        String datagram = console.awaitDatagram("WAKEUP", 3000);
        wakeup.stop();
        assertTrue(datagram.contains("app-type:c\n"));
        assertTrue(datagram.contains("user-credential:1.0.0\n"));
        CompanionUtilServerData changed = events.await(Recorder.Changed.class).s;
        assertEquals(found.getGuid(), changed.getGuid());
        assertEquals(1, changed.getStatus());
    }

    @Test
    public void aConsoleThatStopsAnsweringIsGoneAfterTenSearches() throws Exception {
        console = new StandInConsole(0);
        start(console.udpPort());
        CompanionUtilServerData found = events.await(Recorder.Found.class).s;
        console.close();
        // Gets 15 seconds per wait instead of 5, because removal comes only after ten searches go
        // unanswered.
        assertEquals(found.getGuid(), events.await(Recorder.Gone.class, 15).s.getGuid());
    }

    @Test
    public void repliesWithoutIdOrPortOrOfAnotherNameAreDropped() throws Exception {
        try (DatagramSocket fake = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            fake.setSoTimeout(3000);
            // The filter makes A, whose host-name is Other, drop. B (no port) and C (no id) drop
            // anyway, so the first Found is D.
            discoverer.setHostNameFilter("StandIn");
            start(fake.getLocalPort());
            DatagramPacket search = new DatagramPacket(new byte[256], 256);
            fake.receive(search);
            // The search is read into a 256-byte buffer and must start with the SRCH request line.
            assertTrue(new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8).startsWith("SRCH * HTTP/1.1\n"));
            SocketAddress app = search.getSocketAddress();
            reply(fake, app, "HTTP/1.1 200 Ok\nhost-id:A\nhost-name:Other\nhost-request-port:997\n");
            reply(fake, app, "HTTP/1.1 200 Ok\nhost-id:B\nhost-name:StandIn B\n");
            reply(fake, app, "HTTP/1.1 200 Ok\nhost-name:StandIn C\nhost-request-port:997\n");
            reply(fake, app, "HTTP/1.1 620 Server Standby\r\nhost-id:D\r\nhost-request-port:997\r\n");
            reply(fake, app, "HTTP/1.1 200 Ok\nhost-id:E\nhost-name:StandIn E\nhost-request-port:998\n"
                    + "running-app-name:Game\nrunning-app-titleid:CUSA00001_01\n");
            // D is kept even with CRLF line endings and no host-name: its name is empty, the 620
            // status gives 2, and its port is 997.
            CompanionUtilServerData d = events.await(Recorder.Found.class).s;
            assertEquals("", d.getName());
            assertEquals(2, d.getStatus());
            assertEquals(997, d.getPort());
            CompanionUtilServerData e = events.await(Recorder.Found.class).s;
            assertEquals("StandIn E", e.getName());
            // The title id is the one passed to startDiscovery, not the running-app-titleid in E's
            // reply.
            assertEquals("CUSA00001_00", e.getNpTitleId());
            // The same host-id without any running-app lines counts as a change, and the running
            // app name is cleared to null.
            reply(fake, app, "HTTP/1.1 200 Ok\nhost-id:E\nhost-name:StandIn E\nhost-request-port:998\n");
            CompanionUtilServerData changed = events.await(Recorder.Changed.class).s;
            assertEquals(e.getGuid(), changed.getGuid());
            assertEquals(null, changed.getRunningAppName());
        }
    }

    private static void reply(DatagramSocket socket, SocketAddress to, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
