/*
 * Provides a shared base for the second-screen activities: alert dialogs, header visibility,
 * navigation between sibling screens and a delayed finish. Almost every action first checks
 * whether message 2 is already queued on the handler, so once scheduleFinish has queued it, new
 * dialogs and navigation are ignored. A screen switch starts the target class from ActivityRouter
 * with a request code and, except for the keyboard, reorders an existing instance to the front
 * without animation. The handler and navigator fields are read but never assigned here, so a
 * subclass must set handler before any of these methods run.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.CompanionController;
import com.ralverio.mobile2ndscreen.DarkStatusBarActivity;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.support.ActivityRouter;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.HashMap;
import java.util.Locale;

/**
 * Activity with alert dialog.
 */
public abstract class DialogBaseActivity extends DarkStatusBarActivity {

    private static final String logTag = "a";

    /**
     * Locale list exposed to subclasses; entries built with the Locale constructor keep their
     * country strings exactly as written.
     */
    protected static final Locale[] supportedLocales = {Locale.JAPANESE, Locale.ENGLISH, Locale.FRENCH,
            new Locale("es", "rES"), Locale.GERMANY, Locale.ITALIAN, new Locale("nl"), new Locale("pt", "rPT"),
            new Locale("ru"), Locale.KOREAN, Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE,
            new Locale("fi"), new Locale("sv"), new Locale("de"), new Locale("nb"), new Locale("pl"),
            new Locale("pt", "rBR"), new Locale("en", "GB"), new Locale("tr"), new Locale("es", "rUS"),
            new Locale("ar"), new Locale("fr", "rCA"), new Locale("cs"), new Locale("hu"), new Locale("el"),
            new Locale("ro"), new Locale("th"), new Locale("vi"), new Locale("id")
    };
    /**
     * May stay null; scheduleFinish skips the remote call when it is.
     */
    protected CompanionController navigator;
    protected Handler handler;
    /**
     * Holds at most one support-language dialog; replaced or cleared through dismissSupportDialog.
     */
    protected AlertDialog supportDialog;
    protected AlertDialog errorDialog;

    // Message 2 on the handler is the pending finish
    private synchronized void scheduleFinish() {
        DebugLog.logDebug(logTag, "called");
        // A second call while a finish is pending returns here, so the navigator is told only
        // once.
        if (handler.hasMessages(2)) {
            DebugLog.logDebug(logTag, "multiple guard");
            return;
        }

        if (navigator != null) {
            // Passes this instance's runtime class, so each subclass is reported under its own
            // class.
            navigator.terminateRemoteApp(getClass());
        }

        // The finish runs 500 ms later, and during that time the hasMessages(2) checks elsewhere
        // block new dialogs and screen switches.
        handler.sendMessageDelayed(handler.obtainMessage(2), 500);
    }

    protected void finishWithResult(int code) {
        // The result is set before the finish is queued, so the caller of startActivityForResult
        // receives this code; an activity that is already finishing ignores the call.
        if (!isFinishing()) {
            setResult(code);
            scheduleFinish();
        }
    }

    /**
     * Only makes views visible and never hides them; an id missing from the current layout
     * resolves to null and is skipped.
     */
    protected void showHeaderViews(final int portrait, final int landscape) {
        DebugLog.logDebug(logTag, "called");

        final View portView = findViewById(portrait);
        if (portView != null) {
            portView.setVisibility(View.VISIBLE);
        }

        final View landView = findViewById(landscape);
        if (landView != null) {
            landView.setVisibility(View.VISIBLE);
        }

        // The party headers appear only when AccountManager reports a valid status; otherwise
        // their visibility is left as the layout set it.
        final boolean isPartySet = AccountManager.getInstance().isStatusValid();
        if (isPartySet) {
            RelativeLayout portPartyView = (RelativeLayout) findViewById(R.id.header_portrait_party);
            RelativeLayout landPartyView = (RelativeLayout) findViewById(R.id.header_landscape_party);
            if (portPartyView != null)
                portPartyView.setVisibility(View.VISIBLE);
            if (landPartyView != null)
                landPartyView.setVisibility(View.VISIBLE);
        }
    }

    protected void showErrorDialog(String message, final boolean finishAfter) {

        // No dialog is built while the activity is closing or a finish is queued, which also keeps
        // a dialog from appearing over a closing window.
        if (isFinishing() || handler.hasMessages(2)) {
            return;
        }

        // Dismisses the support dialog first, so it never sits under the error dialog.
        dismissSupportDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeNoTitleBarTheme_DialogAlert);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.msg_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        DebugLog.logErrorText(logTag, "ErrorDialog onClick");
                        // Both OK and cancel, for example back or an outside tap, end in the same
                        // RESULT_OK finish when finishAfter is true.
                        if (finishAfter) {
                            finishWithResult(Activity.RESULT_OK);
                        }
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                DebugLog.logErrorText(logTag, "ErrorDialog cancel");
                if (finishAfter) {
                    finishWithResult(Activity.RESULT_OK);
                }
            }
        });

        // Keeps a reference to the shown dialog in errorDialog; this class never dismisses it.
        errorDialog = builder.show();
    }

    protected void updateHeaderOrientation() {
        DebugLog.logDebug(logTag, "called");

        LinearLayout portHeaderView = (LinearLayout) findViewById(R.id.second_screen_header_layout_portrait);
        LinearLayout landHeaderView = (LinearLayout) findViewById(R.id.second_screen_header_layout_landscape);

        // Acts only when the layout contains both headers, so a layout with a single header is
        // left unchanged.
        if (portHeaderView != null && landHeaderView != null) {
            // Every orientation other than landscape, including undefined, shows the portrait
            // header.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                portHeaderView.setVisibility(View.GONE);
                landHeaderView.setVisibility(View.VISIBLE);
            } else {
                portHeaderView.setVisibility(View.VISIBLE);
                landHeaderView.setVisibility(View.GONE);
            }
        }
    }

    protected void sendCloseConnectionAction() {
        final HashMap<String, Object> contextData = new HashMap<>();
        contextData.put("link.action", "close2ndscreenconnection");
        // Sends the action through the ACTION_LINK_ONSITE event with the link.action key carrying
        // the close value.
        Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_LINK_ONSITE, contextData);
    }

    protected void showSupportLanguageDialog() {

        if (isFinishing() || handler.hasMessages(2)) {
            return;
        }

        // Records the TTS error state before the duplicate check in dismissSupportDialog, so every
        // shown dialog is counted once.
        Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_PARTY_TTS_ERROR);

        dismissSupportDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeNoTitleBarTheme_DialogAlert);
        builder.setMessage(getString(R.string.msg_device_tts_not_support_ps4_language));
        builder.setPositiveButton(getResources().getString(R.string.msg_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        DebugLog.logErrorText(logTag, "SupportLanguageDialog OK");
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                DebugLog.logErrorText(logTag, "SupportLanguageDialog cancel");
            }
        });

        supportDialog = builder.show();
    }

    protected void dismissSupportDialog() {
        // Sets the field to null after dismissing, so a repeated call does nothing.
        if (supportDialog != null) {
            supportDialog.dismiss();
            supportDialog = null;
        }
    }

    // Start CommentViewerActivity
    public void onImageCommentViewerClick(final View sender) {
        DebugLog.logDebug(logTag, "called");

        // The instanceof check keeps the comment viewer from starting itself again.
        if (this instanceof CommentViewerActivity) return;
        if(!handler.hasMessages(2)) {
            final Intent intent = new Intent(this, ActivityRouter.getCommentViewerClass(DialogBaseActivity.this));
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSwitch", true);
            // Each of the comment viewer, remote control and second screen switches passes
            // isSwitch true, which the target can read from its extras.
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request codes 100–104 identify which screen returns a result: 100 OSK (and the
            // comment viewer's and party's settings), 101 remote control, 102 second screen, 103
            // comment viewer, 104 party.
            startActivityForResult(intent, 103);
        }
    }

    // Start RemoteActivity
    public void onImageHomeClick(final View sender) {
        DebugLog.logDebug(logTag, "called");
        // With no finish queued, this records the close action and calls finishWithResult, which
        // sets RESULT_OK and queues the delayed finish.
        if (!handler.hasMessages(2)) {
            sendCloseConnectionAction();

            finishWithResult(RESULT_OK);
        }
        // Runs whether or not a finish was queued, so a tap always closes this activity.
        finish();
    }

    // Start PartyActivity
    public void onImagePartyClick(final View sender) {
        if (this instanceof PartyActivity) return;
        DebugLog.logDebug(logTag, "called");
        if(!handler.hasMessages(2)) {
            final Intent intent = new Intent(this, ActivityRouter.getPartyClass(DialogBaseActivity.this));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 104);
        }
    }

    public void onImageRemoteControlClick(final View sender) {
        DebugLog.logDebug(logTag, "called");
        if (this instanceof RemoteControlActivity) return;
        if(!handler.hasMessages(2)) {
            final Intent intent = new Intent(this, ActivityRouter.getRemoteControlClass(DialogBaseActivity.this));
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSwitch", true);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 101);
        }

    }

    /**
     * Unlike the other switches, there is no instanceof guard and no intent flags, so a new
     * keyboard activity is started each time.
     */
    public void onImageRemoteKeyboardClick(final View sender) {
        DebugLog.logDebug(logTag, "called");
        if (!handler.hasMessages(2)) {

            // Stores SS_COMMENT in AppState before launch; RemoteOskActivity reads the session
            // back in onDestroy and tracks it as the state to return to.
            AppState.setSession(Analytics.AnalyticsEvent.SS_COMMENT);

            final Intent activityIntent = new Intent(this, ActivityRouter.getRemoteOskClass(DialogBaseActivity.this));
            final Bundle extras = new Bundle();

            // The keyboard screen receives fullScreen true in its extras.
            extras.putBoolean("fullScreen", true);
            activityIntent.putExtras(extras);
            startActivityForResult(activityIntent, 100);
        }
    }

    // Start SecondScreenActivity
    public void onImageSecondScreenClick(final View sender) {
        DebugLog.logDebug(logTag, "called");
        if (this instanceof SecondScreenActivity) return;
        if(!handler.hasMessages(2)) {
            final Intent intent = new Intent(DialogBaseActivity.this, ActivityRouter.getSecondScreenClass(this));
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSwitch", true);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 102);
        }
    }
}
