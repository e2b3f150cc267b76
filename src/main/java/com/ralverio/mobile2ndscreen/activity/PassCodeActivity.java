/*
 * Wraps the companion-util passcode screen with app-wide behavior. In onCreate, showKeyboard
 * starts an AppFinishReceiver whose listener closes this screen without animation when it is
 * notified. hideKeyboard stops the receiver in onPause, but only when the activity is finishing.
 * Each lifecycle callback is forwarded to Analytics, and a state event is recorded only on a fresh
 * start. setupStatusBar gives the status bar a white background and, on Android M and later, dark
 * icons.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ralverio.companionutil.CompanionUtilPassCodeActivity;
import com.ralverio.companionutil.StatusBarActivity;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.image.AppFinishListener;
import com.ralverio.mobile2ndscreen.image.AppFinishReceiver;
import com.ralverio.mobile2ndscreen.log.DebugLog;

/**
 * Activity to support passcode input.
 *
 */
public class PassCodeActivity extends CompanionUtilPassCodeActivity {

    private static final String TAG = PassCodeActivity.class.getSimpleName();

    /**
     * Non-null from onCreate until hideKeyboard stops it.
     */
    private AppFinishReceiver session;

    /**
     * The isFinishing check means a notice arriving after the screen has already begun closing
     * does not call finish a second time.
     */
    private final AppFinishListener finishListener = new AppFinishListener() {

        @Override
        public void onAppFinish() {
            if (!isFinishing()) {
                DebugLog.logDebug(TAG, "called");
                finish();
                overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Monitor aps behavior
     */
    private void showKeyboard() {
        // Creates a new receiver on each call; onCreate calls this once.
        session = new AppFinishReceiver();
        session.start(getApplicationContext(), finishListener);
    }

    /**
     * Stop monitoring apps behavior
     */
    private void hideKeyboard() {
        // The null check makes repeated calls harmless, and clearing the field records that the
        // receiver is stopped.
        if (session != null) {
            session.stop(getApplicationContext());
            session = null;
        }
    }

    @Override
    protected void setupStatusBar() {
        StatusBarActivity.applyStatusBarColor(this, getWindow(), ContextCompat
                .getColor(this, R.color.companionutil_header_white_background));

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older devices keep light icons on
        // the white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Analytics.INSTANCE.onActivityConfigurationChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // savedInstanceState is null only on a fresh start, so recreating the screen does not
        // record the state a second time.
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.ORBIS_CONNECT_PASS);
        }
        super.onCreate(savedInstanceState);
        showKeyboard();
        setupStatusBar();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DebugLog.logWarning(TAG, "called");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.INSTANCE.onActivityPaused(this);
        // The receiver keeps listening while the screen is merely in the background and is stopped
        // only when it is closing.
        if (isFinishing()) {
            hideKeyboard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.INSTANCE.onActivityResumed(this);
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
    }
}
