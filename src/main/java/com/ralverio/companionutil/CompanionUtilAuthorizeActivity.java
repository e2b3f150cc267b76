package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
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
 * Activity to perform authorization for PlayStation(R)Network.
 * 
 */
public class CompanionUtilAuthorizeActivity extends BaseCompanionActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback, EventListener {

	/**
	 * Log tag.
	 */
	private static final String logTag = CompanionUtilAuthorizeActivity.class.getSimpleName();

	/**
	 * Message id for updating the loading animation.
	 */
	private static final int UPDATE_LOADING = 1;

	/**
	 * Request code for normal authorization.
	 */
	private static final int REQUEST_AUTH = 265;

	/**
	 * Request code for authorization as another user.
	 */
	private static final int REQUEST_AUTH_AS_OTHER_USER = 266;

	/**
	 * Request code that is handled like normal authorization.
	 */
	private static final int REQUEST_ADD_BACKGROUND = 267;

	/**
	 * Request code for the runtime permission request.
	 */
	private static final int REQUEST_APP_PERMISSIONS = 100;

	/**
	 * Handler for own activity.
	 */
	private final ActivityHandler handler = new ActivityHandler(this);

	/**
	 * Current authorization status.
	 */
	private AuthState authState = AuthState.UNKNOWN;

	/**
	 * Result code for internal transfer.
	 */
	private int resultCode = 0;

	/**
	 * The request code passed in the starting intent.
	 */
	private int requestCode = 0;

	/**
	 * Authorization manager.
	 */
	private AuthManager authManager;

	/**
	 * Shared loading bitmap.
	 */
	private Bitmap loadingBitmap;

	/**
	 * Current rotation status.
	 */
	private float rotation = 0f;

	/**
	 * Session management service binder.
	 */
	private ServerRegistry sessionService;

	/**
	 * Service connection for {@link CompanionUtilSessionService}.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			CompanionLog.debug(logTag, "onServiceConnected");

			sessionService = ((CompanionUtilSessionService.SessionServiceBinder) binder).getService();
			if (sessionService == null) {
				CompanionLog.error(logTag, "getService() is failed");
			} else {
				sessionService.addListener(CompanionUtilAuthorizeActivity.this);
				// Runs only after the binder yields a service, so authorizeAsOtherUser can send
				// the force-close query before the account is cleared.
				checkPermissionsAndAuthorize();
			}
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			CompanionLog.debug(logTag, "onServiceDisconnected");
			if (sessionService != null) {
				sessionService.removeListener(CompanionUtilAuthorizeActivity.this);
				sessionService = null;
			}
		}
	};

	/**
	 * The dialog.
	 */
	private AlertDialog dialog;

	/**
	 * The callback for authorize.
	 */
	private final AccountManagerCallback<Bundle> authCallback = future -> {
		try {
			// The callback can arrive after the user cancelled or the activity began finishing;
			// acting then would show a dialog or set a result on a finishing activity.
			if (isFinishing()) {
				return;
			} else {
				AuthResult result = new AuthResult();
				result.parse(future);
				if (result.isCanceled()) {
					finishWithResult(null, 0, 0, 0);
					return;
				}
				// Must run before any error dialog, because showGenericError prints the result
				// code that this sets, e.g. "(C-" plus eight upper-case hex digits ")".
				applyAuthResult(result);
				// An intent in the result means the account manager needs interactive sign-in, so
				// the request is repeated with UI instead of being treated as an error.
				if (result.hasIntent()) {
					CompanionLog.notice(logTag, "need to authorize with UI");
					authorizeWithUi();
					return;
				}

				if (result.isInvalidRequest()) {
					showMessageDialog(getResources().getString(getStringResId("com_ralverio_companionutil_msg_error_psn_closed")), false);
					return;
				}

				if (result.isServiceUnavailable()) {
					showMessageDialog(getResources().getString(getStringResId("com_ralverio_companionutil_msg_error_psn_maintenance")), false);
					return;
				}

				if (result.isRecoverable()) {
					showGenericError(true);
					return;
				}

				// A non-retryable result with a token is the success path; a non-retryable result
				// with an empty or null token, and any retryable result, falls through to the
				// generic error.
				if (!result.isRetryable()) {
					String authToken = result.getAuthToken();
					if (authToken == null || authToken.isEmpty()) {
						setResultCode(-2131228415);
					} else {
						String digest = result.getDigest();
						// A token belonging to a different account than the current one is not
						// returned; the whole flow restarts as another user, clearing stored
						// tokens and the account.
						if (AuthManager.isCurrentAccount(getApplicationContext(), digest)) {
							finishWithResult(authToken, Activity.RESULT_OK, 0, 0);
							return;
						} else {
							authorizeAsOtherUser();
							return;
						}
					}
				}

				CompanionLog.notice(logTag, "authorize failed:" + result.toString());
				// fail-through to show error
			}
		} catch (AuthenticatorException e) {
			CompanionLog.error(logTag, e.getClass() + ":" + e.getMessage());
			setResultCode(-2131227389);
		} catch (IOException e) {
			CompanionLog.error(logTag, e.getClass() + ":" + e.getMessage());
			setResultCode(-2131227388);
		}
		// Reached by every path that did not return above, including both caught exceptions, so
		// each such path must set resultCode first.
		showGenericError(false);
	};

	private final ErrorCallback errorCallback = new ErrorCallback() {
		@Override
		public void onError(Exception exception) {
			int resCode;
			// Each failure kind maps to its own result code so the code shown in the dialog tells
			// them apart.
			if (exception instanceof PackageManager.NameNotFoundException) {
				resCode = -2131227391;
			} else if (exception instanceof SecurityException) {
				resCode = -2131227390;
			} else {
				resCode = -2131227387;
			}
			setResultCode(resCode);
			showGenericError(false);
		}
	};

	/**
	 * The state of authorization.
	 */
	enum AuthState {
		/**
		 * not authorization state.
		 */
		UNKNOWN,

		/**
		 * under authorization state.
		 */
		AUTH
	}

	/**
	 * Sets the result code of the authentication.
	 * 
	 * @param code The result code
	 */
	@SuppressWarnings("SameParameterValue")
	private void setResultCode(int code) {
		resultCode = code;
	}

	/**
	 * Sets result code by converting the http status and the connection status.
	 *
	 * @param httpStatus A code of http status
	 * @param versaStatus A connection status
	 */
	private void setConvertedResultCode(int httpStatus, int versaStatus) {
		int code = ErrorCodes.toErrorCode(versaStatus, httpStatus);
		resultCode = code;
	}

	/**
	 * Applies authentication result.
	 *
	 * @param result The {@link AuthResult}
	 */
	private void applyAuthResult(AuthResult result) {
		int reason = result.getReasonCode();
		int httpCode = result.getHttpCode();
		int versaCode = result.getVersaCode();

		// A non-zero HTTP status takes precedence: the code is derived from HTTP and connection
		// status, and the reason code is used only when no HTTP status was received.
		if (httpCode != 0) {
			setConvertedResultCode(httpCode, versaCode);
		} else {
			resultCode = reason;
		}
	}

	/**
	 * Finishes with result data.
	 *
	 * @param code The authorization code
	 * @param errno The activity result code
	 * @param status The detail error code
	 * @param signonkey The internal result code
	 */
	private void finishWithResult(String code, int errno, int status, int signonkey) {
		CompanionLog.warning(logTag, "finishResult");

		Intent intent = new Intent();
		AuthorizationCodeData result = new AuthorizationCodeData();
		result.setAuthCode(code);
		result.setError(errno);
		result.setDetailError(status);
		result.setReserved(signonkey);
		intent.putExtra("AuthorizationCodeData", result);
		setResult(errno, intent);
		finish();
	}

	/**
	 * Shows the message dialog.
	 *
	 * @param requireReauth authorizes as another user when the dialog is closed if
	 *		true
	 */
	private void showMessageDialog(String msg, final boolean requireReauth) {
		// Only one dialog is shown at a time; a second request while one is open is dropped, and
		// its message and requireReauth flag are lost.
		if (dialog == null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this,
					AppResources.StyleIds.CompanionUtil_Theme_DialogAlert);
			alertBuilder.setMessage(msg);

			// OK
			alertBuilder.setPositiveButton(getResources()
					.getString(getStringResId("com_ralverio_companionutil_msg_ok")),
					(dialog, which) -> {
						// OK and cancel share the same handling: clear the dialog reference first
						// so a later showMessageDialog can open a new one, then either reauthorize
						// or finish with error 3.
						if (CompanionUtilAuthorizeActivity.this.dialog != null) {
							CompanionUtilAuthorizeActivity.this.dialog.dismiss();
							CompanionUtilAuthorizeActivity.this.dialog = null;
						}

						if (requireReauth) {
							authorizeAsOtherUser();
						} else {
							finishWithResult(null, 3, getDefaultResultCode(), getResultCode());
						}
					});

			// Cancel
			alertBuilder.setOnCancelListener( dialog -> {
					if (CompanionUtilAuthorizeActivity.this.dialog != null) {
						CompanionUtilAuthorizeActivity.this.dialog.dismiss();
						CompanionUtilAuthorizeActivity.this.dialog = null;
					}

					if (requireReauth) {
						authorizeAsOtherUser();
					} else {
						finishWithResult(null, 3, getDefaultResultCode(), getResultCode());
					}
				});

			// Show
			if (!isFinishing()) {
				dialog = alertBuilder.show();
			}
		}
	}

	/**
	 * Notifies the generic error.
	 */
	private void showGenericError(boolean requireReauth) {
		String msg = getResources().getString(getStringResId("com_ralverio_companionutil_msg_error_occurred")) + "\n";
		// The result code is printed as unsigned 32-bit hex, so negative codes show all eight
		// digits.
		msg += "(C-" + String.format(Locale.ENGLISH, "%08x", getResultCode()).toUpperCase(Locale.ENGLISH) + ")";
		showMessageDialog(msg, requireReauth);
	}

	/**
	 * Handler controller for message.
	 */
	private static class ActivityHandler extends Handler {
		/**
		 * Weak reference of the {@link CompanionUtilAuthorizeActivity}.
		 */
		private final WeakReference<CompanionUtilAuthorizeActivity> activityRef;

		/**
		 * Constructor.
		 *
		 * @param act The {@link CompanionUtilAuthorizeActivity}
		 */
		private ActivityHandler(CompanionUtilAuthorizeActivity act) {
			activityRef = new WeakReference<>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilAuthorizeActivity activity = activityRef.get();
			// The weak reference lets the activity be collected while a delayed message is
			// pending; messages for a gone or finishing activity are dropped, which also ends the
			// loop.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (msg.what) {
				case UPDATE_LOADING:
					activity.updateLoadingAnimation();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Updates loading animation.
	 */
	private void updateLoadingAnimation() {
		ImageView imageView = (ImageView) findViewById(getIdResId("com_ralverio_companionutil_id_phone_loading_image_view"));
		if (imageView != null) {
			// Init
			if (loadingBitmap == null) {
				loadingBitmap = BitmapFactory.decodeResource(getResources(), getDrawableResId("companionutil_drawable_podracer_loading_blue"));
			}

			// rotation
			int width = loadingBitmap.getWidth();
			int height = loadingBitmap.getHeight();
			float destWidth = imageView.getWidth();
			float destHeight = imageView.getHeight();
			Matrix matrix = new Matrix();
			// Rotates about the bitmap centre, then scales the bitmap to the view size; at 12
			// degrees every 40 ms one turn takes 30 frames, 1.2 seconds.
			matrix.postRotate(rotation, width / 2.0f, height / 2.0f);
			matrix.postScale(destWidth / width, destHeight / height);
			rotation += 12.0f;

			// set
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);
		}
		
		// Loop
		handler.sendMessageDelayed(handler.obtainMessage(UPDATE_LOADING), 40);
	}

	/**
	 * Gets the detail error code for the current authorization state.
	 *
	 * @return the detail error code
	 */
	private int getDefaultResultCode() {
		// Every state currently maps to the same detail code.
		switch (authState) {
			default:
			case UNKNOWN:
				return -2131227647;
		}
	}

	/**
	 * Gets the result code.
	 *
	 * @return the result code
	 */
	private int getResultCode() {
		return resultCode;
	}

	/**
	 * This releases all of the session handle.
	 */
	private void releaseSession() {
		// Guarded by sessionService so the work runs once: onPause while finishing and onDestroy
		// both call this.
		if (sessionService != null) {
			// Dismiss dialog
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			// Terminates session
			if (authState == AuthState.AUTH) {
				// Only an authorization still in progress is cancelled; authState is never reset
				// to UNKNOWN after a callback arrives.
				authManager.cancel();
			}

			// Ends service
			sessionService.removeListener(this);
			unbindService(serviceConnection);
			sessionService = null;
		}
	}

	/**
	 * Request authentication.
	 */
	private void startAuthorize() {
		try {
			switch (requestCode) {
				default:
				case REQUEST_AUTH:
                case REQUEST_ADD_BACKGROUND:
                    authorizeWithUi();
                    break;

				case REQUEST_AUTH_AS_OTHER_USER:
                    authorizeAsOtherUser();
                    break;
			}
		} catch (ActivityNotFoundException e) {
			CompanionLog.error(logTag, "doAuthorize: No Activity");
			setResultCode(0);
			showGenericError(false);
		}
	}

	/**
	 * Requests authorize with UI.
	 */
	private void authorizeWithUi() {
        authState = AuthState.AUTH;
        authManager.authorize(AuthConfigManager.getInstance().getHostUrl(), authCallback, errorCallback);
    }

    /**
     * Requests authorize as another user.
     */
    private void authorizeAsOtherUser() {
        // Force close SDK's session and connection
        if (sessionService != null) {
            CompanionLog.debug(logTag, "doAuthorizeAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            // Sent before tokens and the account are cleared, while the service is still
            // reachable.
            sessionService.queryStrings(5, null);
        }

        // Next time to display the UI
        requestCode = REQUEST_AUTH_AS_OTHER_USER;

        // Reset status system
        TokenStore.getInstance().clear();
        CompanionSessionState.getInstance().reset();

        // clear account
        AuthManager.clearToken(getApplicationContext());

        // Authorize
        authState = AuthState.AUTH;
        authManager.authorizeAsNewUser(AuthConfigManager.getInstance().getHostUrl(), authCallback, errorCallback);
    }

	/**
	 * Checks required permissions, and authorize.
	 */
	private void checkPermissionsAndAuthorize() {
		Set<String> set = authManager.getRequiredPermissions(this);
		if (PermissionUtil.checkActivityPermissions(this, set)) {
			authManager.attachActivity(this);
			startAuthorize();
		} else if (PermissionUtil.isRuntimePermissionSupported(this)) {
			PermissionUtil.requestPermissions(this, set, REQUEST_APP_PERMISSIONS);
		} else {
		    // Returns error 6 when permissions are missing and cannot be requested at runtime.
		    finishWithResult(null, 6, getDefaultResultCode(), 0);
		}
	}

	@Override
	public void onEvent(int event, Object param) {
		CompanionLog.warning(logTag, "onResultReady recv[" + event + "]");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;

		// Back is handled on ACTION_DOWN: it finishes with a cancel result (0) and is not passed
		// to the superclass.
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    finishWithResult(null, 0, 0, 0);
					ret = false;
				} else {
					ret = super.dispatchKeyEvent(event);
				}
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
		}

		return ret;
	}

	/**
	 * Used when the cancel button is pushed.
	 * 
	 * @param view The {@link android.view.View}
	 */
	public void onButtonCancelClick(View view) {
        CompanionLog.debug(logTag, "onButtonCancelClick");
        finishWithResult(null, 0, 0, 0);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CompanionLog.info(logTag, "onCreate");
		super.onCreate(savedInstanceState);

		// Removes title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Gets parameters
		final Intent intent = getIntent();

		// Inits instance
		authManager = AuthManager.INSTANCE;

        {
            requestCode = intent.getIntExtra("request_code", REQUEST_AUTH);
            // Unknown request codes fall back to REQUEST_AUTH, so startAuthorize only ever sees
            // the three codes handled there.
            switch (requestCode) {
                case REQUEST_AUTH:
                case REQUEST_ADD_BACKGROUND:
                case REQUEST_AUTH_AS_OTHER_USER:
                    break;

                default:
                    requestCode = REQUEST_AUTH;
                    break;
            }
        }

        if (getIntent().getData() != null) {
            finishWithResult(null, 0, -2131228415, 0);
            // A data URI on the starting intent is never processed: the activity returns
            // RESULT_CANCELED (0) with detail -2131228415 before the service is bound, so
            // onDestroy's releaseSession finds sessionService null and does not unbind.
            return;
        }

        // Initiates server service
        Intent serverStartServiceIntent = new Intent(this, CompanionUtilSessionService.class);
        // Authorization does not start here; it starts in onServiceConnected once the service
        // listener is registered, so a failed bind leaves the screen waiting until the user
        // cancels.
        bindService(serverStartServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        // Initiates view
        applyStatusBarDefault();
        setContentView(getLayoutResId("companionutil_layout_activity_signin"));

        // Initiates toolbar
        Toolbar toolbar = (Toolbar) findViewById(getIdResId("com_ralverio_companionutil_toolbar"));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonCancelClick(null);
                }
            });
        }
	}

	@Override
	protected void onDestroy() {
		CompanionLog.info(logTag, "onDestroy");
		super.onDestroy();

		// Releases of session
		handler.removeMessages(UPDATE_LOADING);
		releaseSession();
	}

	@Override
	protected void onPause() {
		CompanionLog.info(logTag, "onPause");
		super.onPause();

		// Releases of session
		if (isFinishing()) {
			releaseSession();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean result = PermissionUtil.verifyPermissions2(grantResults);
		boolean status = PermissionUtil.checkPermissionsStatus(this, permissions);
		CompanionLog.warning(logTag, "onRequestPermissionsResult[" + requestCode + "][" + result + "][" + status + "]");

		switch (requestCode) {
			case REQUEST_APP_PERMISSIONS:
				// Only grantResults decides the outcome; status is logged and not used.
				if (result) {
					authManager.attachActivity(this);
					startAuthorize();
				} else {
				    finishWithResult(null, 6, getDefaultResultCode(), 0);
                }
				break;
			default:
				break;
		}
	}

	@Override
	protected void onStart() {
		CompanionLog.info(logTag, "onStart");
		super.onStart();

		// Starts loading animation
		handler.removeMessages(UPDATE_LOADING);
		handler.sendMessageDelayed(handler.obtainMessage(UPDATE_LOADING), 40);
	}

	@Override
	protected void onStop() {
		CompanionLog.info(logTag, "onStop");
		super.onStop();

		// Stops loading animation
		handler.removeMessages(UPDATE_LOADING);
	}
}
