/*
 * Drives ConnectManager the way HomeActivity joins it, through an AppHost that wires the services
 * to a StandInConsole. Each test starts from a bound, resumed manager. It asserts on what the
 * console receives, packets by number and datagrams by text, and on what the manager posts to the
 * host's handler. Between tests, tearDown closes the host before it resets the AuthManager
 * singleton and the SSO configuration, so no sign-in or token carries over.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.SsoClient;
import com.draratro.snei.np.android.sso.client.SsoServiceInfo;
import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.companionutil.api.SsoAccountManager;
import com.ralverio.mobile2ndscreen.signin.task.SignInTaskTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.sso.SsoServiceStandIn;

/** The home screen's console jobs, through ConnectManager as HomeActivity joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectManagerJobsTest {
    private AppHost host;
    private ConnectManager manager;

    /**
     * bindManager waits for message 4 before resume(), so every test starts bound and in the
     * foreground.
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        manager = host.manager;
        host.bindManager();
    }

    @After
    public void tearDown() {
        host.close();
        // AuthManager is a shared singleton; without this the SSO client chosen by one test would
        // remain for the next.
        AuthManager.INSTANCE.clear();
        // the app's own SSO configuration again (configure applies a change only)
        SsoAccountManager.configure(host.app, 1);
        SsoAccountManager.configure(host.app, 0);
    }

    private void connected() throws Exception {
        host.connected();
        assertEquals(ConnectionStateMachine.ConnectionState.CONNECTED, manager.getConnectState());
    }

    @Test
    public void discoverConnectAndLogIn() throws Exception {
        connected();
        assertEquals("standin-client", AccountManager.getInstance().getUserName());
        // No wait time is given: connected() already waited for packet 38, and the login packet 30
        // is expected before that.
        byte[] login = host.console.awaitPacket(30, 0);
        // Bytes 12 and 13 form a little-endian 16-bit field: 0x20 then 0x10 read as 0x1020.
        assertEquals(0x1020, login[12] & 0xFF | (login[13] & 0xFF) << 8);
    }

    @Test
    public void wakeUpAConsoleInStandbyThenLogIn() throws Exception {
        // In standby, discovery reports "Stand-by", and connect must send a WAKEUP datagram with a
        // user credential before the login completes.
        host.console.standby = true;
        host.connect(host.discover("Stand-by"));
        String wakeup = host.console.awaitDatagram("WAKEUP", 3000);
        assertTrue(wakeup, wakeup.contains("user-credential:"));
        host.waitFor(() -> host.messages.toString().contains("Connected"));
        assertEquals(ConnectionStateMachine.ConnectionState.CONNECTED, manager.getConnectState());

        // after a disconnect the search goes on, and a change it sees on the console starts no login
        manager.disconnect();
        // Each round waits for a search datagram, lets one second of main-looper time pass, and
        // changes the running app; the state must stay DISCOVERY_NORMAL throughout.
        host.message("Searching");
        for (int i = 0; i < 4; i++) {
            assertNotNull(host.console.awaitDatagram("SRCH", 3000));
            Thread.sleep(300);
            host.advance(1);
            host.console.runningApp = "Game";
        }
        assertEquals(ConnectionStateMachine.ConnectionState.DISCOVERY_NORMAL, manager.getConnectState());
    }

    @Test
    public void pinNeededThenEnteredOnThePinScreen() throws Exception {
        // With a PIN set, the console asks for it at login, and the manager starts the PIN screen
        // for result with request code 256.
        host.console.pin = "12345678";
        host.connect(host.discover("Boot"));
        host.waitFor(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pinScreen = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(256, pinScreen.requestCode);
        // the PIN screen's part, at a user's pace: the entered PIN, then the retry (cmd 20)
        Thread.sleep(200);
        // The entered PIN goes in as the access token before session command 20 retries the login;
        // sendPinResult(-1, 0) then passes Activity.RESULT_OK (-1) on.
        CompanionSessionState.getInstance().setAccessToken("12345678");
        host.session().queryStrings(20, null);
        assertNotNull(host.console.awaitPacket(38, 5000));
        manager.sendPinResult(-1, 0);
        host.message("Connected");
    }

    @Test
    public void logoutThenPowerOff() throws Exception {
        connected();
        // Logout must finish with error 0x00000000 before powerOff; power-off then sends packets
        // 26 and 4, searching resumes, and the console ends in standby.
        manager.logout();
        host.message("Executing Logout");
        assertTrue(host.message("Logout Finished").contains("\"error\":\"0x00000000\""));
        manager.powerOff();
        host.message("Executing Power Off");
        assertNotNull(host.console.awaitPacket(26, 3000));
        assertNotNull(host.console.awaitPacket(4, 3000));
        host.message("Searching");
        assertTrue(host.console.standby);
    }

    @Test
    public void disconnect() throws Exception {
        connected();
        // A disconnect must close the session with packet 4 and return the manager to searching.
        manager.disconnect();
        assertNotNull(host.console.awaitPacket(4, 3000));
        host.message("Searching");
    }

    @Test
    public void sessionClosedByTheConsoleIsReportedDisconnected() throws Exception {
        connected();
        // When the console side closes, the manager reports Disconnected with error 0x00000803.
        host.console.close();
        assertTrue(host.message("Disconnected").contains("\"error\":\"0x00000803\""));
    }

    @Test
    public void accountChangedByAnotherAppSignsOutAndClosesTheSession() throws Exception {
        connected();
        // the SSO service app, whose client the sign-in uses, tells that another account signed in
        SsoServiceInfo trusted = new SignInTaskTest.TrustedSsoApp();
        // The SSO service app is installed and trusted first, so the sign-in below picks its
        // client, as the waitFor on ClientType.SSO_SERVICE confirms.
        SsoClient.setServiceInfo(trusted);
        SsoServiceStandIn sso = SsoServiceStandIn.install(host.app, trusted, null);
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET);
        // The callbacks are empty because the test waits on the client type, not on the sign-in
        // result.
        AuthManager.INSTANCE.signInWithoutUi("standin-client", "user:account.get", false, future -> { }, e -> { });
        host.waitFor(() -> AuthManager.INSTANCE.getClientType() == ClientType.SSO_SERVICE);
        // The account change must post message 3, close the session with packet 4 and clear the
        // stored token.
        sso.changeAccount(host.app, "user2");
        host.message("3 ");
        assertNotNull(host.console.awaitPacket(4, 3000));
        assertTrue(!TokenStore.getInstance().hasToken());
    }
}
