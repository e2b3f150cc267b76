/*
 * Runs the remote on-screen keyboard screen on top of the shared companion keyboard activity and
 * adds app-wide closing, a light status bar and analytics. onCreate registers an AppFinishReceiver
 * whose listener finishes the screen without animation. The receiver is released in onPause when
 * the activity is finishing, or otherwise in onDestroy. Each lifecycle step reports to Analytics.
 * On destroy, the session that DialogBaseActivity stored in AppState before launching this screen
 * is tracked again.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ralverio.companionutil.CompanionUtilRemoteOskActivity;
import com.ralverio.companionutil.StatusBarActivity;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.image.AppFinishListener;
import com.ralverio.mobile2ndscreen.image.AppFinishReceiver;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.log.DebugLog;

/**
 * Remote ONSCREEN KEYBOARD activity
 */
public class RemoteOskActivity extends CompanionUtilRemoteOskActivity {

    private static final String logTag = RemoteOskActivity.class.getSimpleName();

    private AppFinishReceiver oskSession;

    /**
     * receiving listener
     */
    private final AppFinishListener closeListener = new AppFinishListener() {

        @Override
        public void onAppFinish() {
            // The isFinishing guard keeps a second close signal from calling finish again; the
            // zero transitions remove the exit animation.
            if (!isFinishing()) {
                DebugLog.logDebug(logTag, "called");
                finish();
                overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Registers the receiver that closes this screen.
     */
    private void refreshViews() {
        // Creates a fresh receiver on each call and starts it with the application context, the
        // same context that stop later receives.
        oskSession = new AppFinishReceiver();
        oskSession.start(getApplicationContext(), closeListener);
    }

    /**
     * destroy the resources.
     */
    private void releaseFinishReceiver() {
        if (oskSession != null) {
            oskSession.stop(getApplicationContext());
            // Clearing the field makes a later call a no-op, so releasing in both onPause and
            // onDestroy is harmless.
            oskSession = null;
        }
    }

    @Override
    protected void setupStatusBar() {
        StatusBarActivity.applyStatusBarColor(this, this.getWindow(), ContextCompat.getColor(this, R.color.companionutil_header_white_background));

        // The light status bar flag, available from API 23, draws dark status icons so they stay
        // visible on the white header color.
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
    public void onCreate(final Bundle savedInstanceState) {
        // A null bundle means a fresh start rather than a recreation, so SS_OSK is tracked once
        // per real opening; it is tracked before super.onCreate runs.
        if (savedInstanceState == null) {/// first time
            Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_OSK);
        }

        super.onCreate(savedInstanceState);
        // The receiver is registered after super.onCreate, so the close listener is live once the
        // base keyboard screen is set up.
        refreshViews();
        setupStatusBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseFinishReceiver();
        DebugLog.logDebug(logTag, "onDestroy");
        // Tracks the stored session, such as SS_COMMENT when the keyboard was opened from
        // DialogBaseActivity, to mark the return to that screen.
        Analytics.AnalyticsEvent session = AppState.getSession();
        Analytics.INSTANCE.trackState(session);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DebugLog.logWarning(logTag, "called");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.INSTANCE.onActivityPaused(this);

        // The receiver stays registered while paused in the background and is released here when
        // the activity is really finishing, or otherwise at destroy.
        if (isFinishing()) {
            releaseFinishReceiver();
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
