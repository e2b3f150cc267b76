package com.draratro.snei.np.android.sso.client.internal.task;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultMapper;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoRequestException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoTimeoutException;

import java.io.IOException;

/**
 * Represents a task executed on a {@link DelegateStateMachine}.
 * <p>
 * {@link #execute(DelegateStateMachine)} marks the task as started and calls
 * {@link #doExecute(DelegateStateMachine)}. The result or error is passed to
 * {@link #handleResult(DelegateStateMachine, Object)} or
 * {@link #handleError(DelegateStateMachine, Exception)} after the sink is
 * finished.
 * <p>
 * An object of type {@link TaskFuture} is used to hold the result value or
 * error to return.
 */
public abstract class ApiTask<V> {

	/**
	 * Set by setSink before onError or onResult; both dereference it without a null check.
	 */
	private TaskFuture<V> sink = null;
	private boolean started = false;

	/**
	 * Handles fail result.
	 */
	public V onError(DelegateStateMachine state, Exception e) throws Exception {
		// The sink is finished before handling, so anything waiting on it is released even if
		// handleError throws.
		sink.finish();
		return handleError(state, e);
	}

	public V onResult(DelegateStateMachine state, V result) {
		sink.finish();
		return handleResult(state, result);
	}

	/**
	 * Throws the exception which matches the given error code.
	 * 
	 * @param code
	 * @param msg
	 * @throws AuthenticatorException
	 * @throws OperationCanceledException
	 * @throws IOException
	 */
	protected void throwForCode(int code, String msg)
			throws AuthenticatorException, OperationCanceledException,
			IOException {
		// Codes other than 3, 5, 6 and 7 also become AuthenticatorException.
		if (code == 3) {
			throw new IOException(msg);

		} else if (code == 6) {
			throw new UnsupportedOperationException(msg);

		} else if (code == 5) {
			throw new AuthenticatorException(msg);

		} else if (code == 7) {
			throw new IllegalArgumentException(msg);

		} else {
			throw new AuthenticatorException(msg);
		}
	}

	/**
	 * ResultのErrorをチェックします。
	 * 
	 * @param result
	 * @throws AuthenticatorException
	 * @throws OperationCanceledException
	 * @throws ApiException
	 * @throws IOException
	 */
	protected void checkResult(Bundle result) throws AuthenticatorException,
			OperationCanceledException, ApiException, IOException {
		if (result == null) {
			throw new OperationCanceledException("No bundle");
		}

		// A missing flag reads as false, so a bundle without it is treated as a failure.
		boolean isSuccess = result
				.getBoolean("booleanResult");
		if (isSuccess == false) {
			int code = result.getInt(AccountManager.KEY_ERROR_CODE, -1);
			// Only a positive error code maps to a typed exception; a missing or non-positive code
			// wraps the whole bundle in ApiException.
			if (code > 0) {
				String errMsg = result
						.getString(AccountManager.KEY_ERROR_MESSAGE);
				throwForCode(code, errMsg);

			} else {
				throw new ApiException(result);
			}
		}
	}

	/**
	 * 失敗した場合の結果Bundleを変換します。
	 * <p>
	 * Activity を用いない操作で、結果にIntentが含まれ、エラーコードが含まれていない場合は、
	 * エラーコードを設定します。
	 * 
	 * @return　エラーを通知するBundle
	 */
	protected Bundle buildErrorBundle(ApiException e, Activity activity) {
		Bundle result = SsoResultMapper.map(e.getExtras());

		// Activityを用いず、かつIntentが含まれる結果の場合
		if (activity == null && result.containsKey(AccountManager.KEY_INTENT)
				&& !result.containsKey("9qz")) {
			result.putInt("9qz",
					-2131755004);
		}

		return result;
	}

	protected abstract V handleError(DelegateStateMachine state, Exception e)
			throws Exception;

	/**
	 * Handles success value.
	 */
	protected abstract V handleResult(DelegateStateMachine state, V result);

	protected void setSink(TaskFuture<V> sink) {
		this.sink = sink;
	}

	protected void prepare(DelegateStateMachine state)
			throws SsoProtocolException {
		doPrepare(state);
	}

	protected TaskFuture<V> getSink() {
		return sink;
	}

	/**
	 * Marks this task as started and executes it.
	 * 
	 * @param state
	 * @return
	 */
	public final V execute(DelegateStateMachine state)
			throws AuthenticatorException, OperationCanceledException,
			SsoRequestException, SsoProtocolException, SsoTimeoutException,
			IOException {
		// Marked before doExecute, so isStarted is true even if execution throws.
		started = true;
		return doExecute(state);
	}

	protected abstract void doPrepare(DelegateStateMachine state)
			throws SsoProtocolException;

	public boolean isStarted() {
		return started;
	}

	protected abstract V doExecute(DelegateStateMachine state)
			throws AuthenticatorException, OperationCanceledException,
			SsoRequestException, SsoProtocolException, SsoTimeoutException,
			IOException;
}
