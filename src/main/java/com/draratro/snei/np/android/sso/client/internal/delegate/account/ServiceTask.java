/*
 * Links a callback task's completion to an AccountSession and to an SsoServiceRequester built from
 * the given context and intent. onResult and onError delegate to the parent and then close the
 * requester's service session in a finally block, so the binding is released on success and on
 * failure. onError also ends the session's flow, either with the parent's recovered value or with
 * an error bundle built from the exception it rethrows. throwForCode maps AccountManager's cancel
 * code before falling back to the parent's mapping.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.session.account.AccountSession;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.task.CallbackTask;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.io.IOException;

public abstract class ServiceTask<V> extends CallbackTask<V> {
	private static final String TAG = "b";

	/**
	 * Shared flow state; both notify methods check isActive first, so endFlow is only called while
	 * the session reports an active flow.
	 */
	private final AccountSession state;
    private final SsoServiceRequester helper;

    public ServiceTask(Context context, Intent intent, AccountManagerCallback<V> callback, Handler mainHandler, AccountSession state) {
    	super(callback, mainHandler);
    	this.state = state;
    	helper = new SsoServiceRequester(context, intent);
    }

	private void notifyError(Exception error) {
		if (!getState().isActive()) {
			return;
		}
		Bundle errorBundle = getState().buildErrorResult(error);
		getState().endFlow(errorBundle);
	}

	private void notifyResult(V result) {
		if (!getState().isActive()) {
			return;
		}

		final Bundle bundle;
		// A non-Bundle result, including null, ends the flow with a null bundle.
		if (result instanceof Bundle) {
			bundle = (Bundle) result;
		} else {
			bundle = null;
		}
		getState().endFlow(bundle);
	}

	@Override
	public V onError(DelegateStateMachine stateMachine, Exception error) throws Exception {
		Logger.verbose(TAG, "postExecute", error);

		try {
			// The parent may turn the error into a value or throw; the exception it throws, not
			// the original error, is the one reported through notifyError and rethrown.
			V result = super.onError(stateMachine, error);
			notifyResult(result);
			return result;
		} catch (Exception e) {
			notifyError(e);
			throw e;
		} finally {
			helper.getSession().close();
		}
	}

	@Override
	public V onResult(DelegateStateMachine stateMachine, V result) {
		Logger.verbose(TAG, "postExecute");

		try {
			// This path never ends the flow; it only logs when the session is still active.
			if (getState().isActive()) {
				Logger.verbose(TAG, "The AA flow is not completed.");
			}
			return super.onResult(stateMachine, result);
		} finally {
			helper.getSession().close();
		}
	}

    @Override
	protected void throwForCode(int code, String message) throws AuthenticatorException, OperationCanceledException, IOException {
    	// Only ERROR_CODE_CANCELED is handled here; every other code goes to the parent's mapping.
    	if (code == AccountManager.ERROR_CODE_CANCELED) {
    		throw new OperationCanceledException();
    	}
    	super.throwForCode(code, message);
    }

    public AccountSession getState() {
    	return state;
    }

    public SsoServiceRequester getHelper() {
    	return helper;
    }

}
