/*
 * Tests the general in-app browser under Robolectric, starting each test from a fresh activity
 * launched through the shared launch helper with a page URL. Robolectric's WebView loads nothing,
 * so the tests pull the WebViewClient and WebChromeClient off the WebView's shadow and call their
 * callbacks by hand. They then check the header buttons, the option menu, where links go, the
 * loading indicator and the error and timeout handling. Timed work such as the indicator hiding
 * and the load timeout runs only when the imported idle helper moves the clock. Intents the
 * activity starts are read back from the application's shadow.
 */
package com.ralverio.mobile2ndscreen.activity;

import static com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivityTest.answerDialog;
import static com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivityTest.idle;
import static com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivityTest.launch;
import static com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralverio.mobile2ndscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The general in-app browser (any other launchInAppWebview mode).
 */
@RunWith(RobolectricTestRunner.class)
public class InAppWebviewGeneralActivityTest {
    /**
     * The URL every test loads. The assertions compare it with the last loaded URL, the copied
     * clipboard text and the external browser intent's data.
     */
    static final String PAGE = "https://www.example.org/news";

    /**
     * Robolectric's application. Started activities and the clipboard are read from it, not from
     * the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every activity built by start() meets a paused Choreographer.
     */
    @Before
    public void framesFollowTheClock() {
        // The loading animation restarts itself at each end: frames only run as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    private InAppWebviewGeneralActivity start() {
        // setup() runs create, start, resume and visible, so the layout exists and the first load
        // has been issued when this returns. The launch helper is given the string "news" and the
        // page URL.
        return Robolectric.buildActivity(InAppWebviewGeneralActivity.class,
                launch(app, InAppWebviewGeneralActivity.class, "news", PAGE)).setup().get();
    }

    /**
     * Returns the index-th entry of the option menu, whose entries sit inside the menu layout's
     * first child. As the test below shows, entry 0 opens the page in another app and entry 1
     * copies its URL.
     */
    private static View menuItem(InAppWebviewGeneralActivity activity, int index) {
        ViewGroup menu = activity.findViewById(R.id.layout_option_menu);
        return ((ViewGroup) menu.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void browsesPageWithHeaderAndOptionMenu() {
        InAppWebviewGeneralActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page loads on creation. There is no support action bar; the header buttons below
        // take its place.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertNull(activity.getSupportActionBar());

        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inapp_progressbar).getVisibility());
        // Progress reaching 100 and the page finishing are both reported before idle(500) lets
        // timed work run. After that the indicator is gone and the WebView is fully opaque.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        client.onPageFinished(webView, PAGE);
        idle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.inapp_progressbar).getVisibility());
        assertEquals(1f, webView.getAlpha(), 0f);

        // links load in the page; a link the WebView cannot load goes to another app
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.example.org/next")));
        assertNull(shadowOf(app).getNextStartedActivity());
        // shouldOverrideUrlLoading returns true when the activity takes the URL itself, here by
        // starting an activity whose data is the same market URI. The false return for the https
        // link leaves that link to the WebView, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")));
        assertEquals("market://details?id=x", shadowOf(app).getNextStartedActivity().getDataString());

        // The shadow must report back history for the back button to call goBack. Each button is
        // clicked once, so each counter reads 1.
        shadowOf(webView).setCanGoBack(true);
        activity.findViewById(R.id.buttonHeaderBack).performClick();
        activity.findViewById(R.id.buttonHeaderReload).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // back with the option menu open only closes the menu
        activity.findViewById(R.id.buttonHeaderBrowser).performClick();
        // A full back press, down then up, goes through dispatchKeyEvent. The unchanged goBack
        // count shows the press never reached the WebView.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_option_menu).getVisibility());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        activity.findViewById(R.id.buttonHeaderBrowser).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_option_menu).getVisibility());
        // Entry 1 copies the current URL to the system clipboard and closes the menu, so the menu
        // has to be reopened before the next entry is clicked.
        menuItem(activity, 1).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAGE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_option_menu).getVisibility());

        activity.findViewById(R.id.buttonHeaderBrowser).performClick();
        menuItem(activity, 0).performClick();
        // Entry 0 hands the page to another app with an ACTION_VIEW intent on the same URL.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());

        activity.findViewById(R.id.buttonHeaderClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorOffersRetryAndTimeoutCloses() {
        InAppWebviewGeneralActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The error is built by hand with a host lookup code, because the WebView shadow never
        // reports one.
        client.onReceivedError(webView, request(PAGE), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_webview_connect_error).getVisibility());
        // Retry reloads the WebView once and hides the error layout.
        activity.findViewById(R.id.buttonRetry).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_webview_connect_error).getVisibility());

        // The page starts and never finishes. After idle(60000), answerDialog returns the timeout
        // message and the activity is finishing.
        client.onPageStarted(webView, PAGE, null);
        idle(60000);
        assertEquals(app.getString(R.string.msg_error_server_connect_timeout_suggest), answerDialog());
        assertTrue(activity.isFinishing());
    }
}
