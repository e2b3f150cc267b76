/*
 * Drives one tracked authentication flow at a time as a small state machine held in flowState: 0
 * is idle, 1 is entered once an entry method such as authorize builds and sends a State, 2 follows
 * start, 3 follows handleResult, and endFlow returns to 0. Each step checks the current value
 * first, and when called out of order it only logs and returns. Events go to the listener from
 * getCallback. In dry run they are only logged, but the flow state still advances.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.util.Logger;

public abstract class AuthFlow {

	private static final String TAG = "AA(core)";
	private static class ResultReader {
		public static boolean hasIntent(Bundle resultData) {
			if (resultData == null) {
				return false;
			}
			return resultData.containsKey("intent");
		}

		public static int getErrorCode(Bundle resultData) {
			if (resultData == null) {
				// Missing data and a missing code both give the same generic failure code that
				// buildErrorResult uses for errors that are not cancellations.
				return -1895825153;
			}
			if (!resultData.containsKey("9qz")) {
				return -1895825153;
			}
			return resultData.getInt("9qz");
		}

		public static AppConstants.ResultCode getResult(Bundle resultData) {
			if (resultData == null) {
				return AppConstants.ResultCode.FAILURE;
			}
			// A true booleanResult wins over any error code. A bundle with neither key falls
			// through to FAILURE, because both getters default to false and 0.
			if (resultData.getBoolean("booleanResult")) {
				return AppConstants.ResultCode.SUCCESS;
			}
			// error code of a canceled operation
			if (resultData.getInt("9qz") == -2146500607) {
				return AppConstants.ResultCode.CANCEL;
			}
			return AppConstants.ResultCode.FAILURE;
		}
	}

	private final Context context;
	private final boolean dryRun;
	private final String caller;

	/**
	 * The state of the flow in progress, null when idle; isActive treats a null here as not
	 * entered even if flowState is positive.
	 */
	private State currentState;
	private int flowState;

	public AuthFlow(Context context, boolean dryRun, String caller) {
		this.context = context;
		this.dryRun = dryRun;
		this.caller = caller;

		this.currentState = null;
		this.flowState = 0;

		Logger.infoFormat(TAG, "caller=%s, dryRun=%b, flowState=%d", caller, this.dryRun, this.flowState);
	}

	private void setFlowState(int ns) {
		if (this.flowState == ns) {
			return;
		}
		Logger.infoFormat(TAG, "Flow state changed. (%d -> %d)", this.flowState, ns);
		this.flowState = ns;
	}

	protected abstract EventListener getCallback();

	/**
	 * The flow state is updated even in dry run, so the order checks behave the same either way.
	 */
	private void dispatchAction(Action action, int newFlowState) {
		Logger.infoFormat(TAG, "%s", action);
		if (!isDryRun()) {
			action.send(getCallback());
		}
		setFlowState(newFlowState);
	}

	private void beginState(State state) {
		Logger.infoFormat(TAG, "%s", state);
		if (!isDryRun()) {
			state.send(getCallback());
		}
		this.currentState = state;
		setFlowState(1);
	}

	private boolean checkNotEntered() {
		if (isActive()) {
			Logger.infoFormat(TAG, "Flow is already entered. mFlowState=%d", this.flowState);
			return false;
		}
		return true;
	}

	private boolean checkCanStart() {
		if (!isActive()) {
			Logger.infoFormat(TAG, "Flow is not entered. mFlowState=%d", this.flowState);
			return false;
		}
		if (this.flowState >= 2) {
			Logger.infoFormat(TAG, "Flow is already started. mFlowState=%d", this.flowState);
			return false;
		}
		return true;
	}

	private boolean checkCanFinish() {
		if (!isActive()) {
			Logger.infoFormat(TAG, "Flow is not entered. mFlowState=%d", this.flowState);
			return false;
		}
		// A result is accepted from state 1 as well as 2, so handleResult can finish a flow that
		// was never started.
		if (this.flowState >= 3) {
			Logger.infoFormat(TAG, "Flow is already finished. mFlowState=%d", this.flowState);
			return false;
		}
		return true;
	}

	public Bundle buildErrorResult(Throwable t) {
		Bundle resultData = new Bundle();
		resultData.putBoolean("booleanResult", false);
		// Example: an OperationCanceledException gives the cancel code, which getResult reads back
		// as CANCEL; any other Throwable gives the generic failure code and so FAILURE.
		int errorCode = t instanceof OperationCanceledException ? -2146500607 : -1895825153;
		resultData.putInt("9qz", errorCode);
		return resultData;
	}

	public void handleResult(Bundle resultData) {
		if (!checkCanFinish()) {
			return;
		}

		AppConstants.ResultCode res = ResultReader.getResult(resultData);
		if (AppConstants.ResultCode.FAILURE.equals(res)) {
			// When the result carries an intent, no error action is sent, only the finish action.
			if (ResultReader.hasIntent(resultData)) {
				Logger.infoFormat(TAG, "Since resultData contains an Intent, it does not send the error action.", new Object[0]);
			} else {
				int errorCode = ResultReader.getErrorCode(resultData);
				// Zero counts as no error. Passing the current flow state leaves it unchanged, so
				// the finish action below still runs.
				if (errorCode != 0) {
					dispatchAction(new ErrorAction(this.context, this.currentState, errorCode), this.flowState);
				}
			}
		}

		dispatchAction(new FinishAction(this.context, this.currentState, res), 3);
	}

	public void endFlow(Bundle resultData) {
		if (!isActive()) {
			Logger.infoFormat(TAG, "Flow is not entered. mFlowState=%d", this.flowState);
			return;
		}

		// The result is reported only from state 2. If the flow already finished (3) or never
		// started (1), the result is not reported again and the flow just resets.
		if (isStarted()) {
			handleResult(resultData);
		}

		Logger.infoFormat(TAG, "%s", this.currentState);
		this.currentState = null;
		setFlowState(0);
	}

	public boolean isDryRun() {
		return this.dryRun;
	}

	public boolean isActive() {
		if (this.flowState <= 0) {
			return false;
		}
		return this.currentState != null;
	}

	public boolean isStarted() {
		return this.flowState == 2;
	}

	public void authorize() {
		if (!checkNotEntered()) {
			return;
		}
		// The entry methods differ only in the two name levels given to State; the third level is
		// null, and caller is stored as the caller_app field.
		State state = new State(this.context, "signin", "authorize", null, this.caller);
		beginState(state);
	}

	public void signOut() {
		if (!checkNotEntered()) {
			return;
		}
		State state = new State(this.context, "signout", "signout", null, this.caller);
		beginState(state);
	}

	public void authorizeByCode() {
		if (!checkNotEntered()) {
			return;
		}
		State state = new State(this.context, "signin", "ac_by_sc", null, this.caller);
		beginState(state);
	}

	public void refreshByRefreshToken() {
		if (!checkNotEntered()) {
			return;
		}
		State state = new State(this.context, "signin", "at_by_rt", null, this.caller);
		beginState(state);
	}

	public void accessTokenByServiceToken() {
		if (!checkNotEntered()) {
			return;
		}
		State state = new State(this.context, "signin", "at_by_st", null, this.caller);
		beginState(state);
	}

	public void accessTokenByAuthCode() {
		if (!checkNotEntered()) {
			return;
		}
		State state = new State(this.context, "signin", "at_by_ac", null, this.caller);
		beginState(state);
	}

	public void accessTokenByServerCode() {
		if (!checkNotEntered()) {
			return;
		}
		State state = new State(this.context, "signin", "at_by_sc", null, this.caller);
		beginState(state);
	}

	public void start() {
		if (!checkCanStart()) {
			return;
		}
		dispatchAction(new StartAction(this.context, this.currentState), 2);
	}
}
