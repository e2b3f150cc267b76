/*
 * Entry point that forwards its launch extras to another screen and finishes at once without
 * animation. On Android N and later, if this activity is not the task root and the intent has no
 * true "isTaskRoot" extra, the extras go to IntentFactory and the result is started in a new task.
 * Otherwise saved bundles in AppState are cleared and the home screen from ActivityRouter is
 * started. onNewIntent repeats the home routing for an intent delivered to a live instance.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.ralverio.mobile2ndscreen.NoStatusBarActivity;
import com.ralverio.mobile2ndscreen.support.ActivityRouter;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.support.IntentFactory;
import com.ralverio.mobile2ndscreen.log.DebugLog;

public class EntranceActivity extends NoStatusBarActivity {

    private final static String TAG4 = "EntranceActivity";

    private boolean isTaskRootOrFlagged(Intent intent) {
        boolean isTaskRoot = isTaskRoot();
        DebugLog.logInfo(TAG4, "" + isTaskRoot);
        // Below Android N every launch passes, so the check can fail only on N and later. There,
        // an instance that is not the task root and has no extras returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Bundle bundle = intent.getExtras();
            return isTaskRoot || (bundle != null && bundle.getBoolean("isTaskRoot", false));
        } else {
            return true;
        }
    }

    /**
     * start next activity.
     */
    private void startNextActivity() {
        // AppState.clearSavedBundles runs before every home routing, including the one from
        // onNewIntent.
        AppState.clearSavedBundles();

        Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;

        Intent intent = new Intent(this, ActivityRouter.getHomeClass(this));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }

    //------------------------//
    // Override
    //------------------------//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG4, "called");

        super.onCreate(savedInstanceState);

        if (!isTaskRootOrFlagged(getIntent())) {
            DebugLog.logErrorText(TAG4, "activity is not task root.");
            Intent intent = IntentFactory.createIntent(getIntent().getExtras(), this);
            // NEW_TASK lets the relaunched screen start in a separate task rather than above this
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            startNextActivity();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideStatusBar();

        // This activity finishes in both branches. The zero transition hides its brief appearance.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG4, "called");

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.logDebug(TAG4, "called");

        super.onNewIntent(intent);

        // A new intent reuses this instance, so routing is repeated for it with the new intent's
        // extras.
        setIntent(intent);
        startNextActivity();
    }
}
