/*
 * Drives an authorization request from a lightweight activity and returns the outcome to its
 * caller as an AuthResult extra plus an activity result code. onCreate validates the request code
 * and binds the session service; once the binding arrives, permissions are checked, the activity
 * is attached to the auth manager, and either a current-user or a new-user authorization starts.
 * The account manager callback then records a code in resultCode and either finishes with a token,
 * hands off to an authorize activity that has UI, or shows an error dialog whose dismissal retries
 * as another user or finishes with an error. A weakly held handler rotates a loading image every
 * 40 ms while the activity is started, and releaseSession undoes the binding, the listener and any
 * pending authorization when the activity ends.
 */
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.companionutil.api.AuthResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

/**
 * This class provides a transparent activity for Companion Auth
 */
public class CompanionUtilAuthorizeTransparentActivity extends LegacyBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, EventListener {
  private static final String TAG;

  static {
    TAG = "CompanionUtilAuthorizeTransparentActivity";
  }

  /**
   * Holds the activity only weakly, so queued animation messages do not keep a destroyed activity
   * reachable; onStop and onDestroy remove them.
   */
  private final ActivityHandler handler = new ActivityHandler(this);

  /**
   * Set to AUTH just before a request is sent; releaseSession cancels the auth manager only in
   * that state, and relaunchAuthorize resets it to UNKNOWN so the finishing instance does not
   * cancel the hand-off.
   */
  private AuthState authState = AuthState.UNKNOWN;
  /**
   * After onCreate this is always 265, 266 or 267; 266 selects the new-user path in
   * startAuthorization and is also forced by authorizeAsAnotherUser so that a relaunch keeps that
   * path.
   */
  private int requestCode = 0;
  /**
   * Detail code shown in the unknown-error dialog and passed as the reserved value when finishing
   * after a dialog; zero until an outcome or a failure sets it.
   */
  private int resultCode = 0;

  /**
   * Shared instance taken in onCreate; it is attached to this activity before authorize or
   * authorizeAsNewUser is called.
   */
  private AuthManager authManager;
  /**
   * Non-null while an error dialog is showing; showErrorDialog does nothing while it is set, so
   * only the first error of a burst is shown.
   */
  private AlertDialog dialog;

  // for loading rotation
  private float rotationAngle = 0;
  /**
   * Decoded on the first animation frame and reused for every later frame.
   */
  private Bitmap loadingBitmap;

  /**
   * Set by the service connection and cleared on disconnect or in releaseSession; releaseSession
   * only unbinds while this is non-null.
   */
  private ServerRegistry sessionClient;

  enum AuthState {
    UNKNOWN, AUTH
  }

  /**
   * Runs on the looper of the thread that builds the activity and drops messages once the activity
   * is collected or finishing, so frames never touch a closing window.
   */
  private static class ActivityHandler extends Handler {
    private static final int MSG_LOADING_ANIMATION = 1;

    private final WeakReference<CompanionUtilAuthorizeTransparentActivity> activityRef;

    private ActivityHandler(CompanionUtilAuthorizeTransparentActivity activity) {
      activityRef = new WeakReference<CompanionUtilAuthorizeTransparentActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      CompanionUtilAuthorizeTransparentActivity activity = activityRef.get();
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
        default:
          // no-op
          break;
      }
    }
  }

  /**
   * Authorization starts only from here, so nothing is requested until the session service is
   * bound and this activity is registered as its listener.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      CompanionLog.debug(TAG, "onServiceConnected");
      CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder) service;
      sessionClient = binder.getService();
      // With no service instance authorization never starts, and the activity stays open until the
      // user backs out or cancels.
      if (sessionClient == null) {
        CompanionLog.error(TAG, "getService() is failed");
        return;
      }
      sessionClient.addListener(CompanionUtilAuthorizeTransparentActivity.this);

      checkPermissionsAndAuthorize();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      CompanionLog.debug(TAG, "onServiceDisconnected");
      if (sessionClient != null) {
        sessionClient.removeListener(CompanionUtilAuthorizeTransparentActivity.this);
        sessionClient = null;
      }
    }
  };

  /**
   * Checks the outcome in a fixed order: cancel, code capture, UI needed, closed, maintenance,
   * recoverable, then success or an unknown error; applyAuthResult must run before any dialog so
   * the dialog shows this outcome's code.
   */
  private final AccountManagerCallback<Bundle> authCallback = new AccountManagerCallback<Bundle>() {
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
      try {
        // A result that arrives after finish is ignored so no dialog opens on a closing window.
        if (isFinishing()) {
          return;
        }
        AuthResult result = new AuthResult();
        result.parse(future);

        if (result.isCanceled()) {
          // Canceled.
          finishWithResult(null, 0, 0, 0);
          return;
        }
        applyAuthResult(result);

        // An outcome that needs UI is handed to the full authorize activity, which then answers
        // the original caller.
        if (result.hasIntent()) {
          CompanionLog.notice(TAG, "need to authorize with UI");
          relaunchAuthorize();
          return;
        }

        // Check errors.
        if (result.isInvalidRequest()) {
          // PSN Close.
          showErrorDialog(getResources().getString(getStringResId("com_ralverio_companionutil_msg_error_psn_closed")), false);
          return;
        }
        if (result.isServiceUnavailable()) {
          // PSN Maintenance.
          showErrorDialog(getResources().getString(getStringResId("com_ralverio_companionutil_msg_error_psn_maintenance")), false);
          return;
        }

        // for retry
        if (result.isRecoverable()) {
          showUnknownErrorDialog(true);
          return;
        }
        // Only a non-retryable result can yield a token; retryable results and empty tokens both
        // fall through to the non-retrying unknown-error dialog.
        if (!result.isRetryable()) {
          String authToken = result.getAuthToken();
          if (authToken == null || authToken.isEmpty()) {
            setResultCode(-2131228415);
          } else {
            // A token is accepted only when its digest matches the stored current account; success
            // passes -1, which setResult uses as Activity.RESULT_OK.
            if (AuthManager.isCurrentAccount(getApplicationContext(), result.getDigest())) {
              finishWithResult(authToken, -1, 0, 0);
              return;
            }
            // if not verify digest, try authorize as another user.
            authorizeAsAnotherUser();
            return;
          }
        }
        CompanionLog.notice(TAG, "authorize failed:" + result.toString());
        // Show unknown error.
        showUnknownErrorDialog(false);
      } catch (AuthenticatorException e) {
        // Authenticator and I/O failures each record their own code before the non-retrying
        // dialog, which finishes the activity when closed.
        CompanionLog.error(TAG, e.getClass() + ":" + e.getMessage());
        setResultCode(-2131227389);
        // Show unknown error.
        showUnknownErrorDialog(false);
      } catch (IOException e) {
        CompanionLog.error(TAG, e.getClass() + ":" + e.getMessage());
        setResultCode(-2131227388);
        // Show unknown error.
        showUnknownErrorDialog(false);
      }
    }
  };

  /**
   * Called when a request cannot be issued; the exception type picks the code shown, with a
   * generic code for every other exception type.
   */
  private final ErrorCallback errorCallback = new ErrorCallback() {
    @Override
    public void onError(Exception e) {
      int resultCodeLocal;
      if (e instanceof PackageManager.NameNotFoundException) {
        resultCodeLocal = -2131227391;
      } else if (e instanceof SecurityException) {
        resultCodeLocal = -2131227390;
      } else {
        resultCodeLocal = -2131227387;
      }

      setResultCode(resultCodeLocal);
      // Show unknown error.
      showUnknownErrorDialog(false);
    }
  };

  private void setResultCode(int code) {
    resultCode = code;
  }

  /**
   * Apply result code with HTTP status code and auth error code.
   *
   * @param http http status
   * @param authError auth error
   */
  private void applyResultCode(int http, int authError) {
    // ErrorCodes folds both values into one code, with the auth error passed first.
    resultCode = ErrorCodes.toErrorCode(authError, http);
  }

  /**
   * Apply result code if authentication error.
   *
   * @param result auth error.
   */
  private void applyAuthResult(AuthResult result) {
    int errorCode;

    // A nonzero HTTP status takes precedence; otherwise the reason code is copied as is, so every
    // non-canceled outcome overwrites the previous code.
    int resultCode = result.getReasonCode();
    int httpStatusCode = result.getHttpStatusCode();
    int constantsAuthError = result.getVersaErrorCode();
    if (httpStatusCode != 0) {
      // HTTP error
      applyResultCode(httpStatusCode, constantsAuthError);
    } else {
      errorCode = resultCode;
      this.resultCode = errorCode;
    }
  }

  /**
   * Packs the token and three codes into an AuthResult under the AuthorizationCodeData extra and
   * uses error as the activity result code; callers here pass 0 for cancel, 3 after an error
   * dialog, 6 for missing permissions and -1 for success.
   */
  private void finishWithResult(String authToken, int error, int detailError, int reserved) {
    CompanionLog.warning(TAG, "finishResult");
    Intent intent = new Intent();
    com.ralverio.companionutil.AuthResult result = new com.ralverio.companionutil.AuthResult();
    result.setAuthCode(authToken);
    result.setError(error);
    result.setDetailError(detailError);
    result.setReserved(reserved);
    intent.putExtra("AuthorizationCodeData", result);
    setResult(error, intent);
    finish();
  }

  /**
   * Show the error dialog.
   *
   * @param message message to show
   * @param retryable if it is true, authorize as another user will start after closing the dialog,
   * else Companion Auth activity will close the activity.
   */
  private void showErrorDialog(String message, final boolean retryable) {
    // While a dialog is already on screen a second call is dropped, together with its retry
    // choice.
    if (dialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
      builder.setMessage(message);
      builder.setPositiveButton(getResources().getString(getStringResId("com_ralverio_companionutil_msg_ok")),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  // OK and cancel behave the same: clearing the field first lets a later error
                  // show a new dialog, then the flow either retries as another user or finishes
                  // with error 3 and the stored codes.
                  if (CompanionUtilAuthorizeTransparentActivity.this.dialog != null) {
                    CompanionUtilAuthorizeTransparentActivity.this.dialog.dismiss();
                    CompanionUtilAuthorizeTransparentActivity.this.dialog = null;
                  }
                  if (retryable) {
                    authorizeAsAnotherUser();
                  } else {
                    finishWithResult(null, 3, getErrorCode(),
                            getResultCode());
                  }
                }
              }
      );
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (CompanionUtilAuthorizeTransparentActivity.this.dialog != null) {
            CompanionUtilAuthorizeTransparentActivity.this.dialog.dismiss();
            CompanionUtilAuthorizeTransparentActivity.this.dialog = null;
          }
          if (retryable) {
            authorizeAsAnotherUser();
          } else {
            finishWithResult(null, 3, getErrorCode(),
                    getResultCode());
          }
        }
      });
      // While finishing, the builder is never shown and dialog stays null.
      if (!isFinishing()) {
        dialog = builder.show();
      }
    }
  }

  /**
   * Dialog at the time of unknown error occurrence to the user
   */
  private void showUnknownErrorDialog(boolean retryable) {
    String text =
            getResources().getString(getStringResId("com_ralverio_companionutil_msg_error_occurred")) + "\n";
    // The code is printed as eight uppercase hex digits in two's complement, so -1 shows as
    // (C-FFFFFFFF) and 0 as (C-00000000); Locale.ENGLISH keeps the digits ASCII.
    text += "(C-" + String.format(Locale.ENGLISH, "%08x", getResultCode()).toUpperCase(Locale.ENGLISH) + ")";

    showErrorDialog(text, retryable);
  }

  private void startAuthorizeActivity(int requestCode) {
    Intent intent = new Intent(this, CompanionUtilAuthorizeActivity.class);
    // FLAG_ACTIVITY_FORWARD_RESULT makes the started activity answer this activity's caller, which
    // is why relaunchAuthorize can finish right after starting it.
    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    intent.putExtra("request_code", requestCode);
    startActivity(intent);
  }

  private void updateLoadingAnimation() {
    // Without the loading layout this returns before queueing another frame, so the loop stops
    // after its first message.
    if (!loadingShown) {
      return;
    }
    ImageView imageView = (ImageView) findViewById(getIdResId(
      "com_ralverio_companionutil_id_phone_loading_image_view"));
    if (imageView != null) {
      if (loadingBitmap == null) {
        loadingBitmap = BitmapFactory.decodeResource(getResources(),
          getDrawableResId("companionutil_drawable_podracer_loading_blue"));
      }
      int width = loadingBitmap.getWidth();
      int height = loadingBitmap.getHeight();
      float baseWidth = imageView.getWidth();
      float baseHeight = imageView.getHeight();
      Matrix matrix = new Matrix();
      // Rotates about the bitmap center in bitmap pixels, then scales to fill the view; 12 degrees
      // per 40 ms frame makes a full turn every 30 frames, about 1.2 seconds.
      matrix.postRotate(rotationAngle, (float) width / 2, (float) height / 2);
      matrix.postScale(baseWidth / (float)width, baseHeight / (float)height);
      rotationAngle += 12;
      imageView.setScaleType(ImageView.ScaleType.MATRIX);
      imageView.setImageMatrix(matrix);
    }

    // Queues the next frame; onStop removes it, pausing the loop until onStart queues one again.
    handler.sendMessageDelayed(
      handler.obtainMessage(ActivityHandler.MSG_LOADING_ANIMATION), 40);
  }

  /**
   * Supplies the detailError value used when finishing after an error dialog or a permission
   * failure.
   */
  private int getErrorCode() {
    switch (this.authState) {
      case AUTH:
        return -2131227647;
      case UNKNOWN:
        return -2131227647;
      default:
        return -2131227647;
    }
  }

  private int getResultCode() {
    return this.resultCode;
  }

  /**
   * Set only in onCreate when the loading layout is used; gates updateLoadingAnimation.
   */
  private boolean loadingShown = false;

  /**
   * Called from onPause while finishing and again from onDestroy; clearing sessionClient at the
   * end turns the second call into a no-op, and a request still in AUTH is cancelled before the
   * listener is removed and the service unbound.
   */
  private void releaseSession() {
    if (sessionClient != null) {
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }

      if (AuthState.AUTH.equals(authState)) {
        authManager.cancel();
      }

      sessionClient.removeListener(this);
      unbindService(serviceConnection);
      sessionClient = null;
    }
  }

  private void startAuthorization() {
    try {
      // 266 means a new-user sign-in; 265 and 267 authorize the current account.
      switch (requestCode) {
        case 266:
          authorizeAsAnotherUser();
          break;
        default:
          authorizeAsCurrentUser();
          break;
      }
    } catch (ActivityNotFoundException e) {
      CompanionLog.error(TAG, "doAuthorize: No Activity");
      setResultCode(0);
      // Show unknown error.
      showUnknownErrorDialog(false);
    }
  }

  private void relaunchAuthorize() {
    // The request code is passed on so the new activity repeats the same mode; resetting the state
    // keeps releaseSession from cancelling the request during this finish.
    int orgRequestCode = this.requestCode;
    this.authState = AuthState.UNKNOWN;
    // Hide my activity and start CompanionUtilAuthorizeActivity.
    startAuthorizeActivity(orgRequestCode);
    finish();
  }

  /**
   * Force-closes the session, clears the stored state and authorizes with a new account.
   */
  private void authorizeAsAnotherUser() {
    if (sessionClient != null) {
      CompanionLog.debug(TAG, "doAuthorizeAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
      // Command 5 goes to the session service before stored tokens, session state and the account
      // token are cleared.
      sessionClient.queryStrings(5, null);
    }
    // Switching to 266 makes any later relaunch start as a new user as well.
    requestCode = 266;

    TokenStore.getInstance().clear();
    CompanionSessionState.getInstance().reset();
    AuthManager.clearToken(getApplicationContext());

    // The state is set before the request so that a release while it is pending cancels it.
    authState = AuthState.AUTH;
    authManager.authorizeAsNewUser(AuthConfigManager.getInstance().getHostUrl(), authCallback, errorCallback);
  }

  /**
   * Authorizes with the currently signed-in account.
   */
  private void authorizeAsCurrentUser() {
    authState = AuthState.AUTH;
    authManager.authorize(AuthConfigManager.getInstance().getHostUrl(), authCallback, errorCallback);
  }

  private void checkPermissionsAndAuthorize() {
    // With every permission already held authorization starts at once; otherwise a runtime request
    // with code 100 resumes in onRequestPermissionsResult, and without runtime permission support
    // the activity finishes with error 6.
    Set<String> permissions = authManager.getRequiredPermissions(this);
    if (PermissionUtil.checkActivityPermissions(this, permissions)) {
      authManager.attachActivity(this);
      startAuthorization();
    } else {
      if (PermissionUtil.isRuntimePermissionSupported(this)) {
        PermissionUtil.requestPermissions(this, permissions,
                100);
      } else {
        finishWithResult(null, 6,
                getErrorCode(), 0);
        return;
      }
    }
  }

  @Override
  public void onEvent(int eId, Object p) {
    // Events from the session service are only logged.
    CompanionLog.warning(TAG, "onResultReady recv[" + eId + "]");
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // A back key press finishes with the same result as a user cancel instead of going through
    // normal back handling.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        finishWithResult(null, 0, 0, 0);
        return false;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  public void onButtonCancelClick(View view) {
    CompanionLog.debug(TAG, "onButtonCancelClick");
    finishWithResult(null, 0, 0, 0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    CompanionLog.info(TAG, "onCreate");

    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    authManager = AuthManager.INSTANCE;
    Intent intent = getIntent();
    // Missing or unknown codes fall back to 265, so the rest of the class only sees 265, 266 or
    // 267.
    int requestCode = intent.getIntExtra("request_code",
            265);
    switch (requestCode) {
      case 265:
      case 266:
      case 267:
        this.requestCode = requestCode;
        break;
      default:
        this.requestCode = 265;
        break;
    }

    // Only a launch without a data URI binds the service; a launch with data finishes at once with
    // error 0 and a fixed detail code and shows nothing.
    Uri data = getIntent().getData();
    if (data == null) {
      bindService(new Intent(this, CompanionUtilSessionService.class), serviceConnection,
              Context.BIND_AUTO_CREATE);

      // Any type other than 0 sets no content view, so there is no loading image and the animation
      // loop stops.
      final int type = getIntent().getIntExtra("type", 0);

      boolean isTransparentStatusBar = getIntent().getBooleanExtra("hasStatusBarColor", false);
      if (isTransparentStatusBar) {
        applyTransparentStatusBar();
      }

      if (type == 0) {
        // show the loading layout
        loadingShown = true;
        setContentView(getLayoutResId("companionutil_layout_activity_signin_transparent"));
      }
    } else {
      finishWithResult(null, 0, -2131228415, 0);
    }
  }

  @Override
  protected void onDestroy() {
    CompanionLog.info(TAG, "onDestroy");
    super.onDestroy();

    // Removing queued frames keeps the handler from running after destroy; releaseSession does
    // nothing here if onPause already released.
    handler.removeMessages(ActivityHandler.MSG_LOADING_ANIMATION);

    releaseSession();
  }

  @Override
  protected void onPause() {
    CompanionLog.info(TAG, "onPause");
    super.onPause();
    // Releasing here unbinds as soon as the finish begins rather than waiting for onDestroy.
    if (isFinishing()) {
      releaseSession();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the grant results decide the outcome; the separate status check is just logged, and
    // request codes other than 100 are ignored.
    boolean verifiedResult = PermissionUtil.verifyPermissions2(grantResults);
    boolean granted = PermissionUtil.checkPermissionsStatus(this, permissions);
    CompanionLog.warning(TAG, "onRequestPermissionsResult[" + requestCode + "][" + verifiedResult + "][" + granted + "]");
    switch (requestCode) {
      case 100: {
        if (verifiedResult) {
          authManager.attachActivity(this);
          startAuthorization();
        } else {
          finishWithResult(null, 6, getErrorCode(), 0);
        }
        break;
      }
    }
  }

  @Override
  protected void onStart() {
    CompanionLog.info(TAG, "onStart");
    super.onStart();
    // Any queued frame is removed first so a restart never runs two animation loops at once.
    handler.removeMessages(ActivityHandler.MSG_LOADING_ANIMATION);
    handler.sendMessageDelayed(
      handler.obtainMessage(ActivityHandler.MSG_LOADING_ANIMATION), 40);
  }

  @Override
  protected void onStop() {
    CompanionLog.info(TAG, "onStop");
    super.onStop();
    handler.removeMessages(ActivityHandler.MSG_LOADING_ANIMATION);
  }
}
