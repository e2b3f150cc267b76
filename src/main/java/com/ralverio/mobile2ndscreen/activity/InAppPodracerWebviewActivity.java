/*
 * Hosts one web page in a WebView with a spinning loading image, a fade-in once the page is nearly
 * loaded, a 60-second load timeout, and error screens or dialogs chosen from network state. The
 * WebViewClient sends each URL to a UrlHandler subclass: a fixed set of wallet URLs opens in an
 * external activity, and the handler's end-page and result callbacks reach a PageCallback that
 * closes the screen or shows the unknown-error layout. All timed steps run as numbered messages on
 * one Handler that holds the activity weakly: 1 animates the spinner, 2 ends loading, 3 steps the
 * fade, 4 fires the timeout and 5 finishes after a close. The float field progress is the web
 * view's fade alpha, shared by loading, fade and error paths. A close asked for while the activity
 * is stopped is held until onStart.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralverio.companionutil.CompatUtil;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.VideoFullscreenChromeClient;
import com.ralverio.mobile2ndscreen.WebViewActivity;
import com.ralverio.mobile2ndscreen.dialog.CommonAlertDialog;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.log.TagLogger;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.support.LoadingIndicator;
import com.ralverio.mobile2ndscreen.view.VideoEnabledWebView;
import com.draratro.snei.np.android.sso.share.util.Logger;
import com.draratro.snei.np.android.sso.share.web.UrlHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InAppPodracerWebviewActivity extends WebViewActivity {

    private static final String LOG_TAG = InAppPodracerWebviewActivity.class.getSimpleName();

    /**
     * toString yields the key string rather than the constant name, so podracer.toString() gives
     * "privacySetting".
     */
    public static enum PrivacySetting {
        podracer("privacySetting");

        private final String settingKey;

        private PrivacySetting(String key) {
            this.settingKey = key;
        }

        @Override
        public String toString() {
            return settingKey;
        }

        /**
         * True only for exactly "privacySetting"; null or any other string, including one that
         * differs only in case, gives false.
         */
        public static boolean matchesSetting(String keyStr) {
            if (keyStr == null) return false;
            if (podracer.toString().equals(keyStr)) return true;
            return false;
        }
    }

    /**
     * Holds the "url" extra read from the launch intent; url starts as an empty string when there
     * is no intent or extras bundle.
     */
    private static class IntentData {
        String url = "";
    }

    /**
     * Mutable holder for the URL to load at creation, then overwritten with each finished page's
     * URL.
     */
    private static class UrlHolder {
        String url;
    }

    /**
     * Exact scheme-specific parts (from "//" up to and including any query, without the scheme)
     * that UrlInterceptor.shouldOverride sends out of the WebView; each path appears once bare and
     * once with a trailing empty "?".
     */
    private static final HashSet<String> paypalUrls;

    static {
        paypalUrls = new HashSet<String>();
        paypalUrls.add("//account.store-network.example/liquid/cam/account/mywallet/add-paypal.action");
        paypalUrls.add("//account.store-network.example/liquid/cam/account/mywallet/add-paypal.action?");
        paypalUrls.add("//account.e1-np.store-network.example/liquid/cam/account/mywallet/add-paypal.action");
        paypalUrls.add("//account.e1-np.store-network.example/liquid/cam/account/mywallet/add-paypal.action?");
        paypalUrls.add("//account.sp-int.store-network.example/liquid/cam/account/mywallet/add-paypal.action");
        paypalUrls.add("//account.sp-int.store-network.example/liquid/cam/account/mywallet/add-paypal.action?");
    }

    /**
     * Final holder, so inner classes can update the URL through it.
     */
    private final UrlHolder currentUrl = new UrlHolder();

    private CommonAlertDialog dialog;

    private LoadingIndicator loadingTracker;

    /**
     * Web view alpha for the fade-in, from 0 to 1; 1 means the page is fully shown, and error
     * paths reset it to 0 so the next load fades in again.
     */
    private float progress = 0.0f;

    /**
     * Set in onStart and cleared in onStop, so it tracks the started state rather than onResume.
     */
    private boolean isResumed = false;
    /**
     * Set when a close is asked for while stopped; onStart replays the close and onNewIntent
     * discards it.
     */
    private boolean pendingMainView = false;

    /**
     * The WeakReference lets a queued delayed message outlive the activity without keeping it in
     * memory; messages that arrive after it is gone or finishing do nothing.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<InAppPodracerWebviewActivity> activityRef;

        public UiHandler(InAppPodracerWebviewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Logs every message code except the frequent spinner tick 1, before the activity
            // checks run.
            switch (msg.what) {
                case 1: {
                    break;
                }
                default: {
                    DebugLog.logInfo(LOG_TAG, "what[" + msg.what + "]");
                }
            }

            InAppPodracerWebviewActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1: {
                    // Stops the spinner loop once the loading tracker reports it is no longer
                    // showing.
                    if (!activity.loadingTracker.isShowing()) {
                        break;
                    }
                    // Drops any other queued tick before animateLoadingImage posts the next one,
                    // so only one 40 ms loop runs.
                    activity.handler.removeMessages(1);
                    activity.animateLoadingImage();
                    break;
                }
                // Ends loading: without a progress bar the whole loading overlay is hidden here;
                // with one, onPageFinished already cleared the tracker.
                case 2: {
                    if (!activity.loadingTracker.hasProgressBar()) {
                        activity.setLoadingVisible(false);
                    }
                    activity.loadingTracker.setCustomLoadingVisible(false);
                    // Starts the fade-in 20 ms later through message 3.
                    activity.handler.sendMessageDelayed(activity.handler.obtainMessage(3), 20L);
                    break;
                }
                case 3: {
                    activity.fadeInWebView();
                    break;
                }
                // Load timeout, armed for 60 s in onPageStarted: stops the load and shows the
                // timeout dialog, whose OK or cancel leads to the connect-error layout.
                case 4: {
                    WebView wv = activity.getWebView();
                    if (wv != null) {
                        wv.stopLoading();
                    }
                    activity.showError(R.string.msg_error_server_connect_timeout_suggest);
                    break;
                }
                // Delayed finish posted by onCloseRequested; it clears any pending timeout first
                // so no error dialog appears during the close.
                case 5: {
                    activity.handler.removeMessages(5);
                    activity.handler.removeMessages(4);
                    {
                        WebView wv = activity.getWebView();
                        if ((wv != null) && (wv.getUrl() != null)) {
                            wv.stopLoading();
                        }
                        activity.finish();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Created with the instance, so it exists before onCreate posts any message.
     */
    private final UiHandler handler = new UiHandler(this);

    /**
     * A page callback of the URL handler: its end-page and result hooks.
     */
    private abstract static class PageListener {
        protected void onEndPage(WebView view, Uri uri) {
        }

        protected void onResult(WebView view, Uri uri, int errorCode) {
        }
    }

    /**
     * Listeners created in onCreate and registered on urlHandler; destroyWebView unregisters them
     * and sets this field to null.
     */
    private List<PageListener> pendingRequests = new ArrayList<PageListener>();

    /**
     * Fans out the UrlHandler end-page and result callbacks to registered listeners and sends
     * outbound links to external activities.
     */
    private class UrlInterceptor extends UrlHandler {

        private final List<PageListener> listeners = new ArrayList<PageListener>();

        UrlInterceptor() {
            // No end page: the page ends through its close and error actions.
            super(null, null);
        }

        void addListener(PageListener listener) {
            listeners.add(listener);
        }

        void removeListener(PageListener listener) {
            listeners.remove(listener);
        }

        @Override
        protected void onEndPage(WebView view, Uri uri) {
            for (PageListener listener : listeners) {
                listener.onEndPage(view, uri);
            }
        }

        @Override
        protected void onResult(WebView view, Uri uri, int errorCode) {
            // UrlHandler merges the page's code into its error module; the listeners take the
            // page's own code.
            for (PageListener listener : listeners) {
                listener.onResult(view, uri, errorCode & 0xFFFF);
            }
        }

        @Override
        protected void onOpenUrl(WebView view, Uri uri) {
            // The boolean result of openExternalUri is not used here.
            openExternalUri(uri);
        }

        @Override
        protected boolean handleOutbound(WebView view, Uri uri) {
            DebugLog.logWarning(LOG_TAG, "uri:" + uri);
            // Returns false when no activity accepts the URI or starting it throws.
            return openExternalUri(uri);
        }

        /**
         * Called for each navigation from WebClient; true means the WebView must not load the URL
         * itself.
         */
        @Override
        public boolean shouldOverride(WebView view, String url) {
            // Decodes first so percent-encoded characters in the address can still match the plain
            // strings in paypalUrls.
            final String decodeUrl = Uri.decode(url);
            try {
                DebugLog.logDebug(LOG_TAG, "decodeUrl : " + decodeUrl);

                Uri uri = Uri.parse(decodeUrl);
                final String schemeSpecificPart = uri.getSchemeSpecificPart();
                DebugLog.logDebug(LOG_TAG, "schemeSpecificPart : " + schemeSpecificPart);
                boolean foundPaypalUrl = false;
                for (String paypalUrl : paypalUrls) {
                    if (paypalUrl.equals(schemeSpecificPart)) {
                        foundPaypalUrl = true;
                        break;
                    }
                }

                if (foundPaypalUrl) {
                    // The URL opens externally only while the activity is started and the address
                    // has no trailing "?"; the "?" form is swallowed without loading or opening
                    // anything.
                    if ((isResumed) && (!schemeSpecificPart.endsWith("?"))) {
                        view.stopLoading();
                        // The original undecoded url is passed on, not decodeUrl.
                        InAppPodracerWebviewActivity.this.openExternalUri(Uri.parse(url));
                    }
                    // A match is always consumed, so the WebView never loads these addresses even
                    // when nothing is opened.
                    return true;
                }

            } catch (Exception e) {
                DebugLog.logError(LOG_TAG, e);
            }
            // Parse errors are logged and the decoded URL still goes to the base handler.
            return super.shouldOverride(view, decodeUrl);
        }
    }

    private UrlInterceptor urlHandler;

    private float rotation = 0.0f;

    /**
     * bundle.getString returns null when the extras have no "url" key, replacing the empty
     * default.
     */
    private IntentData parseIntent(Intent intent) {
        IntentData data = new IntentData();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                data.url = bundle.getString("url");
            }
        }
        return data;
    }

    /**
     * Does nothing when finishing; otherwise hides the loading overlay and web view and shows a
     * one-button dialog.
     */
    private void showError(final int errId) {
        dismissDialog();
        if (isFinishing()) {
            return;
        }

        setLoadingVisible(false);
        setViewVisibility(getWebView(), View.INVISIBLE);
        dialog = new CommonAlertDialog(this);
        dialog.setMessage(getResources().getString(errId));
        // Both OK and cancel move from the dialog to the connect-error layout, where the retry
        // button can reload.
        dialog.setPositiveButton(getResources().getString(R.string.msg_ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                showConnectError();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog();
                showConnectError();
            }
        });
        dialog.show();
        // Resets the fade so a later successful load fades in from zero.
        progress = 0.0f;
    }

    private void setViewAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    private void setViewVisibility(View view, int value) {
        if (view != null) {
            view.setVisibility(value);
        }
    }

    /**
     * Must run before any URL is loaded, because it installs the client that routes navigation and
     * errors into this activity.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureWebView(WebView webView) {
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new WebChromeClientImpl(webView));

        WebSettings settings = webView.getSettings();
        // Wide viewport with overview mode fits the page width to the screen, and zoom is off.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAppCacheEnabled(true);
        DeviceUtil2.configureWebSettings(settings);
        // App cache and database paths point into app-private directories.
        settings.setAppCachePath(DeviceUtil2.getDirPath(this, "cache"));
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(this.getDir("localStorage", Context.MODE_PRIVATE).getPath());

        // Compatibility mode lets the page load some insecure subresources on a secure page
        // instead of blocking all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are on by default before Lollipop; from Lollipop they must be
            // enabled per WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Clears any fade step first so a running fade cannot raise the alpha while loading is shown
     * again.
     */
    private void setLoadingVisible(final boolean show) {
        handler.removeMessages(3);
        // Only a page that has not fully faded in is made nearly transparent; a page at alpha 1
        // stays as it is.
        if (progress < 1.0f) {
            progress = 0.0f;
            setViewAlpha(getWebView(), 0.01f);
            loadingTracker.setCustomLoadingVisible(show);
        }

        // The web view stays VISIBLE even while loading, so the page renders under the overlay;
        // error callers set it INVISIBLE after this call.
        setViewVisibility(getWebView(), View.VISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.GONE);
        setViewVisibility(getUnknownErrorLayout(), View.GONE);
        loadingTracker.setShowing(show);

        // Showing loading dismisses any error dialog and starts the 40 ms spinner loop.
        if (show) {
            dismissDialog();
            setViewVisibility(getLoadingLayout(), View.VISIBLE);
            setViewVisibility(getLoadingHeader(), View.VISIBLE);
            handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
        } else {
            setViewVisibility(getLoadingLayout(), View.GONE);
            setViewVisibility(getLoadingHeader(), View.GONE);
            // Hiding stops both the spinner and any queued end-of-loading step.
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
    }

    /**
     * Adding CATEGORY_BROWSABLE limits the chooser to activities that accept links from a browser.
     */
    private boolean openExternalUri(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            DebugLog.logWarning(LOG_TAG, "No Activity");
            return false;
        } catch (Exception ex) {
            DebugLog.logError(LOG_TAG, ex);
            return false;
        }
    }

    private boolean isVisible(View target) {
        return ((target != null) && (target.getVisibility() == View.VISIBLE));
    }

    private WebView getWebView() {
        return (WebView) findViewById(R.id.webview);
    }

    private View getLoadingHeader() {
        return findViewById(R.id.layout_webview_header_on_loading);
    }

    private LinearLayout getConnectErrorLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_connect_error);
    }

    private LinearLayout getUnknownErrorLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_unknown_error);
    }

    private RelativeLayout getLoadingLayout() {
        return (RelativeLayout) findViewById(R.id.layout_webview_loading);
    }

    /**
     * Looks up the image inside the loading layout; null when that layout is absent.
     */
    private ImageView getLoadingImageView() {
        RelativeLayout layout = getLoadingLayout();
        if (layout != null) {
            return (ImageView) layout.findViewById(R.id.loading_image_view);
        }

        return null;
    }

    private UrlInterceptor getUrlHandler() {
        return urlHandler;
    }

    /**
     * Each button is optional; a layout without one just skips its listener.
     */
    private void bindButtons() {
        ImageButton closeBtn = (ImageButton) findViewById(R.id.buttonHeaderClose);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested();
                }
            });
        }
        Button retryBtn = (Button) findViewById(R.id.buttonRetry);
        if (retryBtn != null) {
            retryBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView wv = getWebView();
                    if (wv != null) {
                        // Retry shows the loading overlay before reload, which also hides the
                        // error layouts.
                        setLoadingVisible(true);
                        wv.reload();
                    }
                }
            });
        }
        Button closeBtnOnError = (Button) findViewById(R.id.buttonClose);
        if (closeBtnOnError != null) {
            closeBtnOnError.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested();
                }
            });
        }
    }

    /**
     * While stopped, the close is stored and replayed from onStart.
     */
    private void onCloseRequested() {
        if (!isResumed) {
            pendingMainView = true;
            DebugLog.logWarning(LOG_TAG, "pending showMainView");
            return;
        }
        pendingMainView = false;

        // A queued message 5 means a close is already running, so repeated taps or back presses
        // are ignored.
        if (handler.hasMessages(5)) {
            DebugLog.logDebug(LOG_TAG, "multiple guard");
            return;
        }

        // The activity itself finishes 500 ms later through message 5, after
        // ActivityLauncher.finishActivity.
        ActivityLauncher.finishActivity(this);
        handler.sendMessageDelayed(handler.obtainMessage(5), 500L);
    }

    /**
     * setLoadingVisible(false) runs first because it makes the web view VISIBLE and hides both
     * error layouts; the lines after it set the error state.
     */
    private void showConnectError() {
        setLoadingVisible(false);
        setViewVisibility(getWebView(), View.INVISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.VISIBLE);
        setViewVisibility(getUnknownErrorLayout(), View.GONE);
        setViewVisibility(getLoadingHeader(), View.VISIBLE);
        progress = 0.0f;
    }

    /**
     * Same order as showConnectError, but shows the unknown-error layout instead.
     */
    private void showUnknownError() {
        setLoadingVisible(false);
        setViewVisibility(getWebView(), View.INVISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.GONE);
        setViewVisibility(getUnknownErrorLayout(), View.VISIBLE);
        setViewVisibility(getLoadingHeader(), View.VISIBLE);
        progress = 0.0f;
    }

    /**
     * Decoded once on the first spinner tick and reused for every later frame.
     */
    private Bitmap loadingBitmap;

    /**
     * One spinner frame: rotates the image 12 degrees more and posts the next frame 40 ms later,
     * so a full turn takes 30 frames, 1.2 s.
     */
    private void animateLoadingImage() {
        ImageView view = getLoadingImageView();
        if (view != null) {

            if (loadingBitmap == null) {
                loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_phone_loading_podracer_signin);
            }
            int bitmapW = loadingBitmap.getWidth();
            int bitmapH = loadingBitmap.getHeight();
            float viewW = view.getWidth();
            float viewH = view.getHeight();

            Matrix matrix = new Matrix();
            // Rotates about the bitmap center, then scales to the view; a 100x100 bitmap in a
            // 50x50 view gets scale 0.5 on both axes.
            matrix.postRotate(rotation, bitmapW / 2.0f, bitmapH / 2.0f);
            matrix.postScale(viewW / bitmapW, viewH / bitmapH);
            rotation += 12.0f;

            view.setScaleType(ImageView.ScaleType.MATRIX);
            view.setImageMatrix(matrix);

            // No frame is posted when the image view is missing, which ends the loop.
            handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
        }
    }

    /**
     * Chrome client that ends loading once progress passes 90 and keeps the timeout alive while
     * progress arrives.
     */
    protected class WebChromeClientImpl extends VideoFullscreenChromeClient {

        public WebChromeClientImpl(WebView webView) {
            super(webView);
        }

        @Override
        protected void onUriDispatched() {
        }

        /**
         * Always false, so the base client never treats a URL as busy.
         */
        @Override
        protected boolean isBusy(String url) {
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            DebugLog.logWarning(LOG_TAG, "unknown[" + message + "]");
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * The int parameter is the page progress 0 to 100 and hides the float field progress,
         * which is reached through the outer instance.
         */
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
            DebugLog.logVerbose(LOG_TAG, "url[" + webView.getUrl() + "] progress[" + progress + "]");

            if (webView.getUrl() != null) {
                // Ends loading above 90% when the tracker is showing, or when nothing is on screen
                // yet (alpha 0, no dialog, no error layout); an error screen is not replaced by a
                // fade.
                if ((progress > 90)
                        && ((loadingTracker.isShowing())
                                || ((InAppPodracerWebviewActivity.this.progress == 0.0f)
                                && (dialog == null)
                                && (!isVisible(getConnectErrorLayout()))
                                && (!isVisible(getUnknownErrorLayout()))))) {
                    if (!handler.hasMessages(2)) {
                        handler.removeMessages(2);
                        handler.sendEmptyMessage(2);
                    }
                }

                // A pending timeout is pushed back a full 60 s on each progress update, so a slow
                // load still advancing does not time out.
                if (handler.hasMessages(4)) {
                    handler.removeMessages(4);
                    handler.sendMessageDelayed(handler.obtainMessage(4), 60000L);
                }
            }
            loadingTracker.setProgress(progress);
        }
    }

    /**
     * One fade step: alpha rises by 0.1 and repeats every 20 ms, so it reaches 1 after about ten
     * steps, roughly 200 ms.
     */
    private void fadeInWebView() {
        handler.removeMessages(3);
        progress += 0.1f;
        if (progress >= 1.0f) {
            progress = 1.0f;
        }

        setViewAlpha(getWebView(), progress);
        // Once clamped to 1 no further step is posted and the page stays fully opaque.
        if (progress < 1.0f) {
            handler.sendMessageDelayed(handler.obtainMessage(3), 20L);
        }
    }

    /**
     * Sends navigation to the URL interceptor, arms and clears the load timeout, and turns
     * main-frame errors into error screens.
     */
    private class WebClient extends WebViewClient {

        /**
         * Clears the timeout so it cannot show a second error after this one.
         */
        private void reportLoadError(WebView view, int errorCode, String description, String failingUrl) {
            handler.removeMessages(4);
            // Checks run in order: a connected network gives the connect-error layout; otherwise
            // -8, WebViewClient.ERROR_TIMEOUT, gives the timeout dialog, then network state picks
            // between the two other messages.
            if (DeviceUtil.isNetworkConnected(getApplicationContext())) {
                showConnectError();
            } else if (errorCode == -8) {
                showError(R.string.msg_error_server_connect_timeout_suggest);
            } else if (DeviceUtil.isNetworkAvailable(getApplicationContext())) {
                showError(R.string.msg_error_network_connection);
            } else {
                showError(R.string.msg_error_comp_network_off);
            }
        }

        private boolean shouldInterceptUrl(WebView view, String url) {
            if (getUrlHandler().shouldOverride(view, url)) {
                return true;
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            DebugLog.logDebug(LOG_TAG, url);
            super.onLoadResource(view, url);
        }

        /**
         * With a progress bar the tracker is cleared here; without one, message 2 from
         * onProgressChanged ends loading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logDebug(LOG_TAG, url);
            super.onPageFinished(view, url);
            handler.removeMessages(4);
            if (loadingTracker.hasProgressBar()) {
                loadingTracker.setShowing(false);
            }
            currentUrl.url = url;
        }

        /**
         * Each page start marks the tracker as showing and restarts the 60 s timeout.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logDebug(LOG_TAG, url);
            super.onPageStarted(view, url, favicon);
            loadingTracker.setShowing(true);
            handler.removeMessages(4);
            handler.sendMessageDelayed(handler.obtainMessage(4), 60000L);
        }

        /**
         * Before API 23 only this variant is called, for main-frame errors; from API 23 the
         * request variant below handles them, so this one skips them to avoid double reporting.
         */
        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                DebugLog.logWarning(LOG_TAG, failingUrl + " errorCode:" + errorCode + " description:" + description);
                reportLoadError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String description = error.getDescription().toString();
            String failingUrl = request.getUrl().toString();
            DebugLog.logWarning(LOG_TAG, "API23: isForMainFrame:" + request.isForMainFrame() + " failingUrl:" + failingUrl + " errorCode:" + errorCode + " description:" + description);

            // Subresource failures such as images or scripts are logged only and do not replace
            // the page with an error screen.
            if (request.isForMainFrame()) {
                reportLoadError(view, errorCode, description, failingUrl);
            }
        }

        /**
         * HTTP error statuses are only logged; the page still loads and shows the server's
         * response.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            DebugLog.logWarning(LOG_TAG, "" + errorResponse.getStatusCode());
        }

        /**
         * API 24 and later call this variant; both paths use the same interceptor.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            DebugLog.logDebug(LOG_TAG, "API24: isForMainFrame:" + request.isForMainFrame() + " isRedirect:" + request.isRedirect() + " url:" + url);
            return shouldInterceptUrl(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // On API 23 and below the interceptor is used; above that, the request variant already
            // handled the URL.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                DebugLog.logDebug(LOG_TAG, url);
                return shouldInterceptUrl(view, url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * Destroys the WebView before dismissing the dialog; called once from onDestroy.
     */
    private void cleanup() {
        destroyWebView();
        dismissDialog();
    }

    private void destroyWebView() {
        WebView wv = getWebView();
        if (wv != null) {
            // Stopping only when a URL was loaded, then clearing both clients, keeps late
            // callbacks from reaching this activity during destroy.
            if (wv.getUrl() != null) {
                wv.stopLoading();
            }
            wv.setWebChromeClient(null);
            wv.setWebViewClient(null);
            wv.removeAllViews();
            wv.destroy();
        }

        // Null after the first run, so a second call skips listener removal.
        if (pendingRequests != null) {
            for (PageListener request : pendingRequests) {
                urlHandler.removeListener(request);
            }
            pendingRequests.clear();
            pendingRequests = null;
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back is handled on the up event only: leave fullscreen video first, then go back in page
     * history, else close the screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                WebView wv = getWebView();
                if ((wv != null) && (wv instanceof VideoEnabledWebView)) {
                    VideoEnabledWebView vw = (VideoEnabledWebView) wv;
                    // True when fullscreen video was showing and has been left.
                    if (vw.stopFullscreenVideo()) {
                        return true; // For Fullscreen.
                    }
                }
                if ((wv != null) && (wv.canGoBack())) {
                    wv.goBack();
                    return true;
                }
                // Returning true on the up event keeps it from the default back handling, so
                // onCloseRequested alone closes the screen.
                onCloseRequested();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The order is required: window flags and the no-title feature come before setContentView, the
     * listener exists before urlHandler is built, and the WebView is set up before any restore or
     * load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(LOG_TAG, "called");
        loadingTracker = new LoadingIndicator(this);
        // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps view
        // from Marshmallow on.
        if (CompatUtil.isAtLeastMarshmallow()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startSession();

        setContentView(R.layout.layout_activity_podracer_webview);
        // The only listener, registered on urlHandler a few lines below.
        pendingRequests.add(new PageCallback());

        bindButtons();

        // Prepare URL handler.
        urlHandler = new UrlInterceptor();
        for (PageListener request : pendingRequests) {
            urlHandler.addListener(request);
        }
        if (DebugLog.debugEnabled) {
            Logger.setDelegate(new TagLogger("WebViewUtility"));
        }

        currentUrl.url = "";

        WebView webView = getWebView();
        configureWebView(webView);

        Bundle bundleWebView = restoreWebViewState(savedInstanceState);
        String savedUrl = getSavedUrl(savedInstanceState);

        // A saved WebView state restores history and page; without one the URL comes from the
        // saved state, else the intent's "url" extra.
        if (bundleWebView != null) {
            webView.restoreState(bundleWebView);
            setLoadingVisible(true);
        } else {
            if (savedUrl != null) {
                currentUrl.url = savedUrl;
            } else {
                IntentData intentData = parseIntent(getIntent());
                currentUrl.url = intentData.url;
            }
            setLoadingVisible(true);
            webView.loadUrl(currentUrl.url);
        }
    }

    /**
     * Removes every message code the handler uses, so no delayed step touches views after the
     * WebView is destroyed.
     */
    @Override
    protected void onDestroy() {
        DebugLog.logDebug(LOG_TAG, "called");
        loadingTracker.setCustomLoadingVisible(false);
        setVisible(false);

        super.onDestroy();
        handler.removeMessages(1);
        handler.removeMessages(5);
        handler.removeMessages(4);
        handler.removeMessages(3);
        handler.removeMessages(2);

        cleanup();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        WebView webView = getWebView();
        if (webView != null) {
            DebugLog.logWarning(LOG_TAG, "freeMemory");
            webView.freeMemory();
        }
    }

    /**
     * A new intent cancels a close that was deferred while stopped.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.logErrorText(LOG_TAG, "called: " + intent);
        pendingMainView = false;
    }

    @Override
    public void onPause() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onPause();
    }

    /**
     * In multi-window mode the restarted activity finishes instead of staying on screen.
     */
    @Override
    protected void onRestart() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onRestart();

        if (AppState.isMultiWindowMode()) {
            finish();
        }

        // Resumes the WebView that onStop paused.
        WebView wv = getWebView();
        if (wv != null) {
            wv.onResume();
        }
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onResume();
    }

    /**
     * Marks the activity started, then replays a deferred close.
     */
    @Override
    protected void onStart() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onStart();
        isResumed = true;

        if (pendingMainView) {
            onCloseRequested();
        }

        handler.removeMessages(5);

        // Restarts the spinner loop that onStop stopped, if loading is still showing.
        if (loadingTracker.isShowing()) {
            handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
        }
    }

    /**
     * Clearing isResumed makes closes wait and stops external wallet links from opening until the
     * next onStart.
     */
    @Override
    protected void onStop() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onStop();
        isResumed = false;

        // Stops the spinner and pauses the WebView while it cannot be seen.
        handler.removeMessages(1);
        WebView wv = getWebView();
        if (wv != null) {
            wv.onPause();
        }
    }

    /**
     * The listener registered in onCreate: it maps page results to closing or to the unknown-error
     * screen.
     */
    private class PageCallback extends PageListener {

        private void handleErrorCode(int errorCode) {
            // 999, after onResult keeps the low 16 bits, shows the unknown-error layout with its
            // retry button; any other code, success included, closes the screen.
            if (errorCode == 999) {
                showUnknownError();
                return;
            }
            onCloseRequested();
        }

        private void finishPage() {
            onCloseRequested();
        }

        /**
         * The page end closes the screen, the same way as a close tap or back with no history.
         */
        @Override
        protected void onEndPage(WebView view, Uri uri) {
            DebugLog.logWarning(LOG_TAG, "called");
            super.onEndPage(view, uri);
            finishPage();
        }

        @Override
        protected void onResult(WebView view, Uri uri, int errorCode) {
            DebugLog.logWarning(LOG_TAG, "errorCode :" + errorCode);
            super.onResult(view, uri, errorCode);
            handleErrorCode(errorCode);
        }
    }
}
