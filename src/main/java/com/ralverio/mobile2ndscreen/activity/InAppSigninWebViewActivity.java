/*
 * Hosts a sign-in web page inside a WebView and layers a spinning loading image, a fade-in of the
 * page, a connection-error screen and error dialogs over the base class's web login flow. onSetup
 * adds default query parameters to the sign-in URL in the incoming bundle. onCreate builds the
 * views, the message handler and the two web clients, then hands them to setup and startLoading.
 * Page callbacks and progress updates post messages to SigninHandler, which runs the spinner
 * frames, removes the loading layer, fades the page in and fires a 60-second load timeout. The
 * handler, mLoadingAlpha, progressTracker and errorDialog are shared between the callbacks and the
 * handler, so handler must exist before setLoadingVisible or any client callback runs.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralverio.companionutil.CompatUtil;
import com.ralverio.companionutil.StatusBarActivity;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.support.LoadingIndicator;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.dialog.CommonAlertDialog;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.view.ScreenScale;
import com.draratro.snei.np.android.sso.client.AuthWebActivity;

import java.lang.ref.WeakReference;

/**
 * Extends the base sign-in web activity and overrides its setup, URI routing, window-securing and
 * client hooks; the handler is built with the Looper of the thread that runs onCreate.
 */
public class InAppSigninWebViewActivity extends AuthWebActivity {
    private static final String TAG = "InAppSigninWebViewActivity";
    /**
     * Message codes for SigninHandler: HIDE draws one spinner frame, SHOW removes the loading
     * layer and starts the fade, BLEND advances the fade, and TIMEOUT aborts a slow load.
     */
    private static final int        WHAT_LIFT_LOADING_HIDE   = 1;
    private static final int        WHAT_LIFT_LOADING_SHOW   = 2;
    private static final int        WHAT_LIFT_LOADING_BLEND  = 3;
    private static final int        WHAT_LIFT_TIMEOUT        = 4;

    /**
     * Current WebView opacity during the fade-in, from 0 to 1; a value of 0 also tells
     * onProgressChanged that no fade has started, and every error path resets it to 0.
     */
    private float                   mLoadingAlpha            = 0.0f;
    /**
     * Spinner angle in degrees; it grows by 12 each frame and is never reset, so the animation
     * resumes from where it stopped.
     */
    private float                   mLoadingRotation         = 0.0f;
    /**
     * Decoded on the first spinner frame and reused for every later frame.
     */
    private Bitmap                  mLoadingBitmap           = null;

    /**
     * Its showing flag is what keeps the spinner loop in SigninHandler alive.
     */
    private LoadingIndicator progressTracker;
    /**
     * Created by initHandler in onCreate; every method that posts or removes messages assumes it
     * is non-null.
     */
    private SigninHandler                 handler         = null;
    private Bundle                  mPendingBundle           = null;
    /**
     * At most one dialog is kept; dismissErrorDialog closes and clears it before any replacement.
     */
    private CommonAlertDialog errorDialog              = null;

    /**
     * Shows a dialog with the given string resource. Its OK button shows the connect-error screen
     * and then finishes the activity, while cancelling only shows the connect-error screen. Any
     * earlier dialog is dismissed first, and nothing is shown once the activity is finishing. Used
     * for HTTP 503 on the main frame.
     */
    private void finishWithCode(final int errorCode) {
        dismissErrorDialog();

        if (isFinishing()) {
            return;
        }

        // Stops the spinner and hides the page behind the dialog; the fade state is zeroed
        // afterwards so a later load fades in from the start.
        setLoadingVisible(false);
        setViewVisibility(getWebView(), View.INVISIBLE);

        errorDialog = new CommonAlertDialog(this);
        errorDialog.setMessage(getResources().getString(errorCode));
        errorDialog.setPositiveButton(getResources().getString(R.string.msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismissErrorDialog();
                showConnectError();
                finish();
            }
        });
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dismissErrorDialog();
                showConnectError();
            }
        });
        errorDialog.show();

        mLoadingAlpha = 0.0f;
    }

    private void setViewAlpha(final View view, final float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    private void setViewVisibility(final View view, final int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Called from onCreate just before setup and makes no change to the view.
     */
    private void setupWebView(final WebView webView) {
        // NOP
    }

    /**
     * Toggles the loading layer. If a fade has not completed, it is restarted: mLoadingAlpha goes
     * to 0 and the page to a near-transparent 0.01, so the page comes back only through a fresh
     * fade. A page already at alpha 1 is left opaque. Showing posts the first spinner frame 40 ms
     * later; hiding cancels queued frames and any queued SHOW message.
     */
    private void setLoadingVisible(final boolean visible) {
        // Cancels any fade in progress, whichever direction is requested.
        handler.removeMessages(WHAT_LIFT_LOADING_BLEND);
        if (mLoadingAlpha < 1.0f) {
            mLoadingAlpha = 0.0f;
            setViewAlpha(getWebView(), 0.01f);
        }

        // Resets the page and the connect-error screen; callers such as showConnectError change
        // both again afterwards.
        setViewVisibility(getWebView(), View.VISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.GONE);
        progressTracker.setShowing(visible);
        if (visible) {
            // A new load discards any open error dialog.
            dismissErrorDialog();
            setViewVisibility(getLoadingLayout(), View.VISIBLE);
            setViewVisibility(getLoadingHeader(), View.VISIBLE);
            handler.sendMessageDelayed(handler.obtainMessage(WHAT_LIFT_LOADING_HIDE), 40);
        } else {
            setViewVisibility(getLoadingLayout(), View.GONE);
            setViewVisibility(getLoadingHeader(), View.GONE);
            handler.removeMessages(WHAT_LIFT_LOADING_HIDE);
            handler.removeMessages(WHAT_LIFT_LOADING_SHOW);
        }
    }

    /**
     * Starts an external ACTION_VIEW limited to browsable handlers; it logs and returns false when
     * no activity matches or the start throws for any other reason.
     */
    private boolean openInBrowser(final Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            DebugLog.logWarning(TAG, "No Activity");
            return false;
        } catch(Exception e) {
            DebugLog.logError(TAG, e);
            return false;
        }
    }

    private boolean isViewVisible(final View view) {
        return (view != null) && (view.getVisibility() == View.VISIBLE);
    }

    /**
     * Builds the same dialog as finishWithCode, but OK does not finish. Both OK and cancel leave
     * the activity open on the connect-error screen, where retry can reload. Used for load
     * timeouts and network errors.
     */
    private void sendErrorResponse(int errorCode) {
        dismissErrorDialog();

        if (isFinishing()) {
            return;
        }

        setLoadingVisible(false);
        setViewVisibility(getWebView(), View.INVISIBLE);

        errorDialog = new CommonAlertDialog(this);
        errorDialog.setMessage(getResources().getString(errorCode));
        errorDialog.setPositiveButton(getResources().getString(R.string.msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismissErrorDialog();
                showConnectError();
            }
        });
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dismissErrorDialog();
                showConnectError();
            }
        });
        errorDialog.show();

        mLoadingAlpha = 0.0f;
    }

    /**
     * Rewrites the sign-in URL stored in the bundle under the key "GnH". Each default query
     * parameter is added only when the URL lacks it, so values already present are kept; a URL
     * that already has ui=x keeps ui=x and gains the other six. Any exception is logged, and the
     * bundle is then left as it was.
     */
    private void initWindow(final Bundle bundle) {
        try {
            Uri signinUri    = Uri.parse(bundle.getString("GnH", ""));
            Uri.Builder build = signinUri.buildUpon();
            if (signinUri.getQueryParameter("ui") == null) {
                build.appendQueryParameter("ui", "pr");
            }
            if (signinUri.getQueryParameter("support_scheme") == null) {
                build.appendQueryParameter("support_scheme", "sneiprls");
            }
            if (signinUri.getQueryParameter("device_profile") == null) {
                // The device profile comes from DeviceUtil.isTablet and the base font size from
                // ScreenScale.computeScale, both read with the application context.
                build.appendQueryParameter("device_profile", DeviceUtil.isTablet(getApplicationContext()) ? "tablet" : "mobile");
            }
            if (signinUri.getQueryParameter("device_base_font_size") == null) {
                build.appendQueryParameter("device_base_font_size", String.valueOf(ScreenScale.computeScale(getApplicationContext())));
            }
            if (signinUri.getQueryParameter("service_logo") == null) {
                build.appendQueryParameter("service_logo", "ps");
            }
            if (signinUri.getQueryParameter("app_context") == null) {
                build.appendQueryParameter("app_context", "inapp_aos");
            }
            if (signinUri.getQueryParameter("smcid") == null) {
                build.appendQueryParameter("smcid", "2ndscreenapp:signin");
            }
            // Replaces the original string under the same key.
            bundle.putString("GnH", build.build().toString());
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
    }

    private void applyDeviceSettings() {
        DeviceUtil.applyOrientation(this);
    }

    /**
     * Prevents a second finish call, for example when the close button is tapped while the
     * activity is already finishing.
     */
    private void finishIfRunning() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Colours the status bar with the header background colour; onCreate calls it after
     * setContentView.
     */
    protected void validateState() {
        StatusBarActivity.applyStatusBarColor(
                this,
                getWindow(),
                ContextCompat.getColor(this, R.color.inapp_webview_header_background));
    }

    /**
     * These getters look views up on every call instead of caching them, so they return null
     * before setContentView or when the layout lacks the id, which is why callers null-check.
     */
    private WebView getWebView() {
        return (WebView) findViewById(R.id.webview);
    }

    private int getWebViewId() {
        return R.id.webview;
    }

    private View getLoadingHeader() {
        return findViewById(R.id.layout_webview_header_on_loading);
    }

    private LinearLayout getConnectErrorLayout() {
        return (LinearLayout) findViewById(R.id.layout_webview_connect_error);
    }

    private RelativeLayout getLoadingLayout() {
        return (RelativeLayout) findViewById(R.id.layout_webview_loading);
    }

    private ImageView getLoadingImageView() {
        RelativeLayout loadingLayout = getLoadingLayout();
        // Searches only inside the loading layout and returns null when that layout is absent.
        return (loadingLayout != null) ? (ImageView) loadingLayout.findViewById(R.id.loading_image_view) : null;
    }

    /**
     * Shows and wires the header close button and the retry button. Retry shows the loading layer
     * again before reloading, so the spinner and the fade both rerun.
     */
    private void bindHeaderAndRetryButtons() {
        ImageButton closeButton = (ImageButton) findViewById(R.id.buttonHeaderClose);
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    finishIfRunning();
                }
            });
        }

        Button retryButton = (Button) findViewById(R.id.buttonRetry);
        if (retryButton != null) {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    WebView webView = getWebView();
                    if (webView != null) {
                        setLoadingVisible(true);
                        webView.reload();
                    }
                }
            });
        }
    }

    /**
     * Replaces the page with the connect-error layout and keeps the loading header visible. The
     * order matters: setLoadingVisible(false) first hides the header and shows the page, and the
     * next lines reverse both.
     */
    private void showConnectError() {
        setLoadingVisible(false);
        setViewVisibility(getWebView(), View.INVISIBLE);
        setViewVisibility(getConnectErrorLayout(), View.VISIBLE);
        setViewVisibility(getLoadingHeader(), View.VISIBLE);
        mLoadingAlpha = 0.0f;
    }

    /**
     * Draws one spinner frame and posts the next one for 40 ms later. At 12 degrees per frame a
     * full turn takes 30 frames, about 1.2 seconds. The loop ends when SigninHandler finds
     * progressTracker no longer showing.
     */
    private void animateLoadingImage() {
        ImageView loadingImageView = getLoadingImageView();
        if (loadingImageView == null) {
            return;
        }

        if (mLoadingBitmap == null) {
            mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_phone_loading_podracer_signin);
        }

        int bitmapWidth  = mLoadingBitmap.getWidth();
        int bitmapHeight = mLoadingBitmap.getHeight();
        // Before layout the view reports a width and height of 0, which scales the frame to
        // nothing until the view is measured.
        float viewWidth  = loadingImageView.getWidth();
        float viewHeight = loadingImageView.getHeight();
        Matrix matrix = new Matrix();
        // Rotation comes before scaling so the image turns about the bitmap's own centre and is
        // then stretched to the view.
        matrix.postRotate(mLoadingRotation, bitmapWidth / 2.0f, bitmapHeight / 2.0f);
        matrix.postScale(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
        mLoadingRotation+= 12.0f;

        loadingImageView.setScaleType(ImageView.ScaleType.MATRIX);
        loadingImageView.setImageMatrix(matrix);

        handler.sendMessageDelayed(handler.obtainMessage(WHAT_LIFT_LOADING_HIDE), 40);
    }

    /**
     * Raises page opacity by 0.1 and reposts itself every 20 ms until it reaches 1, clamping any
     * overshoot. From 0 this takes about ten steps, roughly 200 ms. Queued BLEND messages are
     * removed first so two fade chains never run at once.
     */
    private void fadeInWebView() {
        handler.removeMessages(WHAT_LIFT_LOADING_BLEND);
        mLoadingAlpha += 0.1f;
        if (mLoadingAlpha >= 1.0f) {
            mLoadingAlpha = 1.0f;
        }

        setViewAlpha(getWebView(), mLoadingAlpha);

        if (mLoadingAlpha < 1.0f) {
            handler.sendMessageDelayed(handler.obtainMessage(WHAT_LIFT_LOADING_BLEND), 20);
        }
    }

    /**
     * Must run before setLoadingVisible and before setup attaches the web clients, since both use
     * handler.
     */
    private void initHandler() {
        handler = new SigninHandler(this);
        mLoadingAlpha = 0.0f;
    }

    /**
     * Nulling the field lets onProgressChanged treat a dismissed dialog as no dialog.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Runs after super.onDestroy and leaves no spinner, fade or timeout message queued.
     */
    private void releaseResources() {
        destroyWebView();
        dismissErrorDialog();

        handler.removeMessages(WHAT_LIFT_LOADING_HIDE);
        handler.removeMessages(WHAT_LIFT_LOADING_SHOW);
        handler.removeMessages(WHAT_LIFT_LOADING_BLEND);
        handler.removeMessages(WHAT_LIFT_TIMEOUT);
    }

    /**
     * Stops a load only when the view has a URL, then clears both clients and the child views
     * before destroying it.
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

    /**
     * Lets the base class handle the bundle first, rewrites the sign-in URL only when a bundle is
     * given, and applies the orientation in every case.
     */
    @Override
    protected void onSetup(final Bundle bundle) {
        super.onSetup(bundle);
        if (bundle != null) {
            initWindow(bundle);
        }
        applyDeviceSettings();
    }

    /**
     * Opens every URI the base class passes here outside the app and reports it as handled, even
     * when no browser could be started.
     */
    @Override
    protected boolean shouldOverrideUri(final WebView view, final Uri uri) {
        DebugLog.logWarning(TAG, "uri:" + uri);
        openInBrowser(uri);
        return true;
    }

    /**
     * When CompatUtil reports support, the result depends only on whether the device runs
     * Marshmallow or later; otherwise the base class decides.
     */
    @Override
    protected boolean shouldSecureWindow() {
        return CompatUtil.isSupported() ? CompatUtil.isAtLeastMarshmallow() : super.shouldSecureWindow();
    }

    /**
     * A back press goes to the WebView history first, and default handling runs only when the view
     * cannot go back. Only ACTION_DOWN is matched, so the key-up event passes on unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            WebView webView = getWebView();
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        DebugLog.logDebug(TAG, "called");

        super.onConfigurationChanged(newConfig);

        Analytics.INSTANCE.onActivityConfigurationChanged(this);
    }

    /**
     * Builds the screen in a fixed order: layout, status bar colour and buttons, then the handler,
     * then the two clients, then the loading layer, and finally setup and startLoading.
     * Orientation is reapplied here only when restoring from saved state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug(TAG, "called");

        if (savedInstanceState != null) {
            applyDeviceSettings();
        }

        progressTracker = new LoadingIndicator(this);
        setContentView(R.layout.layout_activity_signin_webview);
        validateState();
        bindHeaderAndRetryButtons();

        initHandler();

        AuthWebActivity.RedirectWebViewClient webViewClient = new AuthWebActivity.RedirectWebViewClient() {
            // Only HTTP 503 opens a dialog, and that dialog finishes the activity on OK; any other
            // status only cancels the timeout.
            private void handleStatusError(final WebView view, final int statusCode, final String url) {
                handler.removeMessages(WHAT_LIFT_TIMEOUT);

                if (statusCode == 503) {
                    finishWithCode(R.string.msg_error_psn_maintenance);
                }
            }

            // Cancels the timeout, then picks a reaction. While DeviceUtil.isNetworkConnected
            // reports a connection, it shows the connect-error screen directly. Otherwise it shows
            // a dialog whose text is the timeout message for ERROR_TIMEOUT, the connection message
            // when a network is available, and the network-off message when none is.
            private void handleLoadError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                handler.removeMessages(WHAT_LIFT_TIMEOUT);

                if (isFinishing()) {
                    return;
                }

                if (DeviceUtil.isNetworkConnected(getApplicationContext())) {
                    showConnectError();
                } else {
                    int errorResId;
                    if (errorCode == WebViewClient.ERROR_TIMEOUT) {
                        errorResId = R.string.msg_error_server_connect_timeout_suggest;
                    } else if (DeviceUtil.isNetworkAvailable(getApplicationContext())) {
                        errorResId = R.string.msg_error_network_connection;
                    } else {
                        errorResId = R.string.msg_error_comp_network_off;
                    }

                    sendErrorResponse(errorResId);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                DebugLog.logDebug(TAG, url);

                super.onPageFinished(view, url);

                // A finished page cancels the timeout; the loading layer is removed by progress
                // updates, not here.
                handler.removeMessages(WHAT_LIFT_TIMEOUT);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                DebugLog.logDebug(TAG, url);

                super.onPageStarted(view, url, favicon);

                // Each started page marks loading as showing and re-arms a single 60-second
                // timeout.
                progressTracker.setShowing(true);

                handler.removeMessages(WHAT_LIFT_TIMEOUT);
                handler.sendMessageDelayed(handler.obtainMessage(WHAT_LIFT_TIMEOUT), 60000);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // Acts only on versions before Marshmallow; from API 23 the request-aware overload
                // below handles errors, so each error is handled once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    DebugLog.logWarning(TAG, failingUrl + " errorCode:" + errorCode + " description:" + description);
                    handleLoadError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                int errorCode      = error.getErrorCode();
                String description = error.getDescription().toString();
                String failingUrl  = request.getUrl().toString();
                DebugLog.logWarning(TAG, "API23: isForMainFrame:" + request.isForMainFrame()
                        + " failingUrl:" + failingUrl
                        + " errorCode:" + errorCode
                        + " description:" + description);
                // Subresource failures are only logged; only a failed main-frame load reaches the
                // error handling.
                if (request.isForMainFrame()) {
                    handleLoadError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                int statusCode = errorResponse.getStatusCode();
                String resUrl  = request.getUrl().toString();
                DebugLog.logWarning(TAG, "" + errorResponse);
                // As with load errors, only a main-frame HTTP error is acted on.
                if (request.isForMainFrame()) {
                    handleStatusError(view, statusCode, resUrl);
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Handling is left to the base class; this override only adds logging.
                super.onReceivedSslError(view, handler, error);
                DebugLog.logWarning(TAG, "" + error);
            }
        };

        AuthWebActivity.ChromeClient chromeClient = new AuthWebActivity.ChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                DebugLog.logVerbose(TAG, "progress:" + newProgress);

                // Past 50% progress, the loading layer is removed and the fade begins. That
                // happens only while loading is still showing, or, when it is not, before any
                // fade, dialog or connect-error screen, so a shown error is not covered by the
                // page. A queued SHOW is replaced so only one runs.
                if (newProgress > 50) {
                    if (progressTracker.isShowing() || (mLoadingAlpha == 0.0f && errorDialog == null && !isViewVisible(getConnectErrorLayout()))) {
                        handler.removeMessages(WHAT_LIFT_LOADING_SHOW);
                        handler.sendEmptyMessage(WHAT_LIFT_LOADING_SHOW);
                    }
                }

                // Progress counts as activity: a pending timeout is pushed back to a full 60
                // seconds, but none is started unless onPageStarted armed one.
                if (handler.hasMessages(WHAT_LIFT_TIMEOUT)) {
                    handler.removeMessages(WHAT_LIFT_TIMEOUT);
                    handler.sendMessageDelayed(handler.obtainMessage(WHAT_LIFT_TIMEOUT), 60000);
                }

                progressTracker.setProgress(newProgress);
            }
        };

        // Shows the loading layer before the first load, so the page starts at 0.01 opacity.
        setLoadingVisible(true);

        WebView webView = getWebView();

        // Gives the retry button inside the connect-error layout the same behaviour: show the
        // loading layer, then reload.
        View conncetLayout = getConnectErrorLayout();
        if (conncetLayout != null) {
            Button retryButton = (Button) conncetLayout.findViewById(R.id.buttonRetry);
            if (retryButton != null) {
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        WebView webView = getWebView();
                        if (webView != null) {
                            setLoadingVisible(true);
                            webView.reload();
                        }
                    }
                });
            }
        }

        setupWebView(webView);

        // Passes the view id, both clients and mPendingBundle to the base class before
        // startLoading begins the load.
        setup(getWebViewId(), webViewClient, chromeClient, mPendingBundle);

        startLoading();
    }

    /**
     * Marks the window invisible before teardown, then frees the WebView, dialog and messages
     * after the base class's onDestroy.
     */
    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "called");

        setVisible(false);

        super.onDestroy();

        releaseResources();
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, "called");

        super.onPause();

        // Each lifecycle callback, like onConfigurationChanged above, forwards to Analytics after
        // the base class has run.
        Analytics.INSTANCE.onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, "called");

        super.onResume();

        Analytics.INSTANCE.onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "called");

        super.onStart();

        Analytics.INSTANCE.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "called");

        super.onStop();

        Analytics.INSTANCE.onActivityStopped(this);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity
     * reachable; messages that arrive after it is collected or while it is finishing are dropped.
     */
    private static class SigninHandler extends Handler {
        private final WeakReference<InAppSigninWebViewActivity> activityRef;

        public SigninHandler(final InAppSigninWebViewActivity activity) {
            activityRef = new WeakReference<InAppSigninWebViewActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Frame messages arrive every 40 ms, so only the other kinds are logged.
            if (msg.what != WHAT_LIFT_LOADING_HIDE) {
                DebugLog.logInfo(TAG, "what[" + msg.what + "]");
            }

            InAppSigninWebViewActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case WHAT_LIFT_LOADING_HIDE:
                    // The spinner loop runs only while progressTracker shows loading. Queued
                    // frames are removed first so a single frame chain remains, even when
                    // setLoadingVisible has posted another.
                    if (activity.progressTracker.isShowing()) {
                        activity.handler.removeMessages(WHAT_LIFT_LOADING_HIDE);
                        activity.animateLoadingImage();
                    }
                    break;
                case WHAT_LIFT_LOADING_SHOW:
                    // Hides the loading layer, which also resets an unfinished fade to 0, then
                    // starts the fade 20 ms later.
                    activity.setLoadingVisible(false);
                    activity.handler.sendMessageDelayed(activity.handler.obtainMessage(WHAT_LIFT_LOADING_BLEND), 20);
                    break;
                case WHAT_LIFT_LOADING_BLEND:
                    activity.fadeInWebView();
                    break;
                case WHAT_LIFT_TIMEOUT:
                    // Stops the load and shows a timeout dialog that keeps the activity open for a
                    // retry.
                    WebView webView = activity.getWebView();
                    if (webView != null) {
                        webView.stopLoading();
                    }
                    activity.sendErrorResponse(R.string.msg_error_server_connect_timeout_suggest);
                    break;
            }
        }
    }
}
