/*
 * Base class for single sign-on delegates; it wires together the selected descriptor, a session
 * store tagged with the client type, a state machine that starts SignedOut, a task runner bound to
 * that state machine, and a guard. Work is queued through createTask, so every task sees and
 * changes the same state machine. The guard's listener ties invalidation to cleanup: it clears the
 * stored session, marks the state Invalidated and then disposes the delegate. Once the state is
 * Disposed or Invalidated, ensureActive throws, and isSignedInAs reports false.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.internal.config.ConfigRegistry;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.storage.SessionStorage;
import com.draratro.snei.np.android.sso.client.internal.task.ApiTask;
import com.draratro.snei.np.android.sso.client.internal.task.TaskFuture;
import com.draratro.snei.np.android.sso.client.internal.task.TaskRunner;
import com.draratro.snei.np.android.sso.client.internal.util.UserSession;
import com.draratro.snei.np.android.sso.share.auth.AuthProviderLocator;

import java.util.List;
import java.util.Map;

public abstract class BaseSsoDelegate implements SsoDelegate {

	/**
	 * The descriptor at the given index of the list; the guard receives the same list and index.
	 */
	private final DelegateDescriptor descriptor;
	private final Context appContext;
	private final TaskRunner taskRunner;
	private final DelegateGuard guard;

	/**
	 * メインスレッドのHandlerオブジェクト
	 */
	private final Handler handler;

	/**
	 * Reset to null by the account-change task whenever the signed-in user changes.
	 */
	private String accountId = null;

	private final SessionStorage sessionStore;
	private final DelegateStateMachine state;
	/**
	 * Name of the current auth provider, used as the fallback ID in resolveAccountId.
	 */
	private final String appKey;

	public BaseSsoDelegate(
			Context context,
			List<DelegateDescriptor> descriptorList,
			int index,
			DelegateCallback delegateCallback) {

		// Only checked when assertions are enabled; otherwise a null context fails on the next
		// line.
		assert context != null;

		// keep appContext in the Delegate scope
		appContext = context.getApplicationContext();

		this.descriptor = descriptorList.get(index);
		// Main-looper handler used by resolveHandler when a caller passes no handler.
		handler = new Handler(appContext.getMainLooper());
		sessionStore = new SessionStorage(context, descriptor.getClientType());

		String appProviderId = AuthProviderLocator.getProvider(getAppContext()).getName();
		appKey = appProviderId;

		// The callback given to the constructor goes to the state machine, which starts SignedOut.
		this.state = new DelegateStateMachine(DelegateStateId.SignedOut, delegateCallback);

		// Shares the state machine, so submitted tasks read and set the same state as this
		// delegate.
		taskRunner = new TaskRunner(state);

		DelegateGuard.Listener listener = new DelegateGuard.Listener() {

			@Override
			public boolean isAlive() {
				return isUnusable() == false;
			}

			@Override
			public void onInvalidated() {
				// The order matters: the session is wiped and the state set to Invalidated before
				// dispose, which then moves the state to Disposed, stops the guard and cancels
				// tasks.
				getSessionStore().clearSession();
				getStateMachine().setState(DelegateStateId.Invalidated,
							null);

				dispose();
			}
		};

		guard = new DelegateGuard(context, descriptorList, index,
					listener);
		// Started here and stopped only in dispose.
		guard.start();
	}

	/**
	 * Disposed and Invalidated are the only states treated as terminal.
	 */
	private boolean isUnusable() {
		switch (state.getState()) {
		case Disposed:
		case Invalidated:
			return true;
		default:
			return false;
		}
	}

	protected static Map<String, String> getConfig() {
		return ConfigRegistry.getConfig().getParameters();
	}

	protected Handler resolveHandler(Handler handler) {
		return handler != null ? handler : this.handler;
	}

	protected <V> TaskFuture<V> createTask(ApiTask<V> task) {
		return taskRunner.submit(task);
	}

	/**
	 * App ID を返します。
	 * 
	 * @param bundle
	 *            App ID を含む Bundle
	 * @return App ID
	 */
	public String resolveAccountId(Bundle bundle) {
		if (bundle != null) {
			// A value under this key in the bundle overrides appKey; a missing key also yields
			// appKey.
			return bundle.getString("c0J", appKey);
		}
		return appKey;// アプリ固有のID
	}

	protected void setRunning(boolean flag) {
		// dispose calls this with true, passing the flag on to cancelAll.
		taskRunner.cancelAll(flag);
	}

	@Override
	public boolean isSignedInAs(final String userId) {
		// 終了済みなら何もしない
		try {
			// A disposed or invalidated delegate reports false instead of throwing.
			ensureActive();
		} catch (SsoException e) {
			return false;
		}

		if (TextUtils.isEmpty(userId)) {
			return false;
		}

		UserSession session = UserSession.getInstance();

		String oldUserId = session.getUserId();

		// If the shared session rejects the ID, nothing is queued and false is returned.
		boolean success = session.updateUserId(userId);
		if (!success) {
			return false;
		}

		final String newUserId = session.getUserId();

		// Only a real change of user queues cleanup; the same ID returns true at once.
		if (!oldUserId.equals(newUserId)) {
			createTask(
					new ApiTask<Void>() {

						protected Void doExecute(DelegateStateMachine state) {
							return applyAccountChange(state);
						}

						// Success and failure both return the state to SignedOut; on failure the
						// error is then rethrown.
						protected Void completeSignOut(DelegateStateMachine state,
								Void result) {
							state.setState(DelegateStateId.SignedOut, null);

							return result;
						}

						protected Void failSignOut(DelegateStateMachine state, Exception e)
								throws Exception {
							state.setState(DelegateStateId.SignedOut, null);

							throw e;
						}

						@Override
						protected void doPrepare(DelegateStateMachine state) {
							// Refuses to run if the delegate became unusable between queuing and
							// execution.
							switch (state.getState()) {
							case Disposed:
							case Invalidated:
								throw new IllegalStateException(state.getState()
										.name());
							default:
								// Ready to execute.
							}
						}

						@Override
						protected Void handleResult(DelegateStateMachine state,
								Void result) {
							return completeSignOut(state, result);
						}

						@Override
						protected Void handleError(DelegateStateMachine state,
								Exception e) throws Exception {
							return failSignOut(state, e);
						}

						private Void applyAccountChange(
								DelegateStateMachine state) {
							SessionStorage sessionStore = getSessionStore();
							// Drops the stored session when it belongs to another user, then
							// clears the account ID.
							sessionStore.clearIfMismatch(newUserId);

							setAccountId(null);
							return null;
						}

					});
		}

		return true;
	}

	@Override
	public String getAppId() {
		return resolveAccountId((Bundle) null);
	}

	@Override
	public void dispose() {
		// A second dispose call does nothing, so the guard is stopped and tasks are cancelled only
		// once.
		if (!DelegateStateId.Disposed.equals(getState())) {
			state.setState(DelegateStateId.Disposed, null);

			guard.stop();

			setRunning(true);
		}
	}

	/**
	 * 現在のユーザー ID を返します。
	 */
	public String getCurrentUserId() {
		return UserSession.getInstance().getUserId();
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	protected Context getAppContext() {
		return appContext;
	}

	protected DelegateDescriptor getDescriptor() {
		return descriptor;
	}

	protected ActivityDependencies getDependencies() {
		return descriptor.getDependencies();
	}

	protected DelegateStateMachine getStateMachine() {
		return state;
	}

	/**
	 * DelegateのSessionStoreを取得します。
	 * 
	 * @return 管理下に置かれているSessionStore
	 */
	public SessionStorage getSessionStore() {
		return sessionStore;
	}

	public String getAccountId() {
		return accountId;
	}

	protected DelegateStateId getState() {
		return state.getState();
	}

	/**
	 * Throws when the state is Disposed or Invalidated, as decided by isUnusable.
	 */
	protected void ensureActive() throws SsoException {
		if (isUnusable()) {
			throw new SsoException();
		}
	}
}
