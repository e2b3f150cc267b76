/*
 * Adds an optional AccountManagerCallback to an ApiTask: after the base class finishes the sink
 * and runs the result or error handler, the callback is posted to the handler with the task's sink
 * as its future.
 */
package com.draratro.snei.np.android.sso.client.internal.task;

import android.accounts.AccountManagerCallback;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;

/**
 * Executes a SSO Task with optional callback.
 */
public abstract class CallbackTask<V> extends ApiTask<V> {

	private final AccountManagerCallback<V> callback;
	private final Handler handler;

	public CallbackTask(AccountManagerCallback<V> callback,
			Handler handler) {
		super();
		this.callback = callback;
		this.handler = handler;
	}

	@Override
	public V onError(DelegateStateMachine state, Exception e) throws Exception {
		// The finally block posts the callback even when handleError throws.
		try {
			return super.onError(state, e);
		} finally {
			notifyCallback();
		}
	}

	@Override
	public V onResult(DelegateStateMachine state, V result) {
		try {
			return super.onResult(state, result);
		} finally {
			notifyCallback();
		}
	}

	public void notifyCallback() {
		if (callback != null) {
			// A non-null callback needs a non-null handler; the callback runs on that handler's
			// thread after these methods return.
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.run(CallbackTask.this.getSink());
				}
			});
		}
	}

}
