/*
 * Hosts a single in-app WebView that loads a URL taken from saved state or the launching intent's
 * "url" extra, with header buttons for back, forward, reload, close and an option menu. Page
 * callbacks from ViewClient and ChromeClient drive a LoadingIndicator and post numbered messages
 * to WebHandler: 2 reveals the page, 3 steps a fade-in, 4 is a 60-second load timeout and 5
 * finishes the activity after a close request. Links that are not valid URLs or not http/https go
 * to an external browser. Failed loads show either an in-layout error view or a CommonAlertDialog
 * whose dismissal closes the activity. Close requests made while stopped are deferred until
 * onStart.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralverio.companionutil.StatusBarActivity;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.VideoFullscreenChromeClient;
import com.ralverio.mobile2ndscreen.WebViewActivity;
import com.ralverio.mobile2ndscreen.image.BearerWebViewClient;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.support.LoadingIndicator;
import com.ralverio.mobile2ndscreen.dialog.CommonAlertDialog;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.view.VideoEnabledWebView;

import java.lang.ref.WeakReference;

public class InAppWebviewGeneralActivity extends WebViewActivity {
    private static final String TAG5 = "InAppWebviewGeneralActivity";

    /**
     * Holds the URL read from the launching intent; it stays the empty string when there is no
     * intent or no extras.
     */
    private static class IntentData {
        String url = "";
    }

    private static class UrlHolder {
        String url;
    }

    /**
     * Runs the activity's timed UI steps on the main thread. It holds the activity only weakly, so
     * a pending delayed message does not keep a destroyed activity alive. Messages are dropped
     * once the activity is gone or finishing.
     */
    private static class WebHandler extends Handler {
        private final WeakReference<InAppWebviewGeneralActivity> activityRef;

        public WebHandler(InAppWebviewGeneralActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DebugLog.logInfo(InAppWebviewGeneralActivity.TAG5, "what[" + msg.what + "]");
            InAppWebviewGeneralActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Reveal step: hides the custom loading view and starts the fade-in 20 ms later.
                // The page is reset to near-transparent first only when no progress bar is in use.
                case 2:
                    if (!activity.progressController.hasProgressBar()) {
                        activity.showWebContent(false);
                    }
                    activity.progressController.setCustomLoadingVisible(false);
                    activity.handler.sendMessageDelayed(
                            activity.handler.obtainMessage(3), 20);
                    break;
                case 3:
                    activity.fadeInWebView();
                    break;
                // Load timeout: armed for 60 s by onPageStarted and pushed back on each progress
                // update, so it fires only after a full minute with no progress.
                case 4:
                    WebView webView = activity.getWebView();
                    if (webView != null) {
                        webView.stopLoading();
                    }
                    activity.showErrorDialog(R.string.msg_error_server_connect_timeout_suggest);
                    break;
                // Fallback finish, queued 500 ms after requestClose. Clearing any other 5 and the
                // timeout keeps a late timeout dialog from appearing while closing.
                case 5:
                    activity.handler.removeMessages(5);
                    activity.handler.removeMessages(4);
                    webView = activity.getWebView();
                    if ((webView != null) && (webView.getUrl() != null)) {
                        webView.stopLoading();
                    }
                    activity.finish();
            }
        }
    }

    /**
     * Shared by both web clients and the activity; every delayed UI step goes through this one
     * queue, so hasMessages and removeMessages checks on it coordinate them.
     */
    private final WebHandler handler = new WebHandler(this);
    /**
     * Last finished page URL (or the initial URL); the copy and open-in-browser menu actions use
     * this value rather than asking the WebView.
     */
    private final UrlHolder urlHolder = new UrlHolder();
    private CommonAlertDialog dialog;
    private LoadingIndicator progressController;
    private RelativeLayout optionMenu;
    /**
     * Mirrors the WebView's alpha during the fade-in. A value of 0 means the page has not been
     * revealed yet, which onProgressChanged uses to decide whether to post a reveal.
     */
    private float webViewAlpha = 0.0F;
    /**
     * True between onStart and onStop; requestClose only closes at once while this is set.
     */
    private boolean started = false;
    /**
     * Set when a close was requested while stopped; onStart replays the close.
     */
    private boolean pendingShowMainView = false;

    private IntentData parseIntent(Intent intent) {
        IntentData intentData = new IntentData();
        if (intent == null) {
            return intentData;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return intentData;
        }
        // Bundle.getString gives null when the key is absent, so the empty default survives only
        // when the intent or its extras are missing.
        intentData.url = extras.getString("url");
        return intentData;
    }

    private class ViewClient extends BearerWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Up to API 23 the WebView calls only this String overload; from 24 on it calls the
            // WebResourceRequest overload, so both end in handleUrl exactly once.
            if (Build.VERSION.SDK_INT <= 23) {
                DebugLog.logDebug(InAppWebviewGeneralActivity.TAG5, url);
                return handleUrl(view, url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            String url = request.getUrl().toString();
            DebugLog.logDebug(InAppWebviewGeneralActivity.TAG5, "API24:" +
                    " isForMainFrame:" + request.isForMainFrame() +
                    " isRedirect:" + request.isRedirect() +
                    " url:" + url);
            return handleUrl(view, url);
        }

        /**
         * Returns true when the app takes the link and false when the WebView should load it.
         * Invalid URLs are always claimed, even if no browser opens. Valid non-http(s) URLs such
         * as "mailto:x" are claimed only if a browser activity starts, otherwise the WebView tries
         * them. http and https stay in the WebView.
         */
        private boolean handleUrl(WebView view, String url) {
            if (!this.fetchResource(url)) {
                InAppWebviewGeneralActivity.this.openUrlInBrowser(url);
                return true;
            } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                return InAppWebviewGeneralActivity.this.openUrlInBrowser(url);
            } else {
                return false;
            }
        }

        private boolean fetchResource(String url) {
            // Whether the WebView can load it: a link of an unknown scheme goes to the browser.
            return URLUtil.isValidUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logDebug(InAppWebviewGeneralActivity.TAG5, url);
            super.onPageFinished(view, url);
            // A finished page clears the pending timeout, so a page that loads in under 60 s never
            // shows the timeout dialog.
            InAppWebviewGeneralActivity.this.handler.removeMessages(4);
            if (InAppWebviewGeneralActivity.this.progressController.hasProgressBar()) {
                InAppWebviewGeneralActivity.this.progressController.setShowing(false);
            }
            InAppWebviewGeneralActivity.this.urlHolder.url = url;
            InAppWebviewGeneralActivity.this.updateNavButtons();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logDebug(InAppWebviewGeneralActivity.TAG5, url);
            super.onPageStarted(view, url, favicon);
            // Each new page shows the progress indicator and restarts the 60-second timeout from
            // zero.
            InAppWebviewGeneralActivity.this.progressController.setShowing(true);
            InAppWebviewGeneralActivity.this.handler.removeMessages(4);
            InAppWebviewGeneralActivity.this.handler.sendMessageDelayed(
                    InAppWebviewGeneralActivity.this.handler.obtainMessage(4), 60000);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            DebugLog.logDebug(InAppWebviewGeneralActivity.TAG5, url);
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // From API 23 on, the request-based overload below reports errors, so this legacy
            // overload acts only on older versions to avoid handling the same error twice.
            if (Build.VERSION.SDK_INT < 23) {
                DebugLog.logWarning(InAppWebviewGeneralActivity.TAG5, failingUrl + " errorCode:" + errorCode + " description:" + description);
                this.showLoadError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            int errorCode = error.getErrorCode();
            String description = error.getDescription().toString();
            String failingUrl = request.getUrl().toString();
            DebugLog.logWarning(InAppWebviewGeneralActivity.TAG5, "API23:" +
                    " isForMainFrame:" + request.isForMainFrame() +
                    " failingUrl:" + failingUrl +
                    " errorCode:" + errorCode +
                    " description:" + description);
            // Sub-resource failures such as a missing image are only logged; only a failed main
            // document replaces the page with an error.
            if (request.isForMainFrame()) {
                this.showLoadError(view, errorCode, description, failingUrl);
            }
        }

        /**
         * Picks the error presentation. With a network connection the in-layout error view is
         * shown. Without one, a dialog explains the cause: timeout first, then an
         * available-but-not-connected network, else network off. The timeout is cleared first so
         * its dialog cannot follow this one.
         */
        private void showLoadError(WebView view, int errorCode, String description, String failingUrl) {
            InAppWebviewGeneralActivity.this.handler.removeMessages(4);
            int resId;
            if (DeviceUtil.isNetworkConnected(InAppWebviewGeneralActivity.this.getApplicationContext())) {
                InAppWebviewGeneralActivity.this.showErrorView();
                return;
            } else if (errorCode == ERROR_TIMEOUT) {
                resId = R.string.msg_error_server_connect_timeout_suggest;
            } else if (DeviceUtil.isNetworkAvailable(InAppWebviewGeneralActivity.this.getApplicationContext())) {
                resId = R.string.msg_error_network_connection;
            } else {
                resId = R.string.msg_error_comp_network_off;
            }
            InAppWebviewGeneralActivity.this.showErrorDialog(resId);
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            DebugLog.logWarning(InAppWebviewGeneralActivity.TAG5, errorResponse.getStatusCode() + "");
        }
    }

    protected class ChromeClient extends VideoFullscreenChromeClient {
        public ChromeClient(WebView webView) {
            super(webView);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            DebugLog.logWarning(InAppWebviewGeneralActivity.TAG5, "unknown[" + message + "]");
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * Once a page with a URL passes 50%, it is revealed early instead of waiting for
         * onPageFinished.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            DebugLog.logVerbose(InAppWebviewGeneralActivity.TAG5, "url[" + view.getUrl() + "]" + " progress[" + newProgress + "]");
            if (view.getUrl() != null) {
                if (newProgress > 50) {
                    InAppWebviewGeneralActivity.this.updateNavButtons();
                    // Posts a reveal when the progress indicator is showing, or when the page is
                    // still hidden with no dialog or error layout covering it. The hasMessages
                    // check keeps repeated progress events from queueing more than one reveal.
                    if (((InAppWebviewGeneralActivity.this.progressController.isShowing()) ||
                            ((InAppWebviewGeneralActivity.this.webViewAlpha == 0.0F) &&
                                    (InAppWebviewGeneralActivity.this.dialog == null) &&
                                    (!InAppWebviewGeneralActivity.this.isViewVisible(InAppWebviewGeneralActivity.this.getConnectErrorLayout())) &&
                                    (!InAppWebviewGeneralActivity.this.isViewVisible(InAppWebviewGeneralActivity.this.getUnknownErrorLayout())))) &&
                            (!InAppWebviewGeneralActivity.this.handler.hasMessages(2))) {
                        InAppWebviewGeneralActivity.this.handler.removeMessages(2);
                        InAppWebviewGeneralActivity.this.handler.sendEmptyMessage(2);
                    }
                }
                // Rearms the timeout only if one is pending, so progress after a finished or
                // failed load does not start a new one.
                if (InAppWebviewGeneralActivity.this.handler.hasMessages(4)) {
                    InAppWebviewGeneralActivity.this.handler.removeMessages(4);
                    InAppWebviewGeneralActivity.this.handler.sendMessageDelayed(
                            InAppWebviewGeneralActivity.this.handler.obtainMessage(4),
                            60000);
                }
            }
            InAppWebviewGeneralActivity.this.progressController.setProgress(newProgress);
        }

        @Override
        protected boolean isBusy(String url) {
            return false;
        }

        @Override
        protected void onUriDispatched() {
        }
    }

    private boolean isViewVisible(View view) {
        // Visibility 0 is View.VISIBLE; a missing view counts as not visible.
        return (view != null) && (view.getVisibility() == 0);
    }

    /**
     * Puts the WebView back on screen and hides both error layouts. When the page is not fully
     * faded in, its alpha restarts from 0.01 so message 2 and the fade can reveal it again. With
     * immediate true the progress and custom loading views show and any error dialog closes. With
     * false they hide and a pending reveal is cancelled.
     */
    private void showWebContent(boolean immediate) {
        this.handler.removeMessages(3);
        if (this.webViewAlpha < 1.0F) {
            this.webViewAlpha = 0.0F;
            setViewAlpha(getWebView(), 0.01F);
            this.progressController.setCustomLoadingVisible(immediate);
        }
        setViewVisibility(getWebView(), View.VISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.GONE);
        setViewVisibility(getUnknownErrorLayout(), View.GONE);
        this.progressController.setShowing(immediate);
        if (immediate) {
            dismissErrorDialog();
        } else {
            this.handler.removeMessages(2);
        }
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void setViewAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(21)
    private void configureWebView(WebView webView) {
        // Both clients are inner classes, so they reach this activity's handler and state;
        // destroyWebView detaches them again.
        webView.setWebViewClient(new InAppWebviewGeneralActivity.ViewClient());
        webView.setWebChromeClient(new InAppWebviewGeneralActivity.ChromeClient(webView));
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAppCacheEnabled(true);
        DeviceUtil2.configureWebSettings(webSettings);
        String cachePath = DeviceUtil2.getDirPath(this, "cache");
        webSettings.setAppCachePath(cachePath);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Web storage for pages lives in the app-private "localStorage" directory.
        webSettings.setDatabasePath(getDir("localStorage", MODE_PRIVATE).getPath());
        // The runtime checks guard these API 21 calls on older devices, where @TargetApi alone
        // does not stop them from running.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    private void showOptionMenu() {
        setViewVisibility(this.optionMenu, View.VISIBLE);
    }

    /**
     * Wires each header and error-screen button if it exists in the layout, so a layout without
     * some of them still works.
     */
    private void setupButtons() {
        ImageButton button = (ImageButton) findViewById(R.id.buttonHeaderBack);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = InAppWebviewGeneralActivity.this.getWebView();
                    if ((webView != null) && (webView.canGoBack())) {
                        // Coming back from an error screen, the web content is restored before
                        // navigating so the next page is not hidden behind the error layout.
                        if (InAppWebviewGeneralActivity.this.isViewVisible(InAppWebviewGeneralActivity.this.getConnectErrorLayout()) || InAppWebviewGeneralActivity.this.isViewVisible(InAppWebviewGeneralActivity.this.getUnknownErrorLayout())) {
                            InAppWebviewGeneralActivity.this.showWebContent(true);
                        }
                        webView.goBack();
                    }
                }
            });
        }
        button = (ImageButton) findViewById(R.id.buttonHeaderForward);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = InAppWebviewGeneralActivity.this.getWebView();
                    if ((webView != null) && (webView.canGoForward())) {
                        if (InAppWebviewGeneralActivity.this.isViewVisible(InAppWebviewGeneralActivity.this.getConnectErrorLayout()) || InAppWebviewGeneralActivity.this.isViewVisible(InAppWebviewGeneralActivity.this.getUnknownErrorLayout())) {
                            InAppWebviewGeneralActivity.this.showWebContent(true);
                        }
                        webView.goForward();
                    }
                }
            });
        }
        button = (ImageButton) findViewById(R.id.buttonHeaderReload);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = InAppWebviewGeneralActivity.this.getWebView();
                    if (webView != null) {
                        // Shows the loading state and dismisses any error dialog before reloading,
                        // so a retry starts from the same visual state as a fresh load.
                        InAppWebviewGeneralActivity.this.showWebContent(true);
                        webView.reload();
                    }
                }
            });
        }
        // The browser button is made visible here and opens the option menu; the menu items then
        // act on the stored URL.
        button = getBrowserButton();
        if (button != null) {
            setViewVisibility(button, View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppWebviewGeneralActivity.this.showOptionMenu();
                }
            });
        }
        button = (ImageButton) findViewById(R.id.buttonHeaderClose);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppWebviewGeneralActivity.this.requestClose();
                }
            });
        }
        Button btn = (Button) findViewById(R.id.buttonRetry);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = InAppWebviewGeneralActivity.this.getWebView();
                    if (webView != null) {
                        InAppWebviewGeneralActivity.this.showWebContent(true);
                        webView.reload();
                    }
                }
            });
        }
        btn = (Button) findViewById(R.id.buttonClose);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppWebviewGeneralActivity.this.requestClose();
                }
            });
        }
        View layout = findViewById(R.id.layout_option_menu);
        if (layout != null) {
            // Tapping the menu's own layout, including outside its items, hides it.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppWebviewGeneralActivity.this.setViewVisibility(InAppWebviewGeneralActivity.this.optionMenu, View.GONE);
                }
            });
        }
    }

    /**
     * Closing is two-stage: ActivityLauncher.finishActivity runs now and message 5 calls finish()
     * 500 ms later. A pending 5 marks a close in progress, so repeated taps or back presses are
     * ignored. When stopped, the request is only recorded and onStart replays it.
     */
    private void requestClose() {
        if (!this.started) {
            this.pendingShowMainView = true;
            DebugLog.logWarning(InAppWebviewGeneralActivity.TAG5, "pending showMainView");
        } else {
            this.pendingShowMainView = false;
            if (this.handler.hasMessages(5)) {
                DebugLog.logDebug(InAppWebviewGeneralActivity.TAG5, "multiple guard");
            } else {
                ActivityLauncher.finishActivity(this);
                this.handler.sendMessageDelayed(this.handler.obtainMessage(5), 500);
            }
        }
    }

    private View getRootLayout() {
        return findViewById(R.id.layout_inapp_root);
    }

    private WebView getWebView() {
        return (WebView) findViewById(R.id.webview);
    }

    private LinearLayout getConnectErrorLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_connect_error);
    }

    private LinearLayout getUnknownErrorLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_unknown_error);
    }

    /**
     * Looks up the browser button under the root layout; returns null when the root layout is
     * missing.
     */
    private ImageButton getBrowserButton() {
        View parentView = getRootLayout();
        if (parentView != null) {
            return (ImageButton) parentView.findViewById(R.id.buttonHeaderBrowser);
        }
        return null;
    }

    /**
     * Network-connected load failure: showWebContent(false) resets progress, alpha and any queued
     * reveal, then the WebView is hidden and the connect-error layout shown.
     */
    private void showErrorView() {
        showWebContent(false);
        setViewVisibility(getWebView(), View.INVISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.VISIBLE);
        setViewVisibility(getUnknownErrorLayout(), View.GONE);
        this.webViewAlpha = 0.0F;
    }

    /**
     * One fade step: alpha rises by 0.1 and is clamped at 1.0, and the next step is queued 20 ms
     * later until it reaches 1. From 0 this takes about ten steps, roughly 200 ms.
     */
    private void fadeInWebView() {
        this.handler.removeMessages(3);
        this.webViewAlpha += 0.1F;
        if (this.webViewAlpha >= 1.0F) {
            this.webViewAlpha = 1.0F;
        }
        setViewAlpha(getWebView(), this.webViewAlpha);
        if (this.webViewAlpha < 1.0F) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(3), 20);
        }
    }

    private void releaseResources() {
        destroyWebView();
        dismissErrorDialog();
    }

    /**
     * Clients are detached before destroy so no late callback reaches the activity or its handler.
     */
    private void destroyWebView() {
        WebView webView = getWebView();
        if (webView != null) {
            if (webView.getUrl() != null) {
                webView.stopLoading();
            }
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            webView.destroy();
        }
    }

    private void dismissErrorDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Any earlier dialog is dismissed first so at most one is held in dialog. Nothing is shown
     * while finishing. The page is hidden and alpha reset, so a later reload has to reveal it
     * again. Both OK and cancel close the activity.
     */
    private void showErrorDialog(int resId) {
        dismissErrorDialog();
        if (!isFinishing()) {
            showWebContent(false);
            setViewVisibility(getWebView(), View.INVISIBLE);
            this.dialog = new CommonAlertDialog(this);
            this.dialog.setMessage(getResources().getString(resId));
            this.dialog.setPositiveButton(getResources().getString(R.string.msg_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppWebviewGeneralActivity.this.dismissErrorDialog();
                    InAppWebviewGeneralActivity.this.requestClose();
                }
            });
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    InAppWebviewGeneralActivity.this.dismissErrorDialog();
                    InAppWebviewGeneralActivity.this.requestClose();
                }
            });
            this.dialog.show();
            this.webViewAlpha = 0.0F;
        }
    }

    @Override
    protected void applyStatusBarColor() {
        int color = ContextCompat.getColor(this, R.color.inapp_webview_header_background);
        StatusBarActivity.applyStatusBarColor(this, getWindow(), color);
    }

    /**
     * While the option menu is visible it swallows every key event and hides on the first key
     * release. Back on release first leaves fullscreen video, then goes back in web history, and
     * only with no history closes the activity. Back presses are consumed in all three cases.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isViewVisible(this.optionMenu)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setViewVisibility(this.optionMenu, View.GONE);
            }
            return true;
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            WebView webView = getWebView();
            if ((webView != null) && ((webView instanceof VideoEnabledWebView)) && (((VideoEnabledWebView) webView).stopFullscreenVideo())) {
                return true;
            }
            if ((webView != null) && (webView.canGoBack())) {
                webView.goBack();
            } else {
                requestClose();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The LoadingIndicator is created before requestWindowFeature and sets the content view,
     * because a window feature must be requested before content is set. The URL comes from saved
     * WebView state, then a saved URL, then the intent, in that order. Every path calls
     * showWebContent(true) so the loading UI shows until the first reveal.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        DebugLog.logDebug(TAG5, "called");
        this.progressController = new LoadingIndicator(this);
        requestWindowFeature(1);
        startSession();
        this.progressController.setContentView(R.layout.layout_activity_inappwebview_other);
        setupButtons();
        this.optionMenu = ((RelativeLayout) findViewById(R.id.layout_option_menu));
        this.urlHolder.url = "";
        WebView webView = getWebView();
        configureWebView(webView);
        Bundle webState = restoreWebViewState(savedInstance);
        String inString = getSavedUrl(savedInstance);
        if (webState != null) {
            webView.restoreState(webState);
            showWebContent(true);
        } else {
            if (inString != null) {
                this.urlHolder.url = inString;
            } else {
                IntentData intentData = parseIntent(getIntent());
                this.urlHolder.url = intentData.url;
            }
            showWebContent(true);
            webView.loadUrl(this.urlHolder.url);
        }
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG5, "called");
        // Every queued message kind is removed before the WebView is destroyed, so no delayed step
        // runs against released views.
        this.progressController.setCustomLoadingVisible(false);
        setVisible(false);
        super.onDestroy();
        this.handler.removeMessages(5);
        this.handler.removeMessages(2);
        this.handler.removeMessages(3);
        this.handler.removeMessages(4);
        releaseResources();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        WebView webView = getWebView();
        if (webView != null) {
            DebugLog.logWarning(TAG5, "freeMemory");
            webView.freeMemory();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.logErrorText(TAG5, "called: " + intent);
        // A new intent cancels a close deferred while the activity was stopped.
        this.pendingShowMainView = false;
    }

    @Override
    public void onPause() {
        DebugLog.logDebug(TAG5, "called");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        DebugLog.logDebug(TAG5, "called");
        super.onRestart();
        // In multi-window mode a restarted activity finishes, but the WebView is still resumed
        // below.
        if (AppState.isMultiWindowMode()) {
            finish();
        }
        WebView webView = getWebView();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG5, "called");
        super.onResume();
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG5, "called");
        super.onStart();
        this.started = true;
        if (this.pendingShowMainView) {
            requestClose();
        }
        this.handler.removeMessages(5);
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG5, "called");
        super.onStop();
        // Clearing started makes any close during the stopped period deferred; pausing the WebView
        // is undone by onRestart.
        this.started = false;
        WebView webView = getWebView();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * These public methods take a View, the signature android:onClick handlers in layout XML need.
     * Each first hides the option menu. The toast appears only when a browser activity actually
     * started.
     */
    public void onClickMenuOpenUrl(View view) {
        setViewVisibility(this.optionMenu, View.GONE);
        if ((this.urlHolder.url != null) && (!this.urlHolder.url.isEmpty()) && (openUriInBrowser(Uri.parse(this.urlHolder.url)))) {
            showOpenInBrowserToast();
        }
    }

    public void onClickMenuCopyUrl(View view) {
        setViewVisibility(this.optionMenu, View.GONE);
        if ((this.urlHolder.url != null) && (!this.urlHolder.url.isEmpty())) {
            // A null or empty stored URL is skipped, so nothing is copied before the first URL is
            // known.
            DeviceUtil2.copyToClipboard(getApplicationContext(), this.urlHolder.url);
        }
    }

    public void onClickMenuOther(View view) {
        setViewVisibility(this.optionMenu, View.GONE);
    }

    /**
     * Builds a toast from a custom layout; any failure is logged and not thrown, so a menu tap
     * cannot crash the activity.
     */
    private void showOpenInBrowserToast() {
        try {
            @SuppressLint("InflateParams") View toastView = getLayoutInflater().inflate(R.layout.layout_toast, null);
            ((TextView) toastView.findViewById(R.id.toastText)).setText(getResources().getString(R.string.msg_website_open_in_browser));
            Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.show();
        } catch (Exception e) {
            DebugLog.logException(TAG5, e);
        }
    }

    /**
     * With no history either way both arrows are hidden; otherwise both show and each is enabled
     * only for a possible direction. Called on page finish and on progress past 50%.
     */
    private void updateNavButtons() {
        if (isFinishing()) {
            return;
        }
        ImageButton backButton = (ImageButton) findViewById(R.id.buttonHeaderBack);
        ImageButton forwardButton = (ImageButton) findViewById(R.id.buttonHeaderForward);
        if ((backButton != null) && (forwardButton != null)) {
            boolean canGoBack = getWebView().canGoBack();
            boolean canGoForward = getWebView().canGoForward();
            if ((!canGoBack) && (!canGoForward)) {
                backButton.setVisibility(View.INVISIBLE);
                forwardButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
                backButton.setEnabled(canGoBack);
                forwardButton.setVisibility(View.VISIBLE);
                forwardButton.setEnabled(canGoForward);
            }
        }
    }

    /**
     * Starts a VIEW intent with the BROWSABLE category and returns true on launch. Returns false
     * when no activity handles it or starting fails.
     */
    private boolean openUriInBrowser(Uri uri) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.addCategory("android.intent.category.BROWSABLE");
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            DebugLog.logWarning(TAG5, "No Activity");
        } catch (Exception e) {
            DebugLog.logException(TAG5, e);
        }
        return false;
    }

    /**
     * Same launch as openUriInBrowser but parses a string, so handleUrl can pass the raw link it
     * received; its return value decides whether the WebView loads the link itself.
     */
    private boolean openUrlInBrowser(String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.addCategory("android.intent.category.BROWSABLE");
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            DebugLog.logWarning(TAG5, "No Activity");
        } catch (Exception e) {
            DebugLog.logException(TAG5, e);
        }
        return false;
    }
}
