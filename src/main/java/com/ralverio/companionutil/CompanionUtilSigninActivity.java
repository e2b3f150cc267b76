package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralverio.companionutil.api.AccountInfo;
import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.companionutil.api.AuthResult;
import com.ralverio.companionutil.api.UserInfo;
import com.ralverio.companionutil.api.UserInfoClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;

/**
 * Sign-in screen that binds the session service, checks permissions, runs account sign-in, then
 * reports through setResult with a PsnErrorInfo extra.
 */
public class CompanionUtilSigninActivity extends StatusBarActivity implements ActivityCompat.OnRequestPermissionsResultCallback, EventListener {

    private static final String TAG = "CompanionUtilSigninActivity";
    private static final int CHECK_PERMISSIONS_REQUEST_CODE = 100;

    private final SigninHandler handler = new SigninHandler(this);
    private SigninMode mode = SigninMode.UNKNOWN;
    private int requestCode = 0;
    private AlertDialog dialog;

    private UserInfoClient signinApi;
    private ServerRegistry sessionService;

    private int resultCode = 0;
    private float spinAngle = 0;
    private Bitmap loadingBitmap;

    private SigninTask signinTask;

    private AuthManager accountHelper;

    private void setResultCode(int code) {
        resultCode = code;
    }

    /**
     * LOGIN mode maps the pair with toSceErrorCodeWithType; every other mode uses toErrorCode.
     */
    private void updateResultCode(int type, int code) {
        int errCode;
        switch (mode) {
        case LOGIN:
            errCode = ErrorCodes.toSceErrorCodeWithType(code, type);
            break;
        case OAUTH:
        case UNKNOWN:
        default:
            errCode = ErrorCodes.toErrorCode(code, type);
            break;
        }
        resultCode = errCode;
    }

    /**
     * The error argument doubles as the Activity result code; the same values also go into the
     * "SigninData" extra.
     */
    private void finishResult(int error, int detailError, int psnError) {
        CompanionLog.warning(TAG, "finishResult");

        Intent resultIntent = new Intent();

        PsnErrorInfo info = new PsnErrorInfo();
        info.setError(error);
        info.setDetailError(detailError);
        info.setPsnError(psnError);

        resultIntent.putExtra("SigninData", info);
        setResult(error, resultIntent);
        finish();
    }

    /**
     * A nonzero HTTP status wins and is mapped with the versa error; otherwise the raw reason code
     * is stored unchanged.
     */
    private void applySigninResult(AuthResult signinResult) {
        int reasonCode = signinResult.getReasonCode();
        int statusReason = signinResult.getHttpStatusCode();
        int versaError = signinResult.getVersaErrorCode();

        if (statusReason != 0) {
            updateResultCode(statusReason, versaError);
        } else {
            resultCode = reasonCode;
        }
    }

    /**
     * Switches to LOGIN before the task runs, so a later failure is mapped and reported in LOGIN
     * terms.
     */
    private void runSigninTask(AccountInfo accountInfo) {
        mode = SigninMode.LOGIN;
        signinTask = new SigninTask();
        signinTask.execute(accountInfo);
    }

    private void showErrorDialog(String message, final boolean signinAgain) {
        // Only one dialog at a time; while one is showing, any further error message is dropped.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AppResources.StyleIds.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(getStringId("com_ralverio_companionutil_msg_ok")),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel do the same thing: clear the dialog field first, so a
                        // later error can show a new dialog.
                        if (CompanionUtilSigninActivity.this.dialog != null) {
                            CompanionUtilSigninActivity.this.dialog.dismiss();
                            CompanionUtilSigninActivity.this.dialog = null;
                        }

                        if (signinAgain) {
                            startSigninAsAnotherUser();
                        } else {
                            finishResult(3, getErrorCodeForMode(), getResultCode());
                        }
                    }
                });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (CompanionUtilSigninActivity.this.dialog != null) {
                            CompanionUtilSigninActivity.this.dialog.dismiss();
                            CompanionUtilSigninActivity.this.dialog = null;
                        }

                        if (signinAgain) {
                            startSigninAsAnotherUser();
                        } else {
                            finishResult(3, getErrorCodeForMode(), getResultCode());
                        }
                    }
                });

            // Showing a dialog while finishing would leak its window, so the field stays null in
            // that case.
            if (!isFinishing()) {
                dialog = builder.show();
            }
        }
    }

    private void showGenericError(boolean signinAgain) {
        String message = getResources().getString(getStringId("com_ralverio_companionutil_msg_error_occurred")) + "\n";
        // The result code is printed as eight uppercase hex digits, e.g. 255 gives "(C-000000FF)".
        message += "(C-" + String.format(Locale.ENGLISH, "%08x", getResultCode()).toUpperCase(Locale.ENGLISH) + ")";
        showErrorDialog(message, signinAgain);
    }

    /**
     * Each frame turns the image 12 degrees and schedules the next frame in 40 ms, so one full
     * turn takes 30 frames, about 1.2 s.
     */
    private void updateLoadingAnimation() {
        ImageView loadingView = (ImageView) findViewById(getViewId("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (loadingView != null) {
            if (loadingBitmap == null) {
                loadingBitmap = BitmapFactory.decodeResource(getResources(), getDrawableId("companionutil_drawable_podracer_loading_blue"));
            }

            int width = loadingBitmap.getWidth();
            int height = loadingBitmap.getHeight();
            float canvasWidth = loadingView.getWidth();
            float canvasHeight = loadingView.getHeight();
            Matrix matrix = new Matrix();
            // Rotate about the bitmap centre first, then scale to the view size; doing them in the
            // other order would move the pivot.
            matrix.postRotate(spinAngle, width / 2f, height / 2f);
            matrix.postScale(canvasWidth / width, canvasHeight / height);
            spinAngle += 12;

            loadingView.setScaleType(ImageView.ScaleType.MATRIX);
            loadingView.setImageMatrix(matrix);
        }

        handler.sendMessageDelayed(handler.obtainMessage(SigninHandler.MSG_LOADING_ANIMATION), 40);
    }

    private int getErrorCodeForMode() {
        int errResult = 0;
        switch (mode) {
        case LOGIN:
            errResult = -2131227903;
            break;
        case OAUTH:
            errResult = -2131228159;
            break;
        case UNKNOWN:
        default:
            errResult = -2131228159;
            break;
        }

        return errResult;
    }

    private int getResultCode() {
        return resultCode;
    }

    /**
     * Does nothing unless the service is bound, which also stops a second unbind when both onPause
     * and onDestroy call it.
     */
    private void cancelPendingWork() {
        if (sessionService != null) {
            if (signinTask != null) {
                signinTask.cancel(true);
                signinTask = null;
            }

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            // accountHelper only has a request in flight in OAUTH mode.
            if (mode == SigninMode.OAUTH) {
                accountHelper.cancel();
            }

            sessionService.removeListener(this);
            unbindService(serviceConnection);
            sessionService = null;
        }
    }

    /**
     * Request code 262 means sign in as another user; every other accepted code starts a normal
     * OAuth sign-in.
     */
    private void startSignin() {
        try {
            int requestCode = this.requestCode;
            if (requestCode != 262) {
                startOAuthSignin();
            } else {
                startSigninAsAnotherUser();
            }
        } catch (ActivityNotFoundException e) {
            CompanionLog.error(TAG, "doSignin: No Activity");
            setResultCode(0);
            showGenericError(false);
        }
    }

    private void startOAuthSignin() {
        mode = SigninMode.OAUTH;
        accountHelper.signIn(
            AuthConfigManager.getInstance()
                .getServiceName(),
            AuthConfigManager.getInstance()
                .getScope(),
            false,
            signinCallback,
            exceptionCallback);
    }

    /**
     * Closes the session on the service when bound, then clears the saved token, the session state
     * and the stored accounts before starting a fresh sign-in.
     */
    private void startSigninAsAnotherUser() {
        if (sessionService != null) {
            CompanionLog.debug(TAG, "doSigninAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            sessionService.queryStrings(5, null);
        }

        TokenStore.getInstance().clear();
        CompanionSessionState.getInstance().reset();
        AuthManager.clearToken(getApplicationContext());

        // Sets 262 so that a later retry through startSignin also goes down the another-user path.
        requestCode = 262;
        mode = SigninMode.OAUTH;
        accountHelper.signInAsAnotherUser(
            AuthConfigManager.getInstance()
                .getServiceName(),
            AuthConfigManager.getInstance()
                .getScope(),
            signinCallback,
            exceptionCallback);
    }

    /**
     * Without runtime permission requests, missing permissions end the screen with error 6.
     */
    private void checkPermissionsAndSignin() {
        Set<String> permissions = accountHelper.getRequiredPermissions(this);
        if (PermissionUtil.checkActivityPermissions(this, permissions)) {
            accountHelper.attachActivity(this);
            startSignin();
        } else if (PermissionUtil.isRuntimePermissionSupported(this)) {
            PermissionUtil.requestPermissions(this, permissions, CHECK_PERMISSIONS_REQUEST_CODE);
        } else {
            finishResult(6, getErrorCodeForMode(), 0);
        }
    }

    // EventListeners
    @Override
    public void onEvent(int event, Object param) {
        CompanionLog.warning(TAG, "onResultReady recv[" + event + "]");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back ends the screen as a cancel (0, 0, 0) on key-down and is then marked as not
        // handled.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                finishResult(0, 0, 0);
                return false;
            default:
                return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void onButtonCancelClick(View view) {
        CompanionLog.debug(TAG, "onButtonCancelClick");
        finishResult(0, 0, 0);
    }

    // Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionLog.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(1);
        accountHelper = AuthManager.INSTANCE;

        String token = new AccessTokenLoader().getAccessToken(this);
        signinApi = new UserInfoClient(token);

        Intent intent = getIntent();
        // Values outside 261 to 264 fall back to 261.
        int extraCode = intent.getIntExtra("request_code", 261);
        switch (extraCode) {
        case 261:
        case 262:
        case 263:
        case 264:
            requestCode = extraCode;
            break;
        default:
            requestCode = 261;
            break;
        }

        // A launch that carries data URI finishes straight away without binding the service.
        if (getIntent().getData() == null) {
            bindService(new Intent(this, CompanionUtilSessionService.class), serviceConnection, BIND_AUTO_CREATE);

            applyStatusBarDefault();
            setContentView(getLayoutId("companionutil_layout_activity_signin"));

            Toolbar toolbar = (Toolbar) findViewById(getViewId("com_ralverio_companionutil_toolbar"));
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonCancelClick(null);
                        }
                    });
            }
        } else {
            finishResult(0, -2131228415, 0);
        }
    }

    @Override
    protected void onDestroy() {
        CompanionLog.info(TAG, "onDestroy");
        super.onDestroy();
        // Stop the animation messages so the handler does not keep firing after destroy.
        handler.removeMessages(SigninHandler.MSG_LOADING_ANIMATION);
        cancelPendingWork();
    }

    @Override
    protected void onPause() {
        CompanionLog.info(TAG, "onPause");
        super.onPause();

        // Release early when finishing, so callbacks do not reach an activity that is going away.
        if (isFinishing()) {
            cancelPendingWork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean minimumPermissionsGranted = PermissionUtil.verifyPermissions2(grantResults);
        boolean allPermissionsGranted = PermissionUtil.checkPermissionsStatus(this, permissions);
        CompanionLog.warning(TAG, "onRequestPermissionsResult[" + requestCode + "][" + minimumPermissionsGranted + "][" + allPermissionsGranted + "]");

        switch (requestCode) {
        case CHECK_PERMISSIONS_REQUEST_CODE:
            // Only the minimum grant is needed to go on; the full-grant result is only logged.
            if (minimumPermissionsGranted) {
                accountHelper.attachActivity(this);
                startSignin();
            } else {
                finishResult(6, getErrorCodeForMode(), 0);
            }
            break;
        default:
            return;
        }
    }

    @Override
    protected void onStart() {
        CompanionLog.info(TAG, "onStart");
        super.onStart();
        handler.removeMessages(SigninHandler.MSG_LOADING_ANIMATION);
        // removeMessages first, so restarting never runs two animation loops at once.
        handler.sendMessageDelayed(handler.obtainMessage(SigninHandler.MSG_LOADING_ANIMATION), 40);
    }

    @Override
    protected void onStop() {
        CompanionLog.info(TAG, "onStop");
        super.onStop();
        handler.removeMessages(SigninHandler.MSG_LOADING_ANIMATION);
    }

    private enum SigninMode {
        UNKNOWN,
        OAUTH,
        LOGIN
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive.
     */
    private static class SigninHandler extends Handler {

        private static final int MSG_LOADING_ANIMATION = 1;
        private final WeakReference<CompanionUtilSigninActivity> activityRef;

        private SigninHandler(CompanionUtilSigninActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
            case MSG_LOADING_ANIMATION:
                activity.updateLoadingAnimation();
                break;
            }
        }
    }

    private class SigninTask extends AsyncTask<AccountInfo, Void, UserInfo> {

        private final String simpleName = SigninTask.class.getSimpleName();
        private boolean retryable;
        private AccountInfo accountInfo;

        /**
         * Runs on a worker thread but writes resultCode directly; onPostExecute then reads it on
         * the main thread.
         */
        @Override
        protected UserInfo doInBackground(AccountInfo... params) {
            CompanionLog.warning(simpleName, "doInBackground");

            try {
                // Reset on each run; only exceptions from the library itself mark the failure as
                // retryable.
                this.retryable = false;
                this.accountInfo = params[0];
                return signinApi.getUserInfo(params[0].accountId);
            } catch (UnknownHostException e) {
                CompanionLog.notice(simpleName, e.getClass() + " : " + e.getMessage());
                setResultCode(-2131228665);
            } catch (SocketException e) {
                CompanionLog.notice(simpleName, e.getClass() + " : " + e.getMessage());
                setResultCode(-2131228666);
            } catch (SocketTimeoutException e) {
                CompanionLog.notice(simpleName, e.getClass() + " : " + e.getMessage());
                setResultCode(-2131228668);
            } catch (CompanionUtilDetailedException e) {
                CompanionLog.notice(simpleName, e.getClass() + " : " + e.getMessage());
                this.retryable = true;
                updateResultCode(e.getErrorCode(), e.getDetailCode());
            } catch (CompanionUtilException e) {
                CompanionLog.notice(simpleName, e.getClass() + " : " + e.getMessage());
                this.retryable = true;
                updateResultCode(e.getErrorCode(), e.getDetailCode());
            } catch (IOException e) {
                CompanionLog.notice(simpleName, e.getClass() + " : " + e.getMessage());
                setResultCode(-2131228415);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            CompanionLog.warning(simpleName, "onCancelled");
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            CompanionLog.warning(simpleName, "onPostExecute:" + userInfo);

            if (userInfo == null) {
                boolean retryable = false;
                // Without a network connection the sign-in-again choice is never offered.
                if (ConnectionChecker.isNetworkConnected(getApplicationContext())) {
                    retryable = this.retryable;
                }

                showGenericError(retryable);
                return;
            }

            TokenStore tokenStore = TokenStore.getInstance();
            CompanionSessionState sessionState = CompanionSessionState.getInstance();

            String modelName = sessionState.getModelName();
            // Accepts when no model name is set or it equals the returned user id; otherwise the
            // account is cleared and sign-in starts again.
            if (modelName == null || modelName.equals(userInfo.userId)) {
                tokenStore.setToken(accountInfo);
                AuthManager.saveToken(getApplicationContext(), accountInfo.token);
                sessionState.setInfo(userInfo);
                finishResult(Activity.RESULT_OK, 0, 0);
            } else {
                startSigninAsAnotherUser();
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                CompanionLog.debug(TAG, "onServiceConnected");
                CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder) service;
                // If getService returns null, sign-in never starts and the screen stays on the
                // loading view.
                sessionService = binder.getService();

                if (sessionService == null) {
                    CompanionLog.error(TAG, "getService() is failed");
                    return;
                } else {
                    sessionService.addListener(CompanionUtilSigninActivity.this);
                }

                // Permission checks and sign-in begin only after the service is bound.
                checkPermissionsAndSignin();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                CompanionLog.debug(TAG, "onServiceDisconnected");
                if (sessionService != null) {
                    sessionService.removeListener(CompanionUtilSigninActivity.this);
                    sessionService = null;
                }
            }
        };

    private final AccountManagerCallback<Bundle> signinCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // Results that arrive after finishing are ignored, so setResult is not called a
                // second time.
                if (isFinishing()) {
                    return;
                }

                AuthResult result = new AuthResult();
                result.parse(future);

                if (result.isCanceled()) {
                    finishResult(0, 0, 0);
                    return;
                }

                // Stored before the branches below, so any error dialog shows the code for this
                // result.
                applySigninResult(result);

                if (result.hasIntent()) {
                    CompanionLog.notice(TAG, "need to signin with UI");
                    startOAuthSignin();
                    return;
                }

                if (result.isInvalidRequest()) {
                    String description = getResources().getString(getStringId("com_ralverio_companionutil_msg_error_psn_closed"));
                    showErrorDialog(description, false);

                    return;
                }

                if (result.isServiceUnavailable()) {
                    String description = getResources().getString(getStringId("com_ralverio_companionutil_msg_error_psn_maintenance"));
                    showErrorDialog(description, false);

                    return;
                }

                // The checks run in a set order; a recoverable result offers sign-in again before
                // the success path is tried.
                if (result.isRecoverable()) {
                    showGenericError(true);
                    return;
                }

                // A result that is not retryable is taken as success. The token fields are mapped
                // to AccountInfo fields with different names, e.g. the access token goes into
                // accountId.
                if (!result.isRetryable()) {
                    AccountInfo accountInfo = new AccountInfo();

                    accountInfo.accountId = result.getAccessToken();
                    accountInfo.accountName = result.getIdToken();
                    accountInfo.accountType = result.getExpirationDate();
                    accountInfo.token = result.getDigest();

                    // If the digest does not match the saved account, the user is signed in again
                    // as another user.
                    if (AuthManager.isCurrentAccount(getApplicationContext(), accountInfo.token)) {
                        runSigninTask(accountInfo);
                    } else {
                        startSigninAsAnotherUser();
                    }

                    return;
                }

                if (result.isSpecificReason()) {
                    AuthManager.INSTANCE.reset(0);
                    startSignin();
                    return;
                }

                // Any result not handled above falls through to the generic, non-retryable error.
                CompanionLog.notice(TAG, "signin failed:" + result.toString());
            } catch (AuthenticatorException e) {
                CompanionLog.error(TAG, e.getClass() + ":" + e.getMessage());
                setResultCode(-2131227389);
            } catch (IOException e) {
                CompanionLog.error(TAG, e.getClass() + ":" + e.getMessage());
                setResultCode(-2131227388);
            }

            showGenericError(false);
        }
    };

    /**
     * Missing package, security errors and all other exceptions each get their own code, always
     * shown with no option to sign in again.
     */
    private final ExceptionCallback exceptionCallback = new ExceptionCallback() {
        @Override
        public void onException(Exception e) {
            int errCode;
            if (e instanceof PackageManager.NameNotFoundException) {
                errCode = -2131227391;
            } else if (e instanceof SecurityException) {
                errCode = -2131227390;
            } else {
                errCode = -2131227387;
            }

            setResultCode(errCode);
            showGenericError(false);
        }
    };
}
