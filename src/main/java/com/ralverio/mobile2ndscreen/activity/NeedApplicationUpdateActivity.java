/*
 * Shows a modal dialog saying this app must be updated and either opens the store or closes. Each
 * onResume calls showUpdateDialog, which first dismisses any dialog already held in the dialog
 * field, so at most one dialog is tracked at a time. Choosing OK opens this package's store page
 * through IntentFactory, records an exit action, and finishes. Cancelling only finishes. The
 * dialog is dismissed in onDestroy, and in onPause when the activity is finishing.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Window;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.WebViewActivity;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.support.IntentFactory;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.HashMap;

public class NeedApplicationUpdateActivity extends WebViewActivity {

    private static final String TAG = NeedApplicationUpdateActivity.class.getSimpleName();

    /**
     * The dialog currently shown, or null; set only by showUpdateDialog and cleared only by
     * dismissDialog.
     */
    private AlertDialog dialog = null;

    private void hideDialog() {
        dismissDialog();
    }

    private void showUpdateDialog() {
        // Skips building a dialog once the activity is finishing.
        if (!isFinishing()) {
            // Dismisses an earlier dialog first, so resuming again replaces it rather than
            // stacking a second one.
            dismissDialog();

            // The analytics event is sent only when this message id has an entry in
            // DeviceUtil2.errorCodeMessages.
            String error = DeviceUtil2.errorCodeMessages.get(R.string.msg_comp_error_need_this_app);
            if (error != null) {
                HashMap<String, Object> m = new HashMap<>();
                m.put("error.served", error);
                Analytics.INSTANCE.trackEvent(Analytics.AnalyticsEvent.SS_ERROR, m);
            }

            final String message = getResources().getString(R.string.msg_comp_error_need_this_app);
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, R.style.AppThemeNoTitleBarTheme_DialogAlert);
            builder.setMessage(message);
            builder.setPositiveButton(
                    getResources().getString(R.string.msg_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses first, then opens the store, then finishes; a store
                            // failure is caught inside openStoreAndExit, so finish still runs.
                            dismissDialog();
                            openStoreAndExit();
                            finish();
                        }
                    }
            );
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissDialog();
                    finish();
                }
            });
            // builder.show returns the shown dialog, which is kept so later lifecycle calls can
            // dismiss it.
            dialog = builder.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openStoreAndExit() {
        try {
            // The analytics action follows startActivity in the same try, so it is recorded only
            // when the store intent actually starts.
            Intent appStoreIntent = IntentFactory.createStoreIntent(this, getPackageName());
            startActivity(appStoreIntent);
            HashMap<String, Object> m = new HashMap<>();
            m.put("link.action", "update");
            Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_LINK_EXIT, m);
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "called");
        super.onCreate(savedInstanceState);

        // Requested after super.onCreate but before setContentView, because a window feature must
        // be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_activity_need_application_update);
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "called");
        super.onDestroy();

        hideDialog();
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, "called");
        super.onPause();

        // While the activity is only paused, the dialog is left up; onResume replaces it anyway.
        if (isFinishing()) {
            hideDialog();
        }
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, "called");
        super.onResume();

        showUpdateDialog();
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "called");
        super.onStart();
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "called");
        super.onStop();
    }
}
