/*
 * Tests InAppSigninWebViewActivity as the SSO library starts it, catching its result through a
 * receiver registered with the library's ResultSender before each test. start builds the screen
 * with the authorize and redirect URIs under the library's extra keys. The tests then drive the
 * WebView's clients by hand with the shared idle, request and answerDialog helpers. The receiver
 * keeps the result code and bundle in fields for the assertions.
 */
package com.ralverio.mobile2ndscreen.activity;

import static com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivityTest.answerDialog;
import static com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivityTest.idle;
import static com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.client.internal.callback.ResultSender;
import com.draratro.snei.np.android.sso.client.internal.receiver.SsoResultReceiver;
import com.ralverio.mobile2ndscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SSO library's in-app sign-in page, started with the extras the library's InAppWebViewDelegate
 * sends (request URI, redirect URI), its result going back through the library's ResultSender.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppSigninWebViewActivityTest {
    static final String AUTHORIZE = "https://auth.api.network-one.example/oauth/authorize?client_id=c&ui=x";
    static final String REDIRECT = "com.ralverio.mobile2ndscreen.scecompcall://redirect";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the receiver, so each result replaces the last one; result stays null until a result
     * arrives.
     */
    private int resultCode;
    private Bundle result;

    @Before
    public void listen() {
        ResultSender.getInstance().setReceiver(new SsoResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                resultCode = code;
                result = data;
            }
        });
    }

    private InAppSigninWebViewActivity start() {
        Intent intent = new Intent(app, InAppSigninWebViewActivity.class)
                .putExtra("GnH", AUTHORIZE).putExtra("jYf", REDIRECT);
        return Robolectric.buildActivity(InAppSigninWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsSignInPageWithAppParamsAndReturnsRedirect() {
        InAppSigninWebViewActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        // The loaded URL keeps the authorize query (ui=x) and gains fixed parameters;
        // device_base_font_size is only required to be present.
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("x", loaded.getQueryParameter("ui"));
        assertEquals("sneiprls", loaded.getQueryParameter("support_scheme"));
        assertEquals("mobile", loaded.getQueryParameter("device_profile"));
        assertEquals("ps", loaded.getQueryParameter("service_logo"));
        assertEquals("inapp_aos", loaded.getQueryParameter("app_context"));
        assertEquals("2ndscreenapp:signin", loaded.getQueryParameter("smcid"));
        assertTrue(loaded.getQueryParameter("device_base_font_size") != null);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_webview_loading).getVisibility());

        // Progress 60 already hides the spinner as GONE rather than INVISIBLE, and the 500 ms idle
        // lets the WebView reach alpha 1.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        idle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_webview_loading).getVisibility());
        assertEquals(1f, webView.getAlpha(), 0f);

        // a link off the sign-in hosts opens in the browser
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://help.example.org/")));
        assertEquals("https://help.example.org/", shadowOf(app).getNextStartedActivity().getDataString());

        // A navigation to the redirect URI finishes the screen with RESULT_OK and hands the full
        // URL, code included, to the receiver under MPc.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(REDIRECT + "?code=c1")));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, resultCode);
        assertEquals(REDIRECT + "?code=c1", result.getString("MPc"));
    }

    @Test
    public void maintenanceDialogClosesWithCancelAndTimeoutOffersRetry() {
        InAppSigninWebViewActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A 503 on the authorize request shows the maintenance message, and OK cancels the sign-in
        // with 0x800F0001 under pD3.
        client.onReceivedHttpError(webView, request(AUTHORIZE),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertEquals(app.getString(R.string.msg_error_psn_maintenance), answerDialog());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, resultCode);
        assertEquals(0x800F0001, result.getInt("pD3"));

        // The receiver is registered again before the second screen. resultCode and result keep
        // the canceled result until something new arrives.
        listen();
        activity = start();
        webView = activity.findViewById(R.id.webview);
        // Unlike maintenance, the 60 s timeout keeps the screen open: OK on its dialog leaves the
        // connect error layout, and Retry reloads the page once.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, AUTHORIZE, null);
        idle(60000);
        assertEquals(app.getString(R.string.msg_error_server_connect_timeout_suggest), answerDialog());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_webview_connect_error).getVisibility());
        activity.findViewById(R.id.buttonRetry).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
