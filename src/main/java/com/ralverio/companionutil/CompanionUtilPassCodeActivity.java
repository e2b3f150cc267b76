/*
 * Collects a four-digit passcode in four single-character fields, submits it through a bound
 * session service, and finishes with a result code plus an "errorDetail" extra. Binding in
 * onCreate leads to onServiceConnected, which reads the server data and enters the input state.
 * Each digit field's watcher stores the typed character in passcodeDigits, masks it, moves focus
 * forward and submits once all four slots hold digits. Submission swaps to the processing layout,
 * queries the service and schedules a 60-second timeout. Service events and the timeout are sent
 * as messages to PasscodeHandler, which routes them to handleResponse, where the state field
 * decides which responses count and keeps the finish path to a single run.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.view.AdjustProgressHorizontalView;

import java.lang.ref.WeakReference;

/**
 * Screen driven by a small state machine (input, processing, error, finished) whose every
 * transition goes through setState.
 */
public class CompanionUtilPassCodeActivity extends StatusBarActivity implements EventListener {

    private static final String logTag = "CompanionUtilPassCodeActivity";

    /**
     * Real characters behind the masked fields, with '\0' marking an empty slot; kept across
     * layout rebuilds so typed digits can be restored, and reset by showInvalidPasscode.
     */
    char[] passcodeDigits = new char[4];
    /**
     * Chooses between instruction and warning text whenever the input layout is built; set after a
     * rejected passcode and cleared by the next edit.
     */
    boolean showWarning = false;

    private EditText digit1Field;
    private EditText digit2Field;
    private EditText digit3Field;
    private EditText digit4Field;
    private TextView instructionText;
    private TextView warningText;
    protected AdjustProgressHorizontalView progressView;
    private AlertDialog errorDialog;
    /**
     * Non-null only between onServiceConnected and disconnect or destroy; PasscodeHandler drops
     * every message while it is null.
     */
    private ServerRegistry sessionService;

    private CompanionUtilServerData serverData = null;

    // pass code activity state
    private int state = -1;
    /**
     * The field starts at -1 until the service connects; setState records any value outside these
     * four as STATE_FINISHED.
     */
    private static final int STATE_PASSCODE_INPUT = 0;
    private static final int STATE_PROCESSING = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_FINISHED = 3;

    /**
     * Detail value reported back on error finishes: the raw result when canRetry is set, the
     * converted code when the dialog path is used.
     */
    private int errorCode;

    /**
     * Holds the activity only weakly, so a pending delayed timeout does not keep a destroyed
     * activity reachable.
     */
    private final PasscodeHandler messageHandler = new PasscodeHandler(this);

    // related to showing the keyboard
    private boolean windowFocused = false;

    /**
     * When true, a non-zero result other than 24 ends the activity at once with result 3 instead
     * of showing the error dialog.
     */
    private boolean canRetry = false;

    private final ServiceConnection sessionConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name,
                final IBinder service) {
            CompanionLog.debug(logTag, "onServiceConnected");
            // Casts the binder to the session service's own binder type, so this connection only
            // works with that in-process service.
            sessionService = ((CompanionUtilSessionService.SessionServiceBinder) service)
                    .getService();
            if (sessionService == null) {
                CompanionLog.error(logTag, "getService() is failed");
                return;
            }
            sessionService.addListener(CompanionUtilPassCodeActivity.this);
            // get the target server
            serverData = sessionService.getServerData();
            // Without server data the toolbar title cannot be set in setState, so the activity
            // ends with result 3 before any layout is built.
            if (serverData == null) {
                CompanionLog.error(logTag, "fail to get ServerData");
                finishWithResult(3, -2131228415);
                return;
            }
            // ok proceed, ask user to enter pass code
            setState(STATE_PASSCODE_INPUT);
        }

        // Unregisters and clears the reference so later handler messages are dropped rather than
        // calling a dead service.
        public void onServiceDisconnected(final ComponentName name) {
            CompanionLog.debug(logTag, "onServiceDisconnected");
            if (sessionService != null) {
                sessionService
                        .removeListener(CompanionUtilPassCodeActivity.this);
                sessionService = null;
            }
        }
    };

    /**
     * Hides the title and applies the full-screen status bar before any content is set, then binds
     * the service; nothing is shown until onServiceConnected calls setState.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no action bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyFullscreenStatusBar();

        // errors end the activity directly instead of showing a dialog
        if (((DeviceSettings.getInstance().getPort() & 0x0F) == 0)) {
            // Only the low four bits of the port count: 0x1F0 masks to 0 and sets canRetry, 0x1F1
            // masks to 1 and clears it.
            canRetry = true;
        } else {
            canRetry = false;
        }

        // Bind the session service
        bindService(new Intent(this, CompanionUtilSessionService.class),
                sessionConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only if still connected, then drops every pending message type so no queued timeout
     * or result reaches the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // release the progress view
        if (progressView != null) {
            progressView.hide();
        }
        // unbind the session service
        if (sessionService != null) {
            sessionService.removeListener(this);
            unbindService(sessionConnection);
            sessionService = null;
        }

        messageHandler.removeMessages(PasscodeHandler.MSG_RESULT_READY);
        messageHandler.removeMessages(PasscodeHandler.MSG_TIMEOUT);
        messageHandler.removeMessages(PasscodeHandler.MSG_SESSION_ERROR);
        messageHandler.removeMessages(PasscodeHandler.MSG_ACTIVITY_STATE);
    }

    /**
     * Progress animations run only while the activity is visible; onStop pauses them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (progressView != null) {
            progressView.startAnimations();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressView != null) {
            progressView.stopAnimations();
        }
    }

    /**
     * Back is consumed on key down and ends the activity as cancelled, so the default back
     * handling never runs as well.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finishWithCode(Activity.RESULT_CANCELED);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Covers finishes that bypass finishWithResult; the state check means the queryStrings(5,
     * null) call goes out at most once, since finishWithResult already sets STATE_FINISHED before
     * calling finish.
     */
    @Override
    public void finish() {
        if (state != STATE_FINISHED) {
            setState(STATE_FINISHED);
            if (sessionService != null) {
                sessionService.queryStrings(5, null);
            }
        }
        super.finish();
    }

    /**
     * Once the activity is finishing, the timeout is cancelled here rather than waiting for
     * onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (state == STATE_PASSCODE_INPUT) {
            hideKeyboard();
        }
        if (isFinishing()) {
            messageHandler.removeMessages(PasscodeHandler.MSG_TIMEOUT);
        }
    }

    /**
     * Inflates the layout for the input or processing state; other states leave the current layout
     * in place. Returning to input hides and releases any progress view, while the processing case
     * looks the view up anew.
     */
    protected void showLayout(final int state) {
        switch (state) {
        case STATE_PASSCODE_INPUT:
            setContentView(getLayoutResId("companionutil_layout_activity_passcode_input"));
            if (progressView == null) {
                return;
            }
            progressView.hide();
            progressView = null;
            break;
        case STATE_PROCESSING:
            setContentView(getLayoutResId("companionutil_layout_activity_passcode_processing"));
            progressView = (AdjustProgressHorizontalView) findViewById(getIdResId("com_ralverio_companionutil_id_login_processing_loading_image"));
            break;
        }
    }

    /**
     * Type 8 becomes a session error and type 0 a result; every other type is ignored. For a
     * result, obj must be a ResultOptionMessage, because handleResponse casts it.
     */
    @Override
    public void onEvent(final int type, final Object obj) {
        CompanionLog.warning(logTag, "onResultReady recv[" + type + "]");
        Message m = messageHandler.obtainMessage();
        switch (type) {
        case 8:
            m.what = PasscodeHandler.MSG_SESSION_ERROR;
            break;
        case 0:
            m.what = PasscodeHandler.MSG_RESULT_READY;
            break;
        default:
            return;
        }
        m.obj = obj;
        messageHandler.sendMessage(m);
    }

    /**
     * Returns early once finished, so racing results, dialog buttons and cancel calls produce a
     * single setResult. Non-OK results also send queryStrings(5, null) before the result intent is
     * built.
     */
    private void finishWithResult(final int result, final int errorDetail) {
        if (state == STATE_FINISHED) {
            return;
        }
        CompanionLog.warning(logTag, "finishResult");
        setState(STATE_FINISHED);
        if (result != Activity.RESULT_OK && sessionService != null) {
            sessionService.queryStrings(5, null);
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("errorDetail", errorDetail);
        intent.putExtras(bundle);

        setResult(result, intent);
        finish();
    }

    /**
     * Finishes with errorDetail 0, used for success and cancellation.
     */
    private void finishWithCode(final int result) {
        finishWithResult(result, 0);
    }

    public void onButtonCancelClick(final View v) {
        CompanionLog.debug(logTag, "onButtonCancelClick");
        finishWithCode(Activity.RESULT_CANCELED);
    }

    /**
     * Reopens the soft keyboard if the user dismissed it; showKeyboard does nothing before the
     * input fields exist.
     */
    public void onClickPasscodeArea(final View v) {
        CompanionLog.debug(logTag, "onClickPasscodeArea");
        showKeyboard();
    }

    /**
     * The keyboard request is posted instead of made inline, and the runnable rechecks
     * windowFocused and state when it runs, so a focus loss or a state change in between cancels
     * it.
     */
    @Override
    public void onWindowFocusChanged(final boolean focus) {
        super.onWindowFocusChanged(focus);

        windowFocused = focus;

        // show keyboard when activity gain focus
        Handler handler = new Handler();
        handler.sendMessage(Message.obtain(handler, new Runnable() {
            public void run() {
                if (windowFocused && state == STATE_PASSCODE_INPUT) {
                    showKeyboard();
                }
            }
        }));
    }

    /**
     * Any earlier pending rebuild is removed first, so several changes in a row cause one rebuild,
     * and the handler skips it if the state has moved on by then.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (state == STATE_PASSCODE_INPUT) {
            // rebuild the input layout through the handler
            Message m = messageHandler.obtainMessage();
            m.what = PasscodeHandler.MSG_ACTIVITY_STATE;
            m.obj = Integer.valueOf(state);
            messageHandler.removeMessages(PasscodeHandler.MSG_ACTIVITY_STATE);
            messageHandler.sendMessage(m);

        }
    };

    /**
     * Static, with a weak reference, so queued messages never hold the activity. Messages are
     * dropped if the activity is gone, finishing, or no longer bound, so a late timeout after
     * unbinding does nothing.
     */
    private static class PasscodeHandler extends Handler {
        public static final int MSG_RESULT_READY = 1;
        public static final int MSG_TIMEOUT = 2;
        public static final int MSG_SESSION_ERROR = 3;
        public static final int MSG_ACTIVITY_STATE = 4;

        private final WeakReference<CompanionUtilPassCodeActivity> activityRef;

        public PasscodeHandler(final CompanionUtilPassCodeActivity activity) {
            activityRef = new WeakReference<CompanionUtilPassCodeActivity>(
                    activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            CompanionLog.warning(logTag, "what[" + msg.what + "]");
            final CompanionUtilPassCodeActivity passCodeActivity = activityRef
                    .get();
            if (passCodeActivity == null) {
                return;
            }
            if (passCodeActivity.isFinishing()) {
                return;
            }
            if (passCodeActivity.sessionService == null) {
                return;
            }

            switch (msg.what) {
            case MSG_RESULT_READY:
                passCodeActivity.handleResponse(msg.obj);
                break;
            case MSG_TIMEOUT:
                passCodeActivity.onTimeout();
                break;
            case MSG_SESSION_ERROR:
                passCodeActivity.onSessionError();
                break;
            // Calling setState with the current state re-runs the layout build for that state,
            // restoring digits from passcodeDigits.
            case MSG_ACTIVITY_STATE:
                int state = ((Integer) msg.obj).intValue();
                if (passCodeActivity.state == state) {
                    passCodeActivity.setState(state);
                }
            }
        }
    }

    /**
     * The timeout and session error both build the same synthetic 2051 result, the one value
     * handleResponse accepts outside the processing state.
     */
    private void onTimeout() {
        handleResponse(new ResultOptionMessage(2051, 0));
    }

    private void onSessionError() {
        handleResponse(new ResultOptionMessage(2051, 0));
    }

    /**
     * A result is ignored once finished, and outside processing unless it is 2051. Accepted
     * results cancel the timeout first so it cannot fire later. Example: 0 while processing
     * finishes with RESULT_OK; 24 returns to input with the warning; any other value finishes with
     * result 3 when canRetry is set, otherwise opens the error dialog.
     */
    private void handleResponse(final Object obj) {
        ResultOptionMessage resultOption = (ResultOptionMessage) obj;
        int error = resultOption.getResult();

        if (state == STATE_FINISHED) {
            return;
        }
        if (state != STATE_PROCESSING && error != 2051) {
            return;
        }
        messageHandler.removeMessages(PasscodeHandler.MSG_TIMEOUT);
        switch (error) {
        case 0:
            finishWithCode(Activity.RESULT_OK);
            break;
        case 24:
            showInvalidPasscode(error);
            break;
        default:
            if (canRetry) {
                errorCode = error;
                finishWithResult(3, errorCode);
                break;
            }
            showErrorDialog(error);
            break;
        }
    }

    /**
     * At most one dialog at a time. Entering STATE_ERROR makes handleResponse ignore later normal
     * results. The OK button and cancel both dismiss it and finish with result 3 and the converted
     * code. The dialog is not shown if the activity is already finishing.
     */
    private void showErrorDialog(final int error) {
        if (errorDialog != null) {
            return;
        }
        setState(STATE_ERROR);
        final String errorMsg = ErrorMessages.getErrorMessage(this, error);
        errorCode = ErrorCodeConverter.convertErrorCode(error);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.CompanionUtil_Theme_DialogAlert);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(
                getResources().getString(getStringResId("com_ralverio_companionutil_msg_ok")),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        if (errorDialog != null) {
                            errorDialog.dismiss();
                            errorDialog = null;
                        }
                        finishWithResult(3, errorCode);
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                    errorDialog = null;
                }
                finishWithResult(3, errorCode);
            }
        });
        if (!isFinishing()) {
            errorDialog = builder.show();
        }
    }

    /**
     * Clearing the stored digits makes the rebuilt fields start empty, and showWarning swaps in
     * the warning text.
     */
    private void showInvalidPasscode(final int error) {
        showWarning = true;
        passcodeDigits = new char[4];

        setState(STATE_PASSCODE_INPUT);
    }

    /**
     * The new state is stored before any UI work, so listeners fired during the rebuild already
     * see it. serverData must be set first, because both layout branches title the toolbar with
     * the server name.
     */
    private void setState(final int state) {
        int oldstate = this.state;
        this.state = state;
        switch (state) {
        case STATE_PASSCODE_INPUT:
        {
            showLayout(state);

            final Toolbar toolbar = (Toolbar) findViewById(getIdResId("com_ralverio_companionutil_toolbar"));
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setTitle(serverData.getName());
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onButtonCancelClick(null);
                    }
                });
            }

            // Each rebuild inflates new views, so the watchers and key listeners below are
            // attached to fresh fields and never stack up.
            digit1Field = (EditText) findViewById(getIdResId("com_ralverio_companionutil_id_passcode_edit_text1"));
            digit2Field = (EditText) findViewById(getIdResId("com_ralverio_companionutil_id_passcode_edit_text2"));
            digit3Field = (EditText) findViewById(getIdResId("com_ralverio_companionutil_id_passcode_edit_text3"));
            digit4Field = (EditText) findViewById(getIdResId("com_ralverio_companionutil_id_passcode_edit_text4"));

            instructionText = (TextView) findViewById(getIdResId("com_ralverio_companionutil_id_passcode_instruction"));
            warningText = (TextView) findViewById(getIdResId("com_ralverio_companionutil_id_passcode_warning"));

            // Watchers advance focus forward (field 4 has no next), and key listeners move back on
            // delete (field 1 has no previous).
            digit1Field.addTextChangedListener(new PasscodeTextWatcher(1,
                    digit1Field, digit2Field));
            digit2Field.addTextChangedListener(new PasscodeTextWatcher(2,
                    digit2Field, digit3Field));
            digit3Field.addTextChangedListener(new PasscodeTextWatcher(3,
                    digit3Field, digit4Field));
            digit4Field.addTextChangedListener(new PasscodeTextWatcher(4,
                    digit4Field, null));

            digit1Field.setOnKeyListener(new PasscodeKeyListener(digit1Field,
                    null));
            digit2Field.setOnKeyListener(new PasscodeKeyListener(digit2Field,
                    digit1Field));
            digit3Field.setOnKeyListener(new PasscodeKeyListener(digit3Field,
                    digit2Field));
            digit4Field.setOnKeyListener(new PasscodeKeyListener(digit4Field,
                    digit3Field));

            if (showWarning) {
                instructionText.setVisibility(View.GONE);
                warningText.setVisibility(View.VISIBLE);
            } else {
                instructionText.setVisibility(View.VISIBLE);
                warningText.setVisibility(View.GONE);
            }

            // restore digits entered before the layout was rebuilt
            digit1Field.requestFocus();
            // Each setText runs that field's watcher, which stores the same character again, masks
            // it, shows its asterisk and moves focus on, so focus ends after the last restored
            // digit.
            if (passcodeDigits[0] != '\0') {
                digit1Field.setText(String.valueOf(passcodeDigits[0]));
            }
            if (passcodeDigits[1] != '\0') {
                digit2Field.setText(String.valueOf(passcodeDigits[1]));
            }
            if (passcodeDigits[2] != '\0') {
                digit3Field.setText(String.valueOf(passcodeDigits[2]));
            }
            if (passcodeDigits[3] != '\0') {
                digit4Field.setText(String.valueOf(passcodeDigits[3]));
            }
            // also show the keyboard right away, not only on focus change
            showKeyboard();
            break;
        }
        case STATE_PROCESSING:
        {
            // The keyboard is hidden before the layout swap, while the focused field still belongs
            // to the visible window.
            hideKeyboard();
            showLayout(state);
            final Toolbar toolbar = (Toolbar) findViewById(getIdResId("com_ralverio_companionutil_toolbar"));
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setTitle(serverData.getName());
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onButtonCancelClick(null);
                    }
                });
            }
            if (progressView != null) {
                progressView.resetAnimators();
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimations();
            }
            break;
        }
        case STATE_ERROR:
        case STATE_FINISHED:
            if (progressView != null) {
                progressView.hide();
                progressView = null;
            }
            // The keyboard can only be open when leaving the input state, so it is hidden just in
            // that case.
            if (oldstate == STATE_PASSCODE_INPUT) {
                hideKeyboard();
            }
            break;
        default:
            // Any unknown state value is recorded as finished.
            this.state = STATE_FINISHED;
        }
    }

    /**
     * Shows the keyboard for whichever field has focus, falling back to field 1; it does nothing
     * until setState has looked up all four fields.
     */
    private void showKeyboard() {
        if (digit1Field == null || digit2Field == null
                || digit3Field == null || digit4Field == null) {
            return;
        }

        EditText fieldToFocus = null;
        if (digit1Field.isFocused()) {
            fieldToFocus = digit1Field;
        } else if (digit2Field.isFocused()) {
            fieldToFocus = digit2Field;
        } else if (digit3Field.isFocused()) {
            fieldToFocus = digit3Field;
        } else if (digit4Field.isFocused()) {
            fieldToFocus = digit4Field;
        } else {
            fieldToFocus = digit1Field;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(fieldToFocus, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the keyboard using the window token of the focused field, or of field 1 if none has
     * focus.
     */
    private void hideKeyboard() {
        if (digit1Field == null || digit2Field == null
                || digit3Field == null || digit4Field == null) {
            return;
        }

        EditText fieldToFocus = null;
        if (digit1Field.isFocused()) {
            fieldToFocus = digit1Field;
        } else if (digit2Field.isFocused()) {
            fieldToFocus = digit2Field;
        } else if (digit3Field.isFocused()) {
            fieldToFocus = digit3Field;
        } else if (digit4Field.isFocused()) {
            fieldToFocus = digit4Field;
        } else {
            fieldToFocus = digit1Field;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(fieldToFocus.getWindowToken(), 0);
    }

    /**
     * ignoreChange swallows the callback caused by the watcher's own setText("*"); without it the
     * mask would overwrite the stored digit with '*' and keep triggering itself. Example: typing 7
     * in field 2 stores '7' at index 1, shows "*", and moves focus to field 3.
     */
    private class PasscodeTextWatcher implements TextWatcher {
        int digitIndex;
        boolean ignoreChange = false;
        EditText digitView;
        EditText nextView;

        public PasscodeTextWatcher(final int digitIndex,
                final EditText digitView, final EditText nextView) {
            this.digitIndex = digitIndex;
            this.digitView = digitView;
            this.nextView = nextView;
        }

        public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after) {

        }

        public void onTextChanged(final CharSequence s, final int start,
                final int before, final int count) {

        }

        public void afterTextChanged(final Editable s) {
            CompanionLog.debug(logTag, "afterTextChanged:" + digitIndex);

            if (ignoreChange) {
                ignoreChange = false;
                return;
            }

            clearWarning();

            // The asterisk image is found by name with the 1-based digitIndex as suffix, so
            // layouts need ids ending in 1 to 4.
            int id = getResources().getIdentifier(
                    "com_ralverio_companionutil_id_passcode_asterisk" + digitIndex, "id",
                    getPackageName());
            ImageView img = (ImageView) findViewById(id);

            // An emptied field stores '\0', which keeps submitIfComplete from passing until that
            // slot is filled again.
            if (s.length() == 0) {
                passcodeDigits[digitIndex - 1] = '\0';
                img.setVisibility(View.INVISIBLE);
            } else {
                passcodeDigits[digitIndex - 1] = s.charAt(0);
                ignoreChange = true;
                digitView.setText("*");
                img.setVisibility(View.VISIBLE);
                digitView.setSelection(1);
                if (nextView != null) {
                    nextView.requestFocus();
                }
                submitIfComplete();
            }
        }
    }

    /**
     * On delete release in a focused field, clears the previous field (its watcher then stores
     * '\0') and moves focus back; returning false still lets the field apply its own delete.
     */
    private static class PasscodeKeyListener implements View.OnKeyListener {
        EditText currentField;
        EditText previousField;

        public PasscodeKeyListener(final EditText currentField,
                final EditText previousField) {
            this.currentField = currentField;
            this.previousField = previousField;
        }

        public boolean onKey(final View v, final int keyCode,
                final KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            {
                // on delete key release, clear the previous field and move
                // focus back to it
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (currentField.isFocused() && previousField != null) {
                        previousField.setText("");
                        previousField.requestFocus();
                    }
                }

                return false;
            }
            // Left and right arrows are consumed so the cursor cannot move within a one-character
            // masked field.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
            }
            return false;
        }
    }

    /**
     * Only in the input state, so watcher calls fired during rebuilds or after submission do not
     * resubmit. Empty slots stay '\0' inside the string, so {'1','2','\0','4'} fails the check and
     * "1234" passes.
     */
    private void submitIfComplete() {
        if (state == STATE_PASSCODE_INPUT) {
            String passStr = new String(passcodeDigits);
            if (isValidPasscode(passStr)) {
                submitPasscode(passStr);
            }
        }
    }

    /**
     * Accepts exactly four characters, each in the range U+0030 to U+0039, the ASCII digits '0' to
     * '9'.
     */
    private boolean isValidPasscode(String passStr) {
        if (passStr == null) {
            return false;
        }
        return (passStr.matches("^[\\u0030-\\u0039]+$") && passStr.length() == 4);
    }

    /**
     * Runs on every non-ignored edit, deletions included, so the warning disappears as soon as the
     * user starts correcting.
     */
    private void clearWarning() {
        if (showWarning) {
            showWarning = false;
            instructionText.setVisibility(View.VISIBLE);
            warningText.setVisibility(View.GONE);
        }
    }

    /**
     * The passcode is stored as the user id in the shared session state with the access token
     * emptied, then queryStrings(20, null) asks the service to act on it. If no accepted response
     * arrives within 60000 ms, MSG_TIMEOUT leads to onTimeout and the 2051 error path.
     */
    private void submitPasscode(String passcode) {
        // switch to the processing screen
        setState(STATE_PROCESSING);

        // start loading
        CompanionSessionState sessionState = CompanionSessionState.getInstance();
        sessionState.setAccessToken("");
        sessionState.setUserId(passcode);

        sessionService.queryStrings(20, null);
        messageHandler.sendMessageDelayed(
                messageHandler.obtainMessage(PasscodeHandler.MSG_TIMEOUT),
                60000L);
    }
}
