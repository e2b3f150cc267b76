/*
 * Tests InAppPodracerWebviewActivity in mode privacySetting, reading its WebView's loaded URL,
 * clients and history through Robolectric shadows. Each test builds the screen with the intent
 * from launch, then calls the WebView client's callbacks by hand with request. It advances the
 * main looper with idle so that posted fades and timers run. InAppSigninWebViewActivityTest
 * imports request, idle and answerDialog from here.
 */
package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * The account page (mode "privacySetting"), started as ActivityLauncher.launchInAppWebview starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPodracerWebviewActivityTest {
    /**
     * Tests only compare this whole URL with what the WebView last loaded, so its query values
     * matter only as text.
     */
    static final String PAGE = "https://id.network-one.example/upgrade_account/?support_scheme=scepsappint"
            + "&missing_elements=a%2Cb&elements_visibility_upgrade=no_cancel";

    private final Application app = RuntimeEnvironment.getApplication();

    static Intent launch(Application app, Class<?> screen, String mode, String url) {
        // Besides url and mode, the screen gets the caller name HomeActivity, the isLaunch and
        // webView extras, and the reorder flag, so phone and tablet classes start the same way.
        return new Intent(app, screen).putExtra("url", url).putExtra("mode", mode)
                .putExtra("from", "HomeActivity").putExtra("isLaunch", true).putExtra("webView", "inapp")
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /** A navigation of the main frame, as the WebView hands it to its client. */
    static WebResourceRequest request(final String url) {
        // Every request reports a main-frame GET with a gesture, no redirect and no headers; only
        // the URL varies.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Lets ms pass in 10 ms steps, so that each step runs what the last one posted. */
    static void idle(long ms) {
        // idle(500) runs 50 steps and idle(60000) runs 6000. A value that is not a multiple of 10
        // rounds up: 25 gives steps at 0, 10 and 20, so 30 ms pass in all.
        for (long passed = 0; passed < ms; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The page's message in the latest CommonAlertDialog, after pressing OK on it. */
    static String answerDialog() {
        // getLatestDialog gives null when no dialog was shown, so this helper is called only once
        // a dialog must exist.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.common_alert_dialog_id_alert_text)).getText().toString();
        dialog.findViewById(R.id.common_alert_dialog_id_alert_positive_button).performClick();
        return message;
    }

    private ActivityController<InAppPodracerWebviewActivity> start() {
        return Robolectric.buildActivity(InAppPodracerWebviewActivity.class,
                launch(app, InAppPodracerWebviewActivity.class, "privacySetting", PAGE)).setup();
    }

    private static boolean shown(InAppPodracerWebviewActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loadsPageBehindSpinnerThenFadesInAndCloses() {
        InAppPodracerWebviewActivity activity = start().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Before any page callback, the window must be secure, have no action bar and show the
        // loading layout.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNull(activity.getSupportActionBar());
        assertTrue(shown(activity, R.id.layout_webview_loading));

        // Progress 100 after the page starts hides the spinner, and within the following 500 ms
        // the WebView must fade in fully to alpha 1.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idle(500);
        assertFalse(shown(activity, R.id.layout_webview_loading));
        assertEquals(1f, webView.getAlpha(), 0f);

        // the page's callbacks through the SSO library's URL handler: 999 shows the error page, close closes
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The error callback is consumed, shows the unknown error layout and keeps the screen
        // open; only close finishes it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("sneiprls://error?code=999")));
        assertTrue(shown(activity, R.id.layout_webview_unknown_error));
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("sneiprls://close")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksStayOnTrustedHostsAndPaymentPagesOpenOutside() {
        InAppPodracerWebviewActivity activity = start().get();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String paypal = "https://account.store-network.example/liquid/cam/account/mywallet/add-paypal.action";

        // A link on the page's own host returns false, so the WebView loads it itself and nothing
        // is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://id.network-one.example/next")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The wallet URL with a trailing ? is consumed but opens nothing, while the exact URL
        // opens the browser, so that one character changes the outcome.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(paypal + "?")));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, request(paypal)));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(paypal, browser.getDataString());

        // A link to an unrelated host also opens outside, and the screen stays open.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://help.example.org/faq")));
        assertEquals("https://help.example.org/faq", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void timeoutShowsErrorThenRetryReloads() {
        InAppPodracerWebviewActivity activity = start().get();
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        // No dialog after 59 s but one by 60 s after onPageStarted places the timeout in that last
        // second.
        idle(59000);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1000);

        // OK on the timeout dialog leaves the connect error layout and the WebView INVISIBLE.
        // Retry reloads once and brings the spinner back.
        assertEquals(app.getString(R.string.msg_error_server_connect_timeout_suggest), answerDialog());
        assertTrue(shown(activity, R.id.layout_webview_connect_error));
        assertEquals(View.INVISIBLE, webView.getVisibility());

        activity.findViewById(R.id.buttonRetry).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shown(activity, R.id.layout_webview_loading));
        assertFalse(shown(activity, R.id.layout_webview_connect_error));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletScreenFollowsUserRotation() {
        // Under sw600dp the tablet subclass must follow the user's rotation while loading the same
        // page.
        Class<com.ralverio.mobile2ndscreen.activity.tablet.InAppPodracerWebviewActivity> tablet =
                com.ralverio.mobile2ndscreen.activity.tablet.InAppPodracerWebviewActivity.class;
        InAppPodracerWebviewActivity activity = Robolectric.buildActivity(tablet,
                launch(app, tablet, "privacySetting", PAGE)).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        assertEquals(PAGE, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void recreatedScreenRestoresItsPageInsteadOfReloading() {
        ActivityController<InAppPodracerWebviewActivity> controller = start();
        WebView webView = controller.get().findViewById(R.id.webview);
        // Two history entries are pushed. After recreate, the rebuilt WebView must stand on the
        // second entry rather than PAGE, which a fresh load would give.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("https://id.network-one.example/next");

        controller.recreate();
        webView = controller.get().findViewById(R.id.webview);
        assertEquals("https://id.network-one.example/next", webView.getUrl());
    }
}
