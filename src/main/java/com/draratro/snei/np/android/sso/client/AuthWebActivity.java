/*
 * Runs a browser-based sign-in inside a WebView and reports its outcome once through the shared
 * ResultSender. onCreate reads the request and redirect URIs from the launch extras or from saved
 * state and builds a RedirectInterceptor. setup must run before startLoading, which checks that
 * the WebView and both URIs are set before loading the request URI. Each URL the page navigates to
 * passes through RedirectWebViewClient to the interceptor, whose callbacks end the activity with a
 * redirect result or an error code, or pass the URI on to onExternalUri. Every result path shares
 * the callbackSent flag, so only the first result is sent, and finish and onDestroy send a
 * fallback error if nothing was sent yet.
 */
package com.draratro.snei.np.android.sso.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.draratro.snei.np.android.sso.client.internal.callback.ResultSender;
import com.draratro.snei.np.android.sso.share.util.Logger;
import com.draratro.snei.np.android.sso.share.web.UrlHandler;
import com.draratro.snei.np.android.sso.share.web.WebCookieStore;

/**
 * Authentication web activity.
 */
public abstract class AuthWebActivity extends Activity {
    /**
     * Empty default chrome client; setup creates one when null is passed, and subclasses can
     * extend it.
     */
    public static class ChromeClient extends WebChromeClient {
    }

    /**
     * Routes each URL the WebView tries to open through the owning activity's interceptor; only
     * setup links it to an activity, so an unlinked instance always falls back to the default
     * WebViewClient behaviour.
     */
    public static class RedirectWebViewClient extends WebViewClient {
        private AuthWebActivity activity = null;

        private void setActivity(AuthWebActivity a) {
            activity = a;
        }

        /**
         * Subclass hook for the fallback decision, since shouldOverrideUrlLoading is final; by
         * default it defers to WebViewClient.
         */
        protected boolean shouldOverrideUrlSuper(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.infoFormat(_TAG, "url=%s", url);
            if(activity != null) {
                if(!(TextUtils.isEmpty(url))) {
                    // True from the interceptor means it consumed the URL, so the WebView must not
                    // load it.
                    if(activity.interceptor.shouldOverride(view, url)) {
                        return true;
                    }
                }
            }
            return shouldOverrideUrlSuper(view, url);
        }
    }

    private static final String _TAG = "WebView";

    /**
     * Keys carry the class's canonical name as a prefix so they stay apart from other entries in
     * the instance-state Bundle; readRequestParams reads what onSaveInstanceState writes under
     * them.
     */
    private static final String KEY_WEBVIEW_STATE = AuthWebActivity.class.getCanonicalName().concat(".xkm");
    private static final String KEY_REQUEST_URI = AuthWebActivity.class.getCanonicalName().concat(".y8K");
    private static final String KEY_REDIRECT_URI = AuthWebActivity.class.getCanonicalName().concat(".iN3");

    private Uri requestUri = null;
    private Uri redirectUri = null;

    private WebView webView = null;
    /**
     * WebView state from a previous instance; startLoading uses it once and then clears it.
     */
    private Bundle savedWebViewState = null;

    private RedirectInterceptor interceptor = null;
    /**
     * Set by whichever result path runs first; later sends are skipped, so the receiver gets one
     * result from this instance.
     */
    private boolean callbackSent = false;

    private WebCookieStore loadingIndicator = null;

    /**
     * Sends the error before finish, so the fallback error inside finish is skipped by the
     * callbackSent check.
     */
    private void finishWithCode(int reasonCode) {
        sendErrorResponse(reasonCode);
        finish();
    }

    private void openInBrowser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            // When no installed app can view the URI, this only logs; the activity stays open.
            Logger.verboseFormat(_TAG, "%s: %s", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * The success result goes out first and sets callbackSent, so the error that finish sends
     * becomes a no-op.
     */
    private void finishWithRedirect(String redirectUriString) {
        sendResult(buildSuccessBundle(redirectUriString));
        finish();
    }

/**
 * Reports whether startLoading may go on: no result sent yet, both URIs parsed in onCreate, and a
 * WebView found by setup; the first failing check is logged.
 */
private boolean validateState() {
    String desc = null;
    if(callbackSent) {
        desc = "mCallbackSent is true.";
    } else if(requestUri == null) {
        desc = "mRequestUri is null.";
    } else if(redirectUri == null) {
        desc = "mRedirectUri is null.";
    } else if(webView == null) {
        desc = "mWebView is null.";
    } else {
        return true;
    }
    Logger.verboseFormat(_TAG, desc);
    return false;
}

    @SuppressLint({ "SetJavaScriptEnabled" })
    private int setupWebView(
        int webViewId, RedirectWebViewClient webViewClient, ChromeClient chromeClient,
        Bundle savedState
    ) {

        View v = findViewById(webViewId);
        // instanceof also rejects a null from findViewById, so a missing id and a view that is not
        // a WebView both end in the error code.
        if(!(v instanceof WebView)) {
            Logger.verboseFormat(_TAG, "WebView is not found.");
            return -1895825153;
        }
        webView = (WebView)v;

        RedirectWebViewClient wc = webViewClient;
        if(wc == null) {
            wc = new RedirectWebViewClient();
        }
        // Links the client to this activity so its URL checks reach the interceptor.
        wc.setActivity(this);
        webView.setWebViewClient(wc);

        ChromeClient cc = chromeClient;
        if(cc == null) {
            cc = new ChromeClient();
        }
        webView.setWebChromeClient(cc);

        WebSettings settings = webView.getSettings();
        // File and content URLs are blocked while JavaScript stays on for the sign-in page; wide
        // viewport plus overview mode zoom the page out to fit the screen width.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        return 0;
    }

    private int initWindow(Bundle savedState) {
        // Resets the one-result flag for this instance before any result path can run.
        callbackSent = false;

        if(shouldSecureWindow()) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings while
            // shouldSecureWindow returns true, which it does by default.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        return 0;
    }

    private Bundle buildSuccessBundle(String redirectUri) {
        Bundle bundle = new Bundle();
        // No "pD3" entry is added, so deliverResult reads code 0 and sends this bundle as a
        // success.
        bundle.putString("MPc", redirectUri);
        Logger.infoFormat(_TAG, "newAuthorizationResponse, redirectUri=%s", redirectUri);
        return bundle;
    }

    private void sendErrorResponse(int reasonCode) {
        // Only the first call sends; for example, finishWithCode sends its code here, and the
        // later call from finish finds callbackSent already true.
        if(!callbackSent) {
            callbackSent = true;
            deliverResult(buildErrorBundle(reasonCode));
        }
    }

    private Bundle buildErrorBundle(int reasonCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("pD3", reasonCode);
        Logger.infoFormat(_TAG, "newErrorResponse, reasonCode=0x%08x)", reasonCode);
        return bundle;
    }

    private void sendResult(Bundle result) {
        if(!callbackSent) {
            callbackSent = true;
            // A null result is replaced by an error bundle, so a response is still attempted.
            if(result == null) {
                result = buildErrorBundle(-1895825153);
            }
            deliverResult(result);
        }
    }

    private void deliverResult(Bundle result) {
        ResultSender sender = ResultSender.getInstance();
        // With no registered receiver the result is only logged and dropped; ResultSender clears
        // its receiver after each send.
        if(sender.hasReceiver()) {
            final int code = result.getInt("pD3", 0);
            // The "pD3" int picks the channel: a missing entry or 0 goes out as success
            // (RESULT_OK), and any other value goes out as an error (RESULT_CANCELED).
            if(code == 0) {
                sender.sendSuccess(result);
            } else {
                sender.sendError(result);
            }
            callbackSent = true;
        } else {
            Logger.verboseFormat(_TAG, "LibraryGlobal is null)");
        }
    }

    // Lets the subclass adjust the request URI before it is read.
    private void openUriAndSync(Bundle params) {
        // Only the two URI entries are copied, so onSetup sees nothing else from the extras; only
        // the request URI is copied back, so a redirect URI changed there has no effect.
        Bundle setupParams = new Bundle();
        setupParams.putString("GnH", params.getString("GnH"));
        setupParams.putString("jYf", params.getString("jYf"));
        onSetup(setupParams);
        params.putString("GnH", setupParams.getString("GnH"));
    }

    /**
     * Adapts the UrlHandler callbacks to this activity: a reason code finishes with that error,
     * outbound checks ask shouldOverrideUri, the end page finishes with its URI as the success
     * result, and external URLs go to onExternalUri.
     */
    private class RedirectInterceptor extends UrlHandler {
        public RedirectInterceptor(Uri requestUri, Uri redirectUri) {
            super(requestUri, redirectUri);
        }

        @Override
        protected void onResult(WebView view, Uri uri, int reasonCode) {
            finishWithCode(reasonCode);
        }

        @Override
        protected boolean handleOutbound(WebView view, Uri uri) {
            return shouldOverrideUri(view, uri);
        }

        @Override
        protected void onEndPage(WebView view, Uri uri) {
            finishWithRedirect(uri.toString());
        }

        @Override
        protected void onOpenUrl(WebView view, Uri uri) {
            onExternalUri(view, uri);
        }
    }

    private int readRequestParams(Bundle savedState) {
        Bundle webViewState = null;
        String requestUriString = null;
        String redirectUriString = null;

        // A recreated instance takes the URIs saved by onSaveInstanceState and skips onSetup,
        // since the saved request URI already carries any change onSetup made.
        if(savedState != null) {
            webViewState = savedState.getBundle(KEY_WEBVIEW_STATE);

            requestUriString = savedState.getString(KEY_REQUEST_URI);
            redirectUriString = savedState.getString(KEY_REDIRECT_URI);
        } else {
            Intent intent = getIntent();
            Bundle params = intent.getExtras();
            if(params == null) {
                Logger.verboseFormat(_TAG, "Extras bundle is null.");
                return -1895825153;
            }
            // Runs before the URIs are read, so a request URI changed by onSetup is the one parsed
            // below.
            openUriAndSync(params);

            requestUriString = params.getString("GnH");
            redirectUriString = params.getString("jYf");
        }

        // An empty or missing string returns the error code, and onCreate then finishes the
        // activity with it.
        if(TextUtils.isEmpty(requestUriString)) {
            Logger.verboseFormat(_TAG, "requestUriString is null.");
            return -1895825153;
        }
        requestUri = Uri.parse(requestUriString);
        if(requestUri == null) {
            Logger.verboseFormat(_TAG, "Failed to parse. requestUriString=%s", requestUriString);
            return -1895825153;
        }

        if(TextUtils.isEmpty(redirectUriString)) {
            Logger.verboseFormat(_TAG, "redirectUriString is null.");
            return -1895825153;
        }
        redirectUri = Uri.parse(redirectUriString);
        if(redirectUri == null) {
            Logger.verboseFormat(_TAG, "Failed to parse. redirectUriString=%s", redirectUriString);
            return -1895825153;
        }

        // The saved WebView state and the interceptor are kept only once both URIs are valid.
        savedWebViewState = webViewState;
        interceptor = new RedirectInterceptor(requestUri, redirectUri);
        return 0;
    }

    /**
     * Sets up the WebView with the given view id.
     *
     * @param webViewId Id of the WebView.
     * @param webViewClient Client to use, or <code>null</code> for the default.
     * @param chromeClient Chrome client to use, or <code>null</code> for the default.
     * @param savedState Saved instance state.
     * @throws IllegalArgumentException if the view is not a WebView.
     */
    protected void setup(
        int webViewId, RedirectWebViewClient webViewClient, ChromeClient chromeClient, Bundle savedState) {
        // A nonzero code from setupWebView, which here means the id did not name a WebView,
        // becomes an IllegalArgumentException.
        int setupResult = setupWebView(webViewId, webViewClient, chromeClient, savedState);
        if(setupResult != 0) {
            throw new IllegalArgumentException("Setup failed.");
        }
    }

    // Do nothing by default, override as needed.
    /**
     * Called with the request and redirect URIs from the {@link Intent} extras.
     * A changed request URI is used for loading.
     * @param params
     */
    protected void onSetup(Bundle params) {
    }

    /**
     * Determines whether the given URI is handled outside the WebView.
     *
     * @param view WebView object.
     * @param uri URI to check.
     * @return <code>true</code> by default.
     */
    protected boolean shouldOverrideUri(WebView view, Uri uri) {
        // With this default of true, startLoading ends the activity with an error whenever the
        // interceptor does not accept the request URI.
        return true;
    }

    /**
     * Called when the WebView tries to open an external URL.
     * The default implementation opens the URL in a web browser.
     *
     * @param view WebView object
     * @param uri Uri
     */
    protected void onExternalUri(WebView view, Uri uri) {
        openInBrowser(uri);
    }

    /**
     * Whether screen capture is disabled for this window.
     *
     */
    protected boolean shouldSecureWindow() {
        return true;
    }

    /**
     * Loads the request URI, or restores the saved WebView state.
     *
     */
    protected void startLoading() {
        // Returns without loading when validateState fails, including after a result was sent, so
        // a call after finishing loads nothing.
        if(!validateState()) {
            return;
        }

        // Created from the application context; finish flushes it only if this line has run.
        loadingIndicator = new WebCookieStore(getApplicationContext());

        if(savedWebViewState != null) {
            // A recreated instance resumes its saved page history instead of reloading the request
            // URI; clearing the field means a later call loads the request URI afresh.
            webView.restoreState(savedWebViewState);
            savedWebViewState = null;
        } else {
            final String uriString = requestUri.toString();
            final boolean shouldOverrideUrl;
            // A URI the interceptor accepts always loads; otherwise shouldOverrideUri decides, and
            // with its default of true the activity finishes with an error instead of loading.
            if(interceptor.shouldInterceptUrl(uriString)) {
                shouldOverrideUrl = false;
            } else {
                shouldOverrideUrl = shouldOverrideUri(webView, requestUri);
            }
            if(shouldOverrideUrl) {
                Logger.verboseFormat(_TAG, "Already handled outbound URI was not loading in WebView. uri=%s",
                    uriString);
                finishWithCode(-1895825153);
                return;
            }

            // clear cookies when a fresh login is requested
            if(uriString.contains("prompt=login")) {
                // The check is a plain substring match, so any request URI containing
                // "prompt=login", for example one whose query is "?prompt=login&scope=a", clears
                // all cookies before loading.
                loadingIndicator.removeAllCookies();
            }

            webView.loadUrl(uriString);
        }
    }

    @Override
    public void finish() {
        // Fallback error for any finish that did not already send a result; after a success or an
        // earlier error it does nothing.
        sendErrorResponse(-2146500607);
        if(loadingIndicator != null) {
            // Flushes cookie changes made while loading, but only if startLoading created the
            // store.
            loadingIndicator.flush();
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initWindow runs first because it resets callbackSent; a nonzero code from either step
        // ends the activity with that code as the error.
        final int initWindowResult = initWindow(savedInstanceState);
        if(initWindowResult != 0) {
            finishWithCode(initWindowResult);
            return;
        }

        final int readParamsResult = readRequestParams(savedInstanceState);
        if(readParamsResult != 0) {
            finishWithCode(readParamsResult);
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Only when the activity is ending for good, not on a configuration change; the
        // callbackSent check keeps this from adding a second result after finish already sent one.
        if(isFinishing()) {
            sendErrorResponse(-2146500607);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves both URIs and the WebView state so readRequestParams and startLoading can rebuild
        // the page after recreation.
        if(requestUri != null) {
            outState.putString(KEY_REQUEST_URI, requestUri.toString());
        }

        if(redirectUri != null) {
            outState.putString(KEY_REDIRECT_URI, redirectUri.toString());
        }

        if(webView != null) {
            Bundle bundle = new Bundle();
            webView.saveState(bundle);
            outState.putBundle(KEY_WEBVIEW_STATE, bundle);
        }
    }
}
