/*
 * Base for WebView screens that saves the view's state on each activity save; from API 24 it parks
 * that state in AppState, keyed by activity class, instead of the saved bundle.
 * restoreWebViewState reads the bundle first and falls back to AppState. Home activities clear
 * every parked bundle on a fresh start or a new intent, and other activities drop their own bundle
 * once finishing. Lifecycle callbacks are forwarded to Analytics, and an optional session finishes
 * the activity when the app-finish broadcast arrives.
 */
package com.ralverio.mobile2ndscreen;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import com.ralverio.companionutil.StatusBarActivity;
import com.ralverio.mobile2ndscreen.activity.HomeActivity;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.image.AppFinishListener;
import com.ralverio.mobile2ndscreen.image.AppFinishReceiver;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.log.DebugLog;

public abstract class WebViewActivity extends BaseActivity {

    private static final String TAG = "b";

    private static final String KEY_WEBVIEW_STATE = "KEY_WEBVIEW_STATE";
    private static final String KEY_WEBVIEW_URL = "KEY_WEBVIEW_URL";

    private void saveWebViewState(Bundle outState, WebView webView) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            String savedUrl = webView.getUrl();
            Bundle webViewState = new Bundle();
            webView.saveState(webViewState);
            outState.putBundle(KEY_WEBVIEW_STATE, webViewState);
            // From API 24 a copy holding the WebView state goes to AppState and outState is
            // emptied, so after the URL is added it carries only that key.
            if (Build.VERSION.SDK_INT >= 24) {
                Bundle saveBundle = new Bundle(outState);
                AppState.putSavedBundle(this.getClass(), saveBundle);
                outState.clear();
                webView.restoreState(outState);
            }
            outState.putString(KEY_WEBVIEW_URL, savedUrl);
        }
    }

    protected Bundle restoreWebViewState(Bundle savedInstanceState) {
        Bundle ret = null;
        if (savedInstanceState != null) {
            // Returns null when nothing was saved; on API 24 and later the bundle lacks this key,
            // so the AppState copy is used.
            ret = savedInstanceState.getBundle(KEY_WEBVIEW_STATE);
            if (ret == null) {
                Bundle saveBundle = AppState.getSavedBundle(this.getClass());
                if (saveBundle != null) {
                    ret = saveBundle.getBundle(KEY_WEBVIEW_STATE);
                }
            }
        }
        return ret;
    }

    protected void applyStatusBarColor() {
        StatusBarActivity.applyStatusBarColor
            (this, getWindow(), ContextCompat.getColor(this, R.color.blue_colorPrimary));
    }

    protected String getSavedUrl(Bundle inState) {
        String url = null;
        if (inState != null) {
            url = inState.getString(KEY_WEBVIEW_URL, null);
        }
        return url;
    }

    private AppFinishReceiver sessionManager;
    /**
     * The isFinishing check stops a second finish when several broadcasts arrive, and the zero
     * transitions skip the exit animation.
     */
    protected final AppFinishListener finishListener = new AppFinishListener() {
        @Override
        public void onAppFinish() {
            if (!isFinishing()) {
                DebugLog.logDebug(TAG, "called");
                finish();
                overridePendingTransition(0, 0);
            }
        }
    };

    protected void startSession() {
        sessionManager = new AppFinishReceiver();
        sessionManager.start(getApplicationContext(), finishListener);
    }

    /**
     * Clears the reference after stopping, so calls from both onPause and onDestroy stop the
     * receiver only once.
     */
    protected void endSession() {
        if (sessionManager != null) {
            sessionManager.stop(getApplicationContext());
            sessionManager = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Analytics.INSTANCE.onActivityConfigurationChanged(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh home screen discards bundles parked by earlier screens, while a recreated one
        // keeps them.
        if ((this.getClass().equals(HomeActivity.class) || this.getClass().equals(com.ralverio.mobile2ndscreen.activity.tablet.HomeActivity.class))
                && (savedInstanceState == null)) {
            AppState.clearSavedBundles();
        }

        // Runs after super.onCreate so the window exists; subclasses override applyStatusBarColor
        // to change or skip the color.
        applyStatusBarColor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same removal also runs in onPause and onStop while the activity is finishing.
        if (isFinishing()) {
            AppState.removeSavedBundle(this.getClass());
        }

        endSession();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DebugLog.logWarning(TAG, "called");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.getClass().equals(HomeActivity.class) || this.getClass().equals(com.ralverio.mobile2ndscreen.activity.tablet.HomeActivity.class)) {
            AppState.clearSavedBundles();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.INSTANCE.onActivityPaused(this);
        if (isFinishing()) {
            AppState.removeSavedBundle(this.getClass());
            endSession();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.INSTANCE.onActivityResumed(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the layout has no view with id webview, the lookup yields null and only the
        // activity's own state is saved.
        saveWebViewState(outState, (WebView) findViewById(R.id.webview));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.INSTANCE.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.INSTANCE.onActivityStopped(this);
        if (isFinishing()) {
            AppState.removeSavedBundle(this.getClass());
        }
    }
}
