/*
 * Base for tasks that open an in-app activity and block the calling thread until it reports back.
 * launchActivity registers an ActivityResultReceiver with the shared ResultSender, starts the
 * activity, and waits on a lock that is also handed to the receiver. The receiver is cleared in a
 * finally block on every path. A RESULT_CANCELED outcome becomes OperationCanceledException, or
 * SsoProtocolException when the bundle carries an error code that ErrorCodes does not mark as
 * special; any other result code returns the receiver's bundle.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webbrowser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.callback.ResultSender;
import com.draratro.snei.np.android.sso.client.internal.task.CallbackTask;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResultReceiver;
import com.draratro.snei.np.android.sso.share.model.ErrorCodes;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoRequestException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoTimeoutException;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoRequestParams;
import com.draratro.snei.np.android.sso.share.util.Logger;
import com.draratro.snei.np.android.sso.share.util.ThreadUtils;

public abstract class ActivityDelegate<V> extends CallbackTask<V> {
	/**
	 * One lock per delegate, given to every receiver this delegate creates and held by
	 * launchActivity from building the intent through the wait.
	 */
	private final Object lock = new Object();
	/**
	 * A main-looper handler passed to each receiver, separate from the handler given to the
	 * parent.
	 */
	private final Handler handler2;

    public ActivityDelegate(Context context, final AccountManagerCallback<V> callback, final Handler mainHandler) {
    	super(callback, mainHandler);
    	handler2 = new Handler(context.getMainLooper());
    }

	public Bundle launchActivity(Activity activity, Class<? extends Activity> activityClass,
			Uri uri, SsoRequestParams ssoReqParams) throws OperationCanceledException, SsoProtocolException {
		// Puts no redirect URI extra into the intent.
		return launchActivity(activity, activityClass, uri, null, ssoReqParams);
	}

	/**
	 * Starts the activity with the request URI ("GnH") and, when given, the redirect URI ("jYf"), and
	 * waits for its result.
	 */
	public Bundle launchActivity(Activity activity, Class<? extends Activity> activityClass,
			Uri uri, String redirectUri, SsoRequestParams ssoReqParams) throws OperationCanceledException, SsoProtocolException {
		ActivityResultReceiver receiver = new ActivityResultReceiver(handler2, lock);
		ResultSender sender = ResultSender.getInstance();
		try {
			synchronized (lock) {
				Intent intent = new Intent(activity, activityClass);
				intent.putExtra("EGH", true);

				String targetUri;
				// With client id abc, a request URI without a query gets ?cid=abc appended, and
				// one with a query gets &cid=abc; an empty or null id leaves the URI unchanged.
				if(!TextUtils.isEmpty(ssoReqParams.getClientId())) {
					Uri uriClientId = uri.buildUpon().appendQueryParameter("cid", ssoReqParams.getClientId())
																		.build();
					targetUri = uriClientId.toString();
				} else {
					targetUri = uri.toString();
				}

				intent.putExtra("GnH", targetUri);
				if (redirectUri != null) {
					intent.putExtra("jYf", redirectUri);
				}

				// The receiver is registered before the activity starts so its result is routed
				// here; any RuntimeException from startActivity is reported as a cancel.
				try {
					sender.setReceiver(receiver);
					activity.startActivity(intent);
				} catch (RuntimeException e) {
					Logger.infoFormat(ActivityDelegate.class.getSimpleName(),
							"Caught the exception. %s: %s", e.getClass().getSimpleName(), e.getMessage());
					throw new OperationCanceledException(e);
				}
				ThreadUtils.waitFor(lock);
			}
		} catch (InterruptedException ex) {
			// An interrupted wait is reported as a cancel.
			throw new OperationCanceledException();
		} finally {
			sender.clearReceiver();
		}
		// A cancel without a "pD3" code is a plain cancel; with a code, ErrorCodes decides between
		// a cancel and a protocol error carrying that code.
		if (receiver.getCode() == Activity.RESULT_CANCELED) {
			if (!receiver.getBundle().containsKey("pD3")) {
				throw new OperationCanceledException();
			}
			int errcode = receiver.getBundle().getInt("pD3");
			if (ErrorCodes.isSpecialError(errcode)) {
				throw new OperationCanceledException();
			} else {
				throw new SsoProtocolException(errcode);
			}
		}
		return receiver.getBundle();
	}

	@Override
	protected abstract V doExecute(DelegateStateMachine stateMachine)
			throws OperationCanceledException, SsoRequestException,
					SsoProtocolException, SsoTimeoutException;

}
