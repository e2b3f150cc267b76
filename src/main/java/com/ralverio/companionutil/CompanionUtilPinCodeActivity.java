/*
 * Runs an eight-character PIN entry screen against a session service. onCreate binds the service,
 * and onServiceConnected registers the activity as a listener, reads the server data and shows the
 * input layout. A valid PIN is stored in CompanionSessionState and sent with query 20, with a 60 s
 * timeout armed. Controller events and timeouts go through ActivityHandler to handleResult. The
 * result code decides whether the screen finishes, opens the pass-code screen, shows a retry
 * dialog or shows a final error dialog. The field state (0 input, 1 processing, 2 dialog, 3
 * finishing) decides which layout is loaded and which inputs are still accepted.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.view.AdjustProgressHorizontalView;

import java.lang.ref.WeakReference;

public class CompanionUtilPinCodeActivity extends StatusBarActivity implements EventListener
{

    private static final String TAG = "CompanionUtilPinCodeActivity";
    /**
     * Stays -1 until onServiceConnected calls setState(0). Once it is 3, handleResult, finish and
     * finishWithResult all stop doing work, so a late result cannot reopen the screen.
     */
    protected int state = -1;

    /**
     * Holds the activity only weakly, so a delayed message such as the 60 s timeout does not keep
     * a destroyed activity alive. A message that arrives after the reference is cleared is
     * dropped.
     */
    private static class ActivityHandler extends Handler
    {
        private final WeakReference<CompanionUtilPinCodeActivity> m_class;

        public ActivityHandler(CompanionUtilPinCodeActivity companionUtilPinCodeActivity)
        {
            m_class = new WeakReference<CompanionUtilPinCodeActivity>(companionUtilPinCodeActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            CompanionLog.warning(CompanionUtilPinCodeActivity.TAG, "what[" + msg.what + "]");
            CompanionUtilPinCodeActivity companionUtilPinCodeActivity = (CompanionUtilPinCodeActivity) m_class.get();
            // Drops the message if the activity is gone, finishing, or no longer bound to the
            // controller. Every handler method below depends on sessionController.
            if (companionUtilPinCodeActivity == null)
            {
                return;
            }
            if (companionUtilPinCodeActivity.isFinishing())
            {
                return;
            }
            if (companionUtilPinCodeActivity.sessionController == null)
            {
                return;
            }
            // Code 1 carries a controller result (event 0), code 2 is the timeout armed in
            // sendPinCode, and code 3 comes from event 8.
            switch (msg.what)
            {
            case 1:
                companionUtilPinCodeActivity.handleResult(msg.obj);
                break;
            case 2:
                companionUtilPinCodeActivity.onTimeout();
                break;
            case 3:
                companionUtilPinCodeActivity.onPollTimeout();
                break;
            }
        }
    }

    /**
     * Submits from the keyboard's action key, so the user does not have to tap the send button.
     */
    private class EditorActionListener implements TextView.OnEditorActionListener
    {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
        {
            CompanionLog.debug(CompanionUtilPinCodeActivity.TAG, (new StringBuilder()).append("onEditorAction:actionId = ").append(actionId).append(" event = ").append(event != null ? ((Object) (event)) : "null").toString());
            // Submits when the event is non-null with key code 66, or when actionId is 0. Anything
            // else returns false so the editor handles it normally.
            if ((event == null || event.getKeyCode() != 66) && actionId != 0)
            {
                return false;
            } else
            {
                CompanionLog.debug(CompanionUtilPinCodeActivity.TAG, "onEditorAction check");
                submitPinCode();
                return true;
            }
        }
    }

    private class PinCodeTextWatcher implements TextWatcher
    {

        @Override
        public void afterTextChanged(Editable text)
        {
            CompanionLog.debug(CompanionUtilPinCodeActivity.TAG, (new StringBuilder()).append("afterTextChanged:").append(text.length()).toString());
            // Keeps pinCode in step with the field, so setState(0) can restore the typed text
            // after the layout is reloaded.
            pinCode = text.toString();
            android.widget.Button button = sendButton;
            boolean flag;
            // The send button is enabled only for exactly eight characters. For example, seven
            // characters leave it disabled.
            if (isValidPinCode(pinCode))
            {
                flag = true;
            } else
            {
                flag = false;
            }
            button.setEnabled(flag);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

    }


    /**
     * Only states 0 and 1 load a layout. State 0 drops the processing view because the input
     * layout has none. State 1 looks up the progress view in the freshly loaded layout.
     */
    protected void setLayoutForState(int state) {
        switch (state) {
            case 0:
                setContentView(this.getLayoutResId("companionutil_layout_activity_pincode_input"));
                if(progressView == null) {
                    return;
                } else {
                    progressView.hide();
                    progressView = null;
                    return;
                }
            case 1:
                setContentView(this.getLayoutResId("companionutil_layout_activity_pincode_processing"));
                this.progressView = (AdjustProgressHorizontalView)this.findViewById(this.getIdResId("com_ralverio_companionutil_id_login_processing_loading_image"));
                return;
            default:
                return;
        }
    }

    @Override
    public void onEvent(int eventID, Object result) {
        CompanionLog.warning(TAG, (new StringBuilder()).append("onResultReady recv[").append(eventID).append("]").toString());
        Message msg = handler.obtainMessage();
        switch (eventID) {
            case 0:
                msg.what = 1;
                break;

            case 8:
                msg.what = 3;
                break;

            default:
                return;
        }
        // The result object is passed along unchanged. handleResult casts it to
        // ResultOptionMessage.
        msg.obj = result;
        handler.sendMessage(msg);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back press is consumed and ends the screen through cancelInput(0), so the result is
        // set before finishing.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.cancelInput(0);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void finish() {
        if(this.state != 3) {
            this.setState(3);
            if(this.sessionController != null) {
                this.sessionController.queryStrings(5, null);
            }
        }

        super.finish();
    }

    public void onButtonCancelClick(View view) {
        CompanionLog.debug(TAG, "onButtonCancelClick");
        this.cancelInput(0);
    }

    public void onButtonSendClick(View view) {
        CompanionLog.debug(TAG, "onButtonSendClick");
        this.submitPinCode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the keyboard for the old input field, because its window token belongs to the
        // layout about to be replaced.
        if(this.state == 0) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.pinCodeEditText.getWindowToken(), 0);
        }

        // Reapplies the current state so the layout is reloaded for the new configuration. For
        // state 0 the previous state is also 0, so setState does not force the keyboard open
        // again.
        this.setState(this.state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setupStatusBar();
        int port = com.ralverio.companionutil.DeviceSettings.getInstance().getPort();
        // Only the low four bits of the port are tested. For example, port 0x1230 has low bits 0,
        // so usePassCode is true, while 0x1231 makes it false.
        if((port & 0xf) == 0) {
            this.usePassCode = true;
        } else {
            this.usePassCode = false;
        }

        // No layout is set until the service connects and setState(0) runs.
        this.bindService(new Intent(this, CompanionUtilSessionService.class), this.serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters and unbinds only if the connection succeeded, because sessionController
        // stays null otherwise.
        super.onDestroy();
        if(this.sessionController != null) {
            this.sessionController.removeListener(this);
            this.unbindService(this.serviceConnection);
            this.sessionController = null;
        }

        // Clears every pending message code, so no result or timeout is handled after destroy.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        if(this.progressView != null) {
            this.progressView.hide();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (pinCodeEditText != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.pinCodeEditText.getWindowToken(), 0);
        }

        // Once finishing, the 60 s timeout is cancelled so it cannot fire into a closing screen.
        if (this.isFinishing()) {
            this.handler.removeMessages(2);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the processing animation when the activity becomes visible again while in state
        // 1. onStop pauses it.
        if(this.progressView != null) {
            this.progressView.startAnimations();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(this.progressView != null) {
            progressView.stopAnimations();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CompanionLog.warning(TAG, (new StringBuilder()).append("X:").append(event.getX()).append(",Y:").append(event.getY()).toString());
        // A touch outside the field while in input state hides the keyboard. pinCodeEditText is
        // set whenever the state is 0.
        if(this.state == 0) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.pinCodeEditText.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasWindowFocus = hasFocus;
        // Showing the keyboard is deferred to a later message, and both focus and state are
        // checked again when it runs.
        Handler handler = new Handler();
        handler.sendMessage(Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if(CompanionUtilPinCodeActivity.this.hasWindowFocus && CompanionUtilPinCodeActivity.this.state == 0) {
                    InputMethodManager imm = (InputMethodManager)CompanionUtilPinCodeActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(CompanionUtilPinCodeActivity.this.pinCodeEditText, 2);
                    return;
                }
            }
        }));
    }

    /**
     * Cancelling always reports error detail 0.
     */
    private void cancelInput(int result) {
        this.finishWithResult(result, 0);
    }

    private void dismissDialog() {
        if(this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }

    }

    private void finishWithResult(int result, int errorDetail) {
        // The state 3 guard makes repeated calls harmless. State 3 is set before finish(), so the
        // finish override does not send query 5 a second time.
        if(this.state != 3) {
            CompanionLog.warning(TAG, "finishResult");
            this.setState(3);
            // Query 5 is skipped when result is -1, the value used for a success result code 0
            // from handleResult.
            if(result != -1 && this.sessionController != null) {
                this.sessionController.queryStrings(5, null);
            }

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("errorDetail", errorDetail);
            intent.putExtras(bundle);
            this.setResult(result, intent);
            this.finish();
        }
    }

    /**
     * Accepts a result only while processing (state 1), except that code 2051, used for both
     * timeouts, is also accepted from input or dialog states. Nothing is accepted once the state
     * is 3.
     */
    private void handleResult(Object result) {
        int subCummand = ((ResultOptionMessage)result).getResult();
        if(this.state == 3) {
            return;
        } else if(this.state != 1 && subCummand != 2051) {
            return;
        } else {
            // Any accepted result, including a timeout, disarms the pending 60 s timeout.
            this.handler.removeMessages(2);
            switch (subCummand) {
                // Code 0 finishes with result -1, which skips query 5 in finishWithResult.
                case 0:
                    this.cancelInput(-1);
                    break;
                /*
                 PinCode > PassCode
                 */
                case 22:
                    // Code 22 replaces this screen with the pass-code screen. Setting state 3
                    // before finish() means the finish override sends no query 5 and sets no
                    // result.
                    Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
                    intent.addFlags(65536);
                    intent.addFlags(33554432);
                    this.startActivity(intent);
                    this.setState(3);
                    this.finish();
                    break;
                // Codes 23 and 26 let the user re-enter the PIN instead of finishing.
                case 23:
                case 26:
                    this.showRetryErrorDialog(subCummand);
                    break;
                default:
                    // With a pass-code port, the raw result code is reported as the error detail
                    // and no dialog is shown. The dialog path below reports the converted code
                    // instead.
                    if (this.usePassCode) {
                        this.pendingErrorCode = subCummand;
                        this.finishWithResult(3, this.pendingErrorCode);
                    } else {
                        this.showFinishErrorDialog(subCummand);
                    }
                    break;
            }
        }

    }

    /**
     * A null PIN is invalid, so a cleared field or a missing value never enables sending.
     */
    private boolean isValidPinCode(String pinCode)
    {
        return pinCode != null && pinCode.length() == 8;
    }

    /**
     * Result code 2051 passes the state gate in handleResult and takes its default branch, the
     * same as onTimeout.
     */
    private void onPollTimeout()
    {
        handleResult(new ResultOptionMessage(2051, 0));
    }

    private void onTimeout()
    {
        handleResult(new ResultOptionMessage(2051, 0));
    }

    /**
     * The PIN is stored as the access token in CompanionSessionState with an empty user ID, then query
     * 20 is sent. A 60 s timeout is armed in case no result arrives.
     */
    private void sendPinCode(String pin_code)
    {
        setState(1);
        CompanionSessionState state = CompanionSessionState.getInstance();
        state.setAccessToken(pin_code);
        state.setUserId("");
        sessionController.queryStrings(20, null);
        // The timeout is removed in handleResult as soon as any result arrives, or in onPause and
        // onDestroy.
        handler.sendMessageDelayed(handler.obtainMessage(2), 60000L);
    }

    /**
     * Sets the field before applying the layout, so callbacks run during the switch already see
     * the new state.
     */
    private void setState(int newState) {
        // The previous state is used only to decide whether to force the keyboard open when
        // entering input.
        int _state = this.state;
        this.state = newState;
        switch (newState) {
            case 0:
                this.setLayoutForState(newState);
                Toolbar atb = (Toolbar) findViewById(getIdResId("com_ralverio_companionutil_toolbar"));
                if (atb != null) {
                    setSupportActionBar(atb);
                    // serverData is non-null here, because onServiceConnected only reaches
                    // setState(0) after checking it.
                    atb.setTitle(this.serverData.getName());
                    atb.setNavigationOnClickListener(new Toolbar.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CompanionUtilPinCodeActivity.this.onButtonCancelClick((View) null);
                        }
                    });
                }

                this.pinCodeEditText = (EditText)this.findViewById(this.getIdResId("com_ralverio_companionutil_id_pincode_edit_text"));
                // Restores the stored text and moves the cursor to its end. The watcher is added
                // afterwards, so this setText does not fire it.
                this.pinCodeEditText.setText(this.pinCode);
                this.pinCodeEditText.setSelection(this.pinCode.length());
                this.pinCodeEditText.setOnEditorActionListener(new CompanionUtilPinCodeActivity.EditorActionListener());
                this.pinCodeEditText.addTextChangedListener(new CompanionUtilPinCodeActivity.PinCodeTextWatcher());
                this.sendButton = (Button)this.findViewById(this.getIdResId("com_ralverio_companionutil_id_send_button"));
                this.sendButton.setEnabled(this.isValidPinCode(this.pinCode));
                this.pinCodeEditText.requestFocus();
                // The keyboard is forced open only when coming from another state, such as after
                // the retry dialog moves state 2 to 0.
                if(_state != 0) {
                    InputMethodManager m_imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
                    m_imm.showSoftInput(this.pinCodeEditText, 2);
                }
                break;
            case 1:
                // Uses the field from the previous input layout, which exists because state 1 is
                // entered from submitPinCode in state 0.
                InputMethodManager m_imm1 = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
                m_imm1.hideSoftInputFromWindow(this.pinCodeEditText.getWindowToken(), 0);
                this.setLayoutForState(newState);
                Toolbar atb1 = (Toolbar) findViewById(getIdResId("com_ralverio_companionutil_toolbar"));
                if (atb1 != null) {
                    setSupportActionBar(atb1);
                    atb1.setTitle(this.serverData.getName());
                    atb1.setNavigationOnClickListener(new Toolbar.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CompanionUtilPinCodeActivity.this.onButtonCancelClick((View) null);
                        }
                    });
                }
                // The processing layout may lack the view, so animation starts only if it was
                // found.
                if (progressView != null) {
                    progressView.resetAnimators();
                    progressView.setVisibility(View.VISIBLE);
                    progressView.startAnimations();
                }
                break;
            // States 2 and 3 keep the current layout and only stop and drop the processing view.
            case 2:
                if (progressView != null)
                {
                    progressView.hide();
                    progressView = null;
                }
                break;
            case 3:
                if (progressView != null)
                {
                    progressView.hide();
                    progressView = null;
                }
                break;
            // An unknown state value is replaced by 3.
            default:
                state = 3;
                break;
        }
    }

    /**
     * The dialog field doubles as a guard, so a second error while one dialog is open is ignored.
     * Both OK and cancel finish with result 3.
     */
    private void showFinishErrorDialog(int subCommand) {
        if(this.dialog == null) {
            this.setState(2);
            String msg = ErrorMessages.getErrorMessage(this, subCommand);
            // The converted code is stored now because the dialog callbacks read pendingErrorCode
            // later.
            this.pendingErrorCode = ErrorCodeConverter.convertErrorCode(subCommand);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(msg);
            builder.setPositiveButton(this.getResources().getString(this.getStringResId("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CompanionUtilPinCodeActivity.this.dismissDialog();
                    CompanionUtilPinCodeActivity.this.finishWithResult(3, CompanionUtilPinCodeActivity.this.pendingErrorCode);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    CompanionUtilPinCodeActivity.this.dismissDialog();
                    CompanionUtilPinCodeActivity.this.finishWithResult(3, CompanionUtilPinCodeActivity.this.pendingErrorCode);
                }
            });
            // The builder is shown only while the activity is alive. Otherwise dialog stays null.
            if(!this.isFinishing()) {
                this.dialog = builder.show();
            }
        }

    }

    /**
     * Like showFinishErrorDialog, except that closing the dialog returns to input with an empty
     * PIN instead of finishing.
     */
    private void showRetryErrorDialog(int subCommand) {
        if(this.dialog == null) {
            this.setState(2);
            String msg = ErrorMessages.getErrorMessage(this, subCommand);
            // Code 23 gets its own message resource in place of the generic one.
            if(subCommand == 23) {
                msg = this.getResources().getString(this.getStringResId("com_ralverio_companionutil_msg_comp_error_wrong_number_entered"));
            }

            this.pendingErrorCode = ErrorCodeConverter.convertErrorCode(subCommand);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(msg);
            builder.setPositiveButton(this.getResources().getString(this.getStringResId("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CompanionUtilPinCodeActivity.this.dismissDialog();
                    // Clearing pinCode before setState(0) reloads the input field empty and leaves
                    // the send button disabled.
                    CompanionUtilPinCodeActivity.this.pinCode = "";
                    CompanionUtilPinCodeActivity.this.dialog = null;
                    CompanionUtilPinCodeActivity.this.setState(0);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    CompanionUtilPinCodeActivity.this.dismissDialog();
                    CompanionUtilPinCodeActivity.this.pinCode = "";
                    CompanionUtilPinCodeActivity.this.dialog = null;
                    CompanionUtilPinCodeActivity.this.setState(0);
                }
            });
            if(!this.isFinishing()) {
                this.dialog = builder.show();
            }
        }

    }

    private void submitPinCode() {
        // Accepts input only in state 0 with a field present, so a double submit during processing
        // is ignored.
        if(this.pinCodeEditText != null && this.state == 0) {
            String pin_code = this.pinCodeEditText.getText().toString();
            if(this.isValidPinCode(pin_code)) {
                InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.pinCodeEditText.getWindowToken(), 0);
                // Locks the field so the PIN cannot change while the request is pending. A retry
                // reloads the layout with a new field.
                this.pinCodeEditText.setEnabled(false);
                this.pinCodeEditText.setFocusable(false);
                this.sendPinCode(pin_code);
            }
        }
    }

    /**
     * Connecting registers the listener, loads the server data and opens input. Disconnecting
     * unregisters the listener, and the handler then drops any further messages.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            CompanionLog.debug(TAG, "onServiceConnected");
            CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder)service;
            CompanionUtilPinCodeActivity.this.sessionController = binder.getService();
            if(CompanionUtilPinCodeActivity.this.sessionController == null) {
                CompanionLog.error(TAG, "getService() is failed");
            } else {
                CompanionUtilPinCodeActivity.this.sessionController.addListener(CompanionUtilPinCodeActivity.this);
                CompanionUtilPinCodeActivity.this.serverData = CompanionUtilPinCodeActivity.this.sessionController.getServerData();
                if(CompanionUtilPinCodeActivity.this.serverData != null) {
                    CompanionUtilPinCodeActivity.this.setState(0);
                } else {
                    CompanionLog.error(TAG, "fail to get ServerData");
                    // Without server data there is nothing to show, so the screen ends with result
                    // 3 and a fixed error detail.
                    CompanionUtilPinCodeActivity.this.finishWithResult(3, -2131228415);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            CompanionLog.debug(TAG, "onServiceDisconnected");
            // Clearing sessionController makes ActivityHandler ignore later messages and makes
            // onDestroy skip the unbind.
            if(CompanionUtilPinCodeActivity.this.sessionController != null) {
                CompanionUtilPinCodeActivity.this.sessionController.removeListener(CompanionUtilPinCodeActivity.this);
                CompanionUtilPinCodeActivity.this.sessionController = null;
            }
        }
    };

    private AlertDialog dialog;
    private CompanionUtilServerData serverData = null;
    private EditText pinCodeEditText;
    private Button sendButton;
    /**
     * Starts empty so setText and setSelection in setState(0) never see null.
     */
    private String pinCode = "";
    protected AdjustProgressHorizontalView progressView;
    private final ActivityHandler handler = new ActivityHandler(this);
    private boolean usePassCode = false;
    private ServerRegistry sessionController;
    /**
     * Filled by the dialogs and the pass-code branch of handleResult, and read when the result is
     * delivered.
     */
    private int pendingErrorCode;
    private boolean hasWindowFocus = false;
}
