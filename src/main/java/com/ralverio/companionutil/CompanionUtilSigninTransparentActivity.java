package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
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
 * Transparent activity that runs sign-in in stages: it binds the session service, checks
 * permissions, requests an OAuth token and then fetches user info. Every outcome is returned to
 * the caller as a SigninData extra.
 */
public class CompanionUtilSigninTransparentActivity extends TransparentBaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, ResultListener {

    private static final String LOG_TAG = CompanionUtilSigninTransparentActivity.class
            .getSimpleName();
    private final WeakActivityHandler handler = new WeakActivityHandler(this);
    private SessionClient sessionClient;
    private SigninState state = SigninState.UNKNOWN;
    private int requestCode = 0;
    private int resultCode = 0;
    private float loadingAngle = 0.0f;
    private boolean showLoading = false;
    private UserInfoClient authClient;
    private AuthManager sessionManager;
    private AlertDialog dialog;
    private SigninTask signinTask;
    private Bitmap loadingBitmap;

    private void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * The mapping depends on the current stage. LOGIN uses the type-aware conversion, while OAUTH
     * and UNKNOWN use the plain one.
     */
    private void computeResultCode(int httpCode, int detailCode) {
        int error = 0;
        switch (state) {
            case LOGIN:
                error = ErrorCodeUtil.toSceErrorCodeWithType(detailCode, httpCode);
                break;
            case OAUTH:
            case UNKNOWN:
                error = ErrorCodeUtil.toErrorCode(detailCode, httpCode);
                break;
            default:
                break;
        }
        resultCode = error;
    }

    /**
     * This is the single exit point. The result code becomes both the activity result and the
     * SigninData error, so -1 reports RESULT_OK and 0 reports RESULT_CANCELED.
     */
    private void finishResult(int resultCode, int errorCode, int psnErrorCode) {
        CompanionLog.warning(LOG_TAG, "finishResult");

        Intent intent = new Intent();
        SigninData signinData = new SigninData();
        signinData.setError(resultCode);
        signinData.setDetailError(errorCode);
        signinData.setPsnError(psnErrorCode);
        intent.putExtra("SigninData", signinData);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * A non-zero HTTP status is converted through computeResultCode. With status 0, the reason
     * code is stored unchanged.
     */
    private void handleAuthResult(@NonNull AuthResult result) {
        int reasonCode = result.getReasonCode();
        int httpCode = result.getHttpStatusCode();
        int detailCode = result.getVersaErrorCode();
        if (httpCode != 0) {
            computeResultCode(httpCode, detailCode);

        } else {
            resultCode = reasonCode;
        }
    }

    /**
     * Set LOGIN before the task starts so that task errors use the LOGIN mapping and getErrorCode
     * returns the LOGIN value.
     */
    private void startSignin(@NonNull AccountInfo accountInfo) {
        state = SigninState.LOGIN;
        signinTask = new SigninTask();
        signinTask.execute(accountInfo);
    }

    /**
     * Only one dialog exists at a time; calls made while one is open are ignored. OK and cancel
     * lead to the same outcome: either an OAuth retry or finishing with result 3.
     */
    private void showErrorDialog(String message, final boolean isRetryFromOauth) {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this, AppResources.StyleIds.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(getStringResId(
                            "com_ralverio_companionutil_msg_ok")),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the field lets a later showErrorDialog call show a new
                            // dialog.
                            if (CompanionUtilSigninTransparentActivity.this.dialog != null) {
                                CompanionUtilSigninTransparentActivity.this.dialog.dismiss();
                                CompanionUtilSigninTransparentActivity.this.dialog = null;
                            }
                            if (isRetryFromOauth) {
                                startOAuthRetry();
                            } else {
                                finishResult(3, getErrorCode(), getResultCode());
                            }

                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (CompanionUtilSigninTransparentActivity.this.dialog != null) {
                        CompanionUtilSigninTransparentActivity.this.dialog.dismiss();
                        CompanionUtilSigninTransparentActivity.this.dialog = null;
                    }
                    if (isRetryFromOauth) {
                        startOAuthRetry();

                    } else {
                        finishResult(3, getErrorCode(), getResultCode());
                    }
                }
            });
            // While finishing, no dialog is shown and the field stays null.
            if (!isFinishing()) {
                dialog = builder.show();
            }
        }
    }

    /**
     * The code is shown as 8 uppercase hex digits. Negative values print in two's complement, so
     * -1 gives "(C-FFFFFFFF)" and 0 gives "(C-00000000)".
     */
    private void showErrorWithCode(boolean isRetryFromOauth) {
        String error = getResources().getString(getStringResId(
                "com_ralverio_companionutil_msg_error_occurred"));
        error = error + "\n";
        error = error + "(C-" + String.format(Locale.ENGLISH, "%08x", getResultCode()).toUpperCase(
                Locale.ENGLISH) + ")";
        showErrorDialog(error, isRetryFromOauth);
    }

    private void startSigninActivity(int requestCode) {
        Intent mIntent = new Intent(this, CompanionUtilSigninActivity.class);
        // FORWARD_RESULT hands this activity's caller to the new activity, so its result reaches
        // the original caller after this one finishes.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        mIntent.putExtra("request_code", requestCode);
        startActivity(mIntent);
    }

    /**
     * Each tick rotates the spinner and schedules the next one. The loop ends only when the
     * handler skips a tick (finishing) or its messages are removed in onStop or onDestroy.
     */
    private void updateLoadingAnimation() {

        if (!showLoading) {
            return;
        }

        ImageView loadingImageView = (ImageView) findViewById(getIdResId(
                "com_ralverio_companionutil_id_phone_loading_image_view"));

        if (loadingImageView != null) {
            // The bitmap is decoded once and reused on every tick.
            if (loadingBitmap == null) {
                loadingBitmap = BitmapFactory.decodeResource(getResources(),
                        getDrawableResId("companionutil_drawable_podracer_loading_blue"));
            }
            int bitmapWidth = loadingBitmap.getWidth();
            int bitmapHeight = loadingBitmap.getHeight();
            float frameWidth = loadingImageView.getWidth();
            float frameHeight = loadingImageView.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(loadingAngle, (float) bitmapWidth / 2.0f,
                    (float) bitmapHeight / 2.0f);
            // Scaling after rotating keeps the pivot at the bitmap centre. Before layout the view
            // size is 0, so nothing is visible until it is measured.
            matrix.postScale(frameWidth / (float) bitmapWidth, frameHeight / (float) bitmapHeight);
            // 12 degrees every 40 ms means 30 ticks, or 1.2 s, per full turn.
            loadingAngle += 12.0f;
            loadingImageView.setScaleType(ImageView.ScaleType.MATRIX);
            loadingImageView.setImageMatrix(matrix);

        }
        // Rescheduled even when the view is absent, so the loop keeps running until the view
        // appears.
        handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
    }

    /**
     * LOGIN has its own detail code; every other state shares one.
     */
    private int getErrorCode() {
        switch (state) {
            case UNKNOWN:
                return -2131228159;
            case OAUTH:
                return -2131228159;
            case LOGIN:
                return -2131227903;
            default:
                return -2131228159;
        }
    }

    private int getResultCode() {
        return resultCode;
    }

    /**
     * Guarded by sessionClient, so only the first call does anything. Both onPause (when
     * finishing) and onDestroy call it.
     */
    private void releaseSession() {
        if (sessionClient != null) {
            if (signinTask != null) {
                // Cancelling the task means onPostExecute never runs after release.
                signinTask.cancel(true);
                signinTask = null;
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // A pending token request exists only while in the OAUTH state.
            if (state == SigninState.OAUTH) {
                sessionManager.cancel();
            }

            sessionClient.removeListener(this);
            unbindService(serviceConnection);
            sessionClient = null;
        }
    }

    /**
     * Request 262 skips the token request and hands straight over to the sign-in activity.
     */
    private void doSignin() {
        try {
            switch (requestCode) {
                case 262:
                    startOAuthRetry();
                    break;
                default:
                    startOAuth();
                    break;
            }
        } catch (ActivityNotFoundException e) {
            CompanionLog.error(LOG_TAG, "doSignin: No Activity");
            // When no activity is found, the result code is 0.
            setResultCode(0);
            showErrorWithCode(false);
        }
    }

    private void returnToLoginRequest() {
        // request code 264 must not show any sign-in UI
        if (requestCode != 264) {
            state = SigninState.UNKNOWN;
            startSigninActivity(261);
            finish();
        } else {
            finishResult(7, -2131228159, 0);
        }
    }

    /**
     * Hands off to the sign-in activity with 262. Request 264 instead finishes with result 7,
     * because that request code must not show UI.
     */
    private void startOAuthRetry() {
        if (requestCode != 264) {
            state = SigninState.UNKNOWN;
            startSigninActivity(262);
            finish();
        } else {
            finishResult(7, -2131228159, 0);
        }
    }

    private void startOAuth() {
        // Set before the request so releaseSession cancels it and errors use the plain mapping.
        state = SigninState.OAUTH;
        String clientId = OAuthConfig.getInstance().getClientId();
        String scope = OAuthConfig.getInstance().getScope();
        sessionManager.signInWithoutUi(clientId, scope, false, accountCallback, errorCallback);
    }

    /**
     * Three outcomes: sign in now, ask for permissions (answered in onRequestPermissionsResult
     * under code 100), or finish with result 6 where runtime requests are unavailable.
     */
    private void checkPermissionsAndSignin() {

        Set<String> permissions = sessionManager.getRequiredPermissions(this);

        if (PermissionUtil.checkActivityPermissions(this, permissions)) {
            sessionManager.attachActivity(this);
            doSignin();
        } else if (PermissionUtil.isRuntimePermissionSupported(this)) {
            PermissionUtil.requestPermissions(this, permissions, 100);
        } else {
            finishResult(6, getErrorCode(), 0);
        }
    }

    @Override
    public void onEvent(int event, Object param) {
        CompanionLog.warning(LOG_TAG, "onResultReady recv[" + event + "]");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on at key down, and that event does not reach super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finishResult(0, 0, 0);
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void onButtonCancelClick(View v) {
        CompanionLog.debug(LOG_TAG, "onButtonCancelClick");
        finishResult(0, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionLog.info(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sessionManager = AuthManager.INSTANCE;
        AccessTokenLoader accessTokenLoader = new AccessTokenLoader();
        String token = accessTokenLoader.getAccessToken(this);
        authClient = new UserInfoClient(token);
        int request = getIntent().getIntExtra("request_code", 261);
        // only request codes 261 to 264 are accepted, anything else falls back to 261
        switch (request) {
            case 261:
            case 262:
            case 263:
            case 264:
                requestCode = request;
                break;
            default:
                requestCode = 261;
                break;
        }

        // Only launches without a data URI proceed; any other launch finishes at once with result
        // 0.
        if (getIntent().getData() == null) {
            // The flow continues in onServiceConnected, not here.
            bindService(new Intent(this, CompanionUtilSessionService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
            int type = getIntent().getIntExtra("type", 0);
            if (getIntent().getBooleanExtra("hasStatusBarColor", false)) {
                applyTransparentStatusBar();
            }
            // Only type 0 shows the loading layout and enables the spinner; other types set no
            // content view.
            if (type == 0) {
                showLoading = true;
                setContentView(getLayoutResId("companionutil_layout_activity_signin_transparent"));
                return;
            }
            return;
        }
        finishResult(0, -2131228415, 0);
    }

    @Override
    protected void onDestroy() {
        CompanionLog.info(LOG_TAG, "onDestroy");
        super.onDestroy();
        // Stop the animation before releasing so no tick runs against a released activity.
        handler.removeMessages(1);
        releaseSession();
    }

    @Override
    protected void onPause() {
        CompanionLog.info(LOG_TAG, "onPause");
        super.onPause();
        // Release early when finishing so the listener and pending work go before onDestroy.
        if (isFinishing()) {
            releaseSession();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only the grant results decide the outcome; the permission status check is only logged.
        boolean all = PermissionUtil.verifyPermissions2(grantResults);
        boolean check = PermissionUtil.checkPermissionsStatus(this, permissions);
        CompanionLog.warning(LOG_TAG,
                "onRequestPermissionsResult[" + requestCode + "][" + all + "][" + check + "]");
        if (requestCode == 100) {
            if (all) {
                sessionManager.attachActivity(this);
                doSignin();
            } else {
                finishResult(6, getErrorCode(), 0);
            }
        }
    }

    @Override
    protected void onStart() {
        CompanionLog.info(LOG_TAG, "onStart");
        super.onStart();
        // Removing first keeps a single tick chain; two chains would double the spin speed.
        handler.removeMessages(1);
        handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
    }

    @Override
    protected void onStop() {
        CompanionLog.info(LOG_TAG, "onStop");
        super.onStop();
        handler.removeMessages(1);
    }

    /**
     * Fetches user info for the account. On failure it records a result code.
     * isInternalServerError marks errors raised by the client classes, which may lead to an OAuth
     * retry.
     */
    private class SigninTask extends AsyncTask<AccountInfo, Void, UserInfo> {
        private final String logTag = SigninTask.class.getSimpleName();
        private AccountInfo account;
        private boolean isInternalServerError;

        @Override
        protected UserInfo doInBackground(AccountInfo... params) {
            CompanionLog.warning(logTag, "doInBackground");

            try {
                this.isInternalServerError = false;
                this.account = params[0];
                return authClient.getUserInfo(account.accountId);

            } catch (UnknownHostException e) {
                CompanionLog.notice(logTag, e.getClass() + " : " + e.getMessage());
                setResultCode(-2131228665);

            } catch (SocketException e) {
                CompanionLog.notice(logTag, e.getClass() + " : " + e.getMessage());
                setResultCode(-2131228666);

            } catch (SocketTimeoutException e) {
                CompanionLog.notice(logTag, e.getClass() + " : " + e.getMessage());
                setResultCode(-2131228668);

            } catch (CompanionUtilDetailedException e) {
                CompanionLog.notice(logTag, e.getClass() + " : " + e.getMessage());
                this.isInternalServerError = true;
                computeResultCode(e.getErrorCode(), e.getDetailCode());

            } catch (CompanionUtilException e) {
                CompanionLog.notice(logTag, e.getClass() + " : " + e.getMessage());
                this.isInternalServerError = true;
                computeResultCode(e.getErrorCode(), e.getDetailCode());

            } catch (IOException e) {
                CompanionLog.notice(logTag, e.getClass() + " : " + e.getMessage());
                setResultCode(-2131228415);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            CompanionLog.warning(logTag, "onCancelled");
        }

        @Override
        protected void onPostExecute(UserInfo user) {
            CompanionLog.warning(logTag, "onPostExecute:" + user);
            if (user == null) {
                boolean isRetry;
                // A retry is offered only when the network is up and the failure came from the
                // client classes; everything else ends with result 3 after the dialog.
                if (ConnectionChecker.isNetworkConnected(getApplicationContext())
                        && isInternalServerError) {
                    isRetry = true;
                } else {
                    isRetry = false;
                }
                showErrorWithCode(isRetry);

            } else {
                SessionManager sessionManager = SessionManager.getInstance();
                AuthCacheManager cacheManager = AuthCacheManager.getInstance();
                String cachedModel = cacheManager.getModelName();

                // When the cached model name differs from the returned user id, sign-in restarts
                // through the OAuth retry instead of storing the new account.
                if (cachedModel != null && !cachedModel.equals(user.userId)) {
                    startOAuthRetry();
                } else {
                    sessionManager.setToken(account);
                    AuthManager.saveToken(getApplicationContext(), account.token);
                    cacheManager.setInfo(user);
                    finishResult(-1, 0, 0);
                }
            }
        }
    }

    /**
     * Holds the activity weakly so delayed ticks do not keep a destroyed activity alive. Ticks
     * that arrive while finishing are dropped, which ends the loop.
     */
    private static class WeakActivityHandler extends Handler {

        private final WeakReference<CompanionUtilSigninTransparentActivity> activityRef;

        private WeakActivityHandler(CompanionUtilSigninTransparentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            CompanionUtilSigninTransparentActivity outer = activityRef.get();
            if (outer != null) {
                if (!outer.isFinishing()) {
                    if (msg.what == 1) {
                        outer.updateLoadingAnimation();
                    }

                }
            }
        }
    }

    private enum SigninState {
        UNKNOWN,
        OAUTH,
        LOGIN
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder serviceIBinder) {
            CompanionLog.debug(LOG_TAG, "onServiceConnected");
            // Sign-in starts only once the binder delivers a client; with null, nothing proceeds.
            sessionClient = ((CompanionUtilSessionService.SessionServiceBinder) serviceIBinder)
                    .getService();
            if (sessionClient == null) {
                CompanionLog.error(LOG_TAG, "getService() is failed");
            } else {
                sessionClient.addListener(CompanionUtilSigninTransparentActivity.this);
                checkPermissionsAndSignin();
            }

        }

        public void onServiceDisconnected(ComponentName name) {
            CompanionLog.debug(LOG_TAG, "onServiceDisconnected");
            // With the client cleared, releaseSession skips listener removal and unbinding.
            if (sessionClient != null) {
                sessionClient.removeListener(CompanionUtilSigninTransparentActivity.this);
                sessionClient = null;
            }

        }
    };

    /**
     * Ignored once finishing. The checks run in a fixed order: cancelled, needs UI, PSN closed,
     * maintenance, recoverable, retryable, and otherwise success.
     */
    private final AccountManagerCallback<Bundle> accountCallback =
            new AccountManagerCallback<Bundle>() {
                public void run(AccountManagerFuture<Bundle> future) {
                    if (!isFinishing()) {
                        try {
                            AuthResult result = new AuthResult();
                            result.parse(future);
                            if (result.isCanceled()) {
                                finishResult(0, 0, 0);
                                return;
                            }

                            // Runs before branching so every error dialog below shows this
                            // result's code.
                            handleAuthResult(result);
                            if (result.hasIntent()) {
                                CompanionLog.notice(LOG_TAG, "need to signin with UI");
                                returnToLoginRequest();
                            } else if (result.isInvalidRequest()) {
                                String msg = getResources().getString(
                                        getStringResId("com_ralverio_companionutil_msg_error_psn_closed"));
                                showErrorDialog(msg, false);
                            } else if (result.isServiceUnavailable()) {
                                String msg = getResources().getString(
                                        getStringResId("com_ralverio_companionutil_msg_error_psn_maintenance"));
                                showErrorDialog(msg, false);
                            } else if (result.isRecoverable()) {
                                showErrorWithCode(true);
                            } else if (result.isRetryable()) {
                                CompanionLog.notice(LOG_TAG, "signin failed:" + result.toString());
                                showErrorWithCode(false);
                            } else {
                                AccountInfo accountInfo = new AccountInfo();
                                accountInfo.accountId = result.getAccessToken();
                                accountInfo.accountName = result.getIdToken();
                                accountInfo.accountType = result.getExpirationDate();
                                accountInfo.token = result.getDigest();

                                // An invalid token goes to the OAuth retry instead of the user
                                // info lookup.
                                if (AuthManager
                                        .isCurrentAccount(getApplicationContext(), accountInfo.token)) {
                                    startSignin(accountInfo);
                                } else {
                                    startOAuthRetry();
                                }
                                return;
                            }
                        } catch (AuthenticatorException e) {
                            CompanionLog.error(LOG_TAG, e.getClass() + ":" + e.getMessage());
                            setResultCode(-2131227389);
                            showErrorWithCode(false);
                        } catch (IOException e) {
                            CompanionLog.error(LOG_TAG, e.getClass() + ":" + e.getMessage());
                            setResultCode(-2131227388);
                            showErrorWithCode(false);
                        }
                    }
                }
            };

    /**
     * Any exception other than the two named types gets the generic code.
     */
    private final ExceptionCallback errorCallback = new ExceptionCallback() {
        @Override
        public void onException(Exception e) {
            int error;
            if (e instanceof PackageManager.NameNotFoundException) {
                error = -2131227391;

            } else if (e instanceof SecurityException) {
                error = -2131227390;

            } else {
                error = -2131227387;

            }
            setResultCode(error);
            showErrorWithCode(false);
        }
    };

}
