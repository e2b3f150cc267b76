/*
 * Drives HomeActivity's page commands through StartHost. Each test presses a labelled button on
 * the page and waits for the bridge's reply, which is matched by its opening text. setUp opens the
 * app from the launcher and waits for the version to reach the page, and tearDown closes the host.
 * The console tests must run their steps in order: sign in, search, then connect. The privacy test
 * moves the app's stored send time back to stand in for half an hour passing.
 */
package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;

import com.ralverio.mobile2ndscreen.StartHost;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home page's commands through HomeActivity's bridge, each answered to the page, with the
 * stand-ins (sign-in server, web services, console).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeBridgeTest {
    private StartHost host;

    @Before
    public void setUp() throws Exception {
        host = new StartHost(null);
        // Waiting for setNativeVersion('1.0.0') first means every test begins on a loaded page
        // that has already reported version 1.0.0.
        host.start(host.launcherIntent());
        host.answer("setNativeVersion('1.0.0')");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Presses the labelled page button and returns what host.answer gives for that opening text,
     * so callers can check the rest of the reply.
     */
    private String press(String label, String answer) {
        host.press(label);
        return host.answer(answer);
    }

    @Test
    public void pageQuestionsAreAnsweredOnlyFromTheAppsOwnPage() {
        // A question sent as if from another site's page is refused: send returns false and, after
        // 600 ms, no setResultForIsSignin has reached the page. The same question from the app's
        // own page gets FALSE, since nobody has signed in.
        assertFalse(host.send("https://www.example.com/", "isSignin"));
        host.settle(600);
        assertFalse(host.answers.toString(), host.answers.toString().contains("setResultForIsSignin"));
        assertTrue(host.send("isSignin"));
        host.answer("setResultForIsSignin('FALSE')");

        // Each row pairs a button label with the start of the reply it must produce. Rows such as
        // Device, Rotation and Profile check only that fixed start.
        String[][] cases = {
            { "Access token", "setToken('','')" },
            { "Online ID", "setOnlineId('')" },
            { "Account", "setAccountInfo('')" },
            { "Environment", "setServerEnvironment('np')" },
            { "Network?", "setResultForIsNetworkConnected('TRUE')" },
            { "Network settings?", "setResultForIsNetworkSettingsAvailable('TRUE')" },
            { "Device", "setResultForGetDeviceConfiguration('isTablet=false&smallestScreenWidthPx=" },
            { "Rotation", "setResultForGetRotation('previousRotation=" },
            { "Speech?", "setResultForIsTTSEnable('FALSE')" },
            { "Multi-window?", "setResultForIsInMultiWindowMode('FALSE')" },
            { "Profile", "setResultForGetUserProfile('RESULT_OK','json=" },
            { "Privacy", "setResultForGetPrivacyPolicy('0','0')" },
            { "Set data handling", "setResultForSetDataHandling()" },
            { "Open URI", "setResultForLaunchUri('RESULT_OK')" },
        };
        for (String[] c : cases) {
            press(c[0], c[1]);
        }
        // The Open URI press above must have handed the example URL to an outside app as the first
        // entry in outside. Browser then adds the second entry.
        assertEquals(Uri.parse("https://www.example.com/"), host.outside.get(0).getData());
        host.press("Browser");
        host.settle(200);
        assertEquals(Uri.parse("https://www.example.com/"), host.outside.get(1).getData());
        // The in-app page's screen is listed in leaveClosed, and the test waits up to 5 s only for
        // its class name to appear in started.
        host.leaveClosed.add(InAppWebviewGeneralActivity.class.getName());
        host.press("In-app page");
        host.await(() -> host.started.contains(InAppWebviewGeneralActivity.class.getName()), 5000);
    }

    @Test
    public void signInCheckTheAccountLevelThenSignOut() {
        // With dateOfBirth reported missing, the account level check after sign-in must open the
        // upgrade page. Both web requests asserted below must be made on the way.
        host.web.missingElements.add("dateOfBirth");
        host.leaveClosed.add(InAppPodracerWebviewActivity.class.getName());
        signIn();
        // the account id, then the account level check: the upgrade page asks for what is missing
        host.await(() -> host.started.contains(InAppPodracerWebviewActivity.class.getName()), 20000);
        assertTrue(host.web.requests.contains("GET store.np.account.example /v1/users/me/accountHash"));
        assertTrue(host.web.requests.contains("GET id.np.account.example /v1/users/me/attributes/validate?fullAccount=true"));

        // The token reply must carry a non-empty token and a numeric second value.
        assertTrue(press("Access token", "setToken(").matches("setToken\\('.+','\\d+'\\)"));
        press("Online ID", "setOnlineId('user1')");
        press("Signed in?", "setResultForIsSignin('TRUE')");
        // After Save profile and 600 ms of settling, the profile reply must hold displayName Ann
        // in its URL-encoded json.
        host.press("Save profile");
        host.settle(600);
        assertTrue(press("Profile", "setResultForGetUserProfile('RESULT_OK','json=").contains("%22displayName%22%3A%22Ann%22"));
        // the sign-out page opens in the browser; back in the app, the user closes the browser screen
        host.press("Sign out");
        // Sign-out is seen as an intent to an outside app whose URI path is /signout. Cancel then
        // reports RESULT_CANCELED, and a later check finds the user signed out.
        host.await(() -> host.outside.stream().anyMatch(i -> i.getData().getPath().equals("/signout")), 5000);
        press("Cancel", "setResultForSignout('RESULT_CANCELED')");
        press("Signed in?", "setResultForIsSignin('FALSE')");
    }

    @Test
    public void pageAskingForTheConsolesStartsTheSearch() {
        press("Consoles", "setOrbisInfo('{\"result\":\"Orbis Found\"");
    }

    /** Signs in on the page, after the silent sign-in of the start. */
    private void signIn() {
        host.settle(1500);
        press("Sign in", "setResultForSignin('RESULT_OK')");
    }

    /**
     * Signs in, then has the page start the console search, which must report a found console. The
     * connection tests need both steps first.
     */
    private void signInAndSearch() {
        signIn();
        press("Search", "setOrbisInfo('{\"result\":\"Orbis Found\"");
    }

    @Test
    public void consoleOperations() {
        signInAndSearch();
        press("Connect", "setOrbisInfo('{\"result\":\"Connected\"");
        // the second screen that the console's state calls for (ActivityLauncher.launchSecondScreen)
        List<String> screens = Arrays.asList(SecondScreenActivity.class.getName(), CommentViewerActivity.class.getName(),
                PartyActivity.class.getName(), RemoteControlActivity.class.getName());
        // Any of these four screens may be the one launched, so all of them go into leaveClosed,
        // and the wait ends once any of them is started.
        host.leaveClosed.addAll(screens);
        host.press("Second screen");
        host.await(() -> host.started.stream().anyMatch(screens::contains), 5000);
        press("Log out", "setOrbisInfo('{\"result\":\"Logout Finished\"");
        press("Power off", "setOrbisInfo('{\"result\":\"Executing Power Off\"");
    }

    @Test
    public void pinScreensResultGoesBackToTheConnection() {
        signInAndSearch();
        // Giving the console a PIN makes Connect open PinCodeActivity instead of connecting
        // directly.
        host.console.pin = "12345678";
        host.press("Connect");
        host.await(() -> host.top().getClass().getSimpleName().equals("PinCodeActivity"), 10000);
        // the user leaves the PIN screen; its error goes back to the console connection
        Activity pinScreen = host.top();
        // The canceled result carries errorDetail 0x80F80803. The connection must then fail with
        // 0x00000803, which is the low 16 bits of that value.
        pinScreen.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("errorDetail", 0x80F80803));
        pinScreen.finish();
        assertTrue(host.answer("setOrbisInfo('{\"result\":\"Connect Failed\"").contains("\"error\":\"0x00000803\""));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void privacyRecordIsSentAtMostEveryHalfHour() {
        // With data handling set, the first privacy request sends one record. The pattern checks
        // its fields, including the en_GB locale from the qualifiers and app version 1.0.0.
        press("Set data handling", "setResultForSetDataHandling()");
        press("Privacy", "setResultForGetPrivacyPolicy('1','1')");
        host.await(() -> host.web.records.size() == 1, 5000);
        assertTrue(host.web.records.get(0), host.web.records.get(0).matches(
                "1,1,\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ,optoutx[0-9a-f]{64},event999,optout:en_GB,"
                        + "[^,]+ 1\\.0\\.0 \\(1\\):Android \\S+,1"));
        host.settle(600);
        press("Privacy", "setResultForGetPrivacyPolicy('1','1')");
        // half an hour later
        SharedPreferences prefs = host.app.getSharedPreferences("prefer_home_info", Context.MODE_PRIVATE);
        // Moving the stored send time back by 31 × 60000 ms (31 minutes) makes the last record
        // older than half an hour. commit writes it before the next press, which must then add a
        // second record.
        prefs.edit().putLong("KEY_PP_SEND_DATA_TIME0", prefs.getLong("KEY_PP_SEND_DATA_TIME0", 0) - 31 * 60000).commit();
        host.settle(600);
        press("Privacy", "setResultForGetPrivacyPolicy('1','1')");
        host.await(() -> host.web.records.size() == 2, 5000);
        // the half hour counts from the last record
        host.settle(600);
        // This request comes right after the second record, so it is again within half an hour and
        // the count must stay at two.
        press("Privacy", "setResultForGetPrivacyPolicy('1','1')");
        host.settle(1000);
        assertEquals(2, host.web.records.size());
    }
}
