/*
 * Shows a web-view screen with the unsupported-OS layout and records the NOT_SUPPORT_OS analytics
 * state only on a fresh creation. The back key sends the whole task to the background instead of
 * finishing this activity.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.WebViewActivity;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.log.DebugLog;

/**
 * Activity for the Android OS version not supported.
 */
public class UnsupportedActivity extends WebViewActivity {

    private static final String logTag = UnsupportedActivity.class.getSimpleName();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the down event of the back key is intercepted; returning true consumes it, and all
        // other events go through normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true); // stay the activity
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DebugLog.logDebug(logTag, "called");

        // A null bundle marks a first creation, so a recreation after a rotation is not counted
        // again.
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.NOT_SUPPORT_OS);
        }

        setContentView(R.layout.layout_activity_unsupported_os);
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(logTag, "called");
        super.onDestroy();
    }
}
