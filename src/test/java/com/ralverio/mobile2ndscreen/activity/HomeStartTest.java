/*
 * Checks how the app reaches its first screen, both from the launcher and from another app's link.
 * From the launcher it passes a version gate that can stop at the update, unsupported or
 * cannot-load screen. Each test sets the web side's versions and status first to choose the path,
 * then waits up to 20 s for the expected screen to be on top. The last test builds
 * EntranceActivity directly to check what it forwards.
 */
package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.StartHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start from the launcher (EntranceActivity, HomeActivity's version gate, its page) and from
 * another app's link (LaunchFromOtherActivity), with the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    private StartHost host;

    @Before
    public void setUp() throws Exception {
        host = new StartHost(null);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Starts from the launcher and waits until the given class is on top. Because isInstance is
     * used, a subclass screen also ends the wait.
     */
    private void launch(Class<?> screen) {
        host.start(host.launcherIntent());
        host.await(() -> screen.isInstance(host.top()), 20000);
    }

    @Test
    public void launcherOpensHomeWhosePageStartsAndTakesTheBackKey() {
        launch(HomeActivity.class);
        assertEquals(HomeActivity.class, host.top().getClass());
        assertTrue(host.web.requests.contains("GET start.example /2ndscreen/top.json"));
        host.answer("setNativeVersion('1.0.0')");
        // A back key pressed on Home must reach the page as a goBack call.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.answer("goBack(''");
    }

    @Test
    public void firstStartWithoutTheSystemVersionInTheGateOpensHome() {
        // With no minimum OS version in the gate data, the gate must still let the app through to
        // Home.
        host.web.minOsVersion = null;
        launch(HomeActivity.class);
        host.answer("setNativeVersion");
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsOpenTheTabletHome() {
        launch(com.ralverio.mobile2ndscreen.activity.tablet.HomeActivity.class);
    }

    @Test
    public void versionGateStopsAtUpdateUnsupportedOrCanNotLoad() {
        // 1.0.1 is above the app's version 1.0.0, so the gate stops at the update screen. Its OK
        // opens the store page for this package.
        host.web.minAppVersion = "1.0.1";
        launch(NeedApplicationUpdateActivity.class);
        host.press(host.app.getString(R.string.msg_ok));
        assertEquals(Uri.parse("market://details?id=com.ralverio.mobile2ndscreen"), host.outside.get(0).getData());

        host.web.minAppVersion = "1.0.0";
        // An OS minimum of 1000.0 is above the running version, which routes to
        // UnsupportedActivity.
        host.web.minOsVersion = "1000.0";
        launch(UnsupportedActivity.class);

        host.web.minOsVersion = "4.1.0";
        // With the start data failing with 404, an error dialog waits for OK after 2 s. Retry on
        // CanNotLoadActivity then reaches Home once the status is back to 200.
        host.web.topStatus = 404;
        host.start(host.launcherIntent());
        host.settle(2000);
        // the error dialog names the error; OK leads to the screen with Retry
        host.press(host.app.getString(R.string.msg_ok));
        host.await(() -> host.top() instanceof CanNotLoadActivity, 5000);
        host.web.topStatus = 200;
        host.press(host.app.getString(R.string.msg_webview_retry));
        host.await(() -> host.top() instanceof HomeActivity, 5000);
        host.answer("setNativeVersion");
    }

    @Test
    public void linkFromAnotherAppOpensHomeWhichShowsItsTabAfterSigningIn() {
        // The link's smcid must reach HomeActivity unchanged, with launchType home added. The
        // page's tab is shown once sign-in answers RESULT_OK.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("scepsapp2ndscreen://launch?smcid=mail&page=news")));
        host.await(() -> host.top() instanceof HomeActivity, 20000);
        assertEquals("mail", host.top().getIntent().getStringExtra("smcid"));
        assertEquals("home", host.top().getIntent().getStringExtra("launchType"));
        host.answer("setNativeVersion");
        host.settle(1500);
        host.press("Sign in");
        host.answer("setResultForSignin('RESULT_OK')");
        host.answer("showHomePsnTab(");
    }

    @Test
    public void entranceRoutesANewIntentWithItsOwnExtras() {
        // Each intent EntranceActivity receives, at create and again through newIntent, must be
        // forwarded with its own smcid rather than the first one.
        ActivityController<EntranceActivity> entrance = Robolectric.buildActivity(EntranceActivity.class,
                new Intent().putExtra("smcid", "first")).create();
        assertEquals("first", shadowOf(entrance.get()).getNextStartedActivity().getStringExtra("smcid"));
        entrance.newIntent(new Intent().putExtra("smcid", "second"));
        assertEquals("second", shadowOf(entrance.get()).getNextStartedActivity().getStringExtra("smcid"));
    }
}
