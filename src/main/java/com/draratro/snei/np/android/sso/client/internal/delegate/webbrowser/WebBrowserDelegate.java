/*
 * Signs in and manages accounts through a browser. Each public operation checks that the delegate
 * is active, reads the current user id, and builds its request, parameters and target URI at call
 * time. It then wraps the work in an anonymous ActivityDelegate: doPrepare validates the state and
 * the inputs, doExecute runs the flow, and handleResult or handleError shape the outcome, with
 * createTask returning the future. The interactive flows launch the browser activity and take the
 * authorization code from the redirect through extractAuthToken. They exchange the code for
 * tokens, record the account id and the refresh token in the session store, and return an
 * AccountManager-style bundle. Errors become bundles through buildErrorBundle, which adds a
 * browser intent when the result code is recoverable.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webbrowser;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.config.ConfigRegistry;
import com.draratro.snei.np.android.sso.client.internal.util.SsoSecurityChecker;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultMapper;
import com.draratro.snei.np.android.sso.share.model.ErrorCodes;
import com.draratro.snei.np.android.sso.share.model.ResultCode;
import com.draratro.snei.np.android.sso.share.protocol.client.SignInResult;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoApiClient;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoRequestParams;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoMissingParameterException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoInvalidResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoRequestException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoResultException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoErrorResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoTimeoutException;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthRequest;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthorizeResponseParser;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthorizeResponse;
import com.draratro.snei.np.android.sso.share.protocol.data.TokenResult;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class WebBrowserDelegate extends BaseSsoDelegate {

	/**
	 * This initializer runs after the super constructor, so getDependencies() already sees the
	 * base's setup. A null result is caught in the constructor body just below.
	 */
	private final Class<? extends Activity> browserActivityClass = getDependencies()
			.getDependency(BrowserActivity.class);

	public WebBrowserDelegate(final Context context,
			final List<DelegateDescriptor> succssor, int delegateIndex,
			DelegateCallback callback) {
		super(context, succssor, delegateIndex, callback);
		// The field is final and checked here, so every later launchActivity call gets a non-null
		// activity class.
		if (browserActivityClass == null) {
			throw new IllegalStateException("BrowserActivity is not found.");
		}
	}

	/**
	 * The plain ACTION_VIEW intent is the recovery intent that buildErrorBundle attaches for
	 * recoverable errors.
	 */
	private static Intent createViewIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		return intent;
	}

	// Gives the standalone sign-in task access to the result bundle builder.
	static Bundle createResultBundle(WebBrowserDelegate delegate,
			TokenResult tokenResponse, SignInResult account) {
		return delegate.buildResultBundle(tokenResponse, account);
	}

	/**
	 * The bundle carries the account name, a fixed account type, the access token as
	 * KEY_AUTHTOKEN, the expiry, the scope, the optional id token and the account id. The short
	 * string keys must match whatever reads this bundle.
	 */
	private Bundle buildResultBundle(TokenResult tokenResponse, SignInResult account) {
		Bundle result = new Bundle();

		// For the Account API.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);

		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.accountName);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE,
				"com.draratro.snei.np.android.account");
		result.putString(AccountManager.KEY_AUTHTOKEN, tokenResponse.accessToken);
		result.putLong("SRQ", tokenResponse.expiresIn);
		result.putString("dfg", tokenResponse.scope);
		// A null or empty id token leaves its key out entirely, so readers must handle a missing
		// entry rather than an empty string.
		if (!TextUtils.isEmpty(tokenResponse.idToken)) {
			result.putString("V4e", tokenResponse.idToken);
		}
		result.putString("pl1", account.accountId);

		return result;
	}

	/**
	 * Turns the browser activity's result bundle into the authorization code, checking the state
	 * value along the way. Some error and request failures are converted into
	 * OperationCanceledException so that callers see them as a cancellation.
	 */
	protected static String extractAuthToken(Bundle data,
			SsoRequestParams params) throws OperationCanceledException,
			SsoRequestException, SsoInvalidResponseException, SsoErrorResponseException {

		try {
			// A null result bundle from the activity counts as a cancellation, not as a protocol
			// error.
			if (data == null) {
				throw new OperationCanceledException();
			}

			Uri redirectUri = Uri.parse(data
					.getString("MPc"));

			AuthorizeResponse actual = AuthorizeResponseParser.parse(redirectUri);
			// If params already holds a state, the response must echo it. For example, a sent
			// state "a" with a returned "b" fails with (302, 2). If params holds none, any
			// returned state is accepted and stored in params.
			String expectedJsonStr = AuthorizeResponseParser.getState(actual, 302);
			if (!TextUtils.isEmpty(params.getState())
					&& !params.getState().equals(expectedJsonStr)) {
				throw new SsoInvalidResponseException(302, 2);
			}
			params.setState(expectedJsonStr);
			try {
				String authCode = actual.getCode();
				// A code that is missing (SsoMissingParameterException) and a code that is empty
				// both end as the same invalid-response error, (302, 2).
				if (TextUtils.isEmpty(authCode)) {
					throw new SsoInvalidResponseException(302, 2);
				}
				return authCode;
			} catch (SsoMissingParameterException e) {
				throw new SsoInvalidResponseException(302, 2, e);
			}
		} catch (SsoErrorResponseException ex) {
			// The server's error code is combined with a fixed base value. If ErrorCodes counts
			// the combined value as special, the failure becomes a cancellation; otherwise the
			// original exception is rethrown unchanged. The request-exception branch below follows
			// the same rule with its own base value.
			if (ErrorCodes.isSpecialError(ErrorCodes.combine(-2147287040,
					ex.getErrorCode()))) {
				throw new OperationCanceledException();
			}
			throw ex;
		} catch (SsoRequestException ex) {
			if (ErrorCodes.isSpecialError(ErrorCodes.combine(-2146238464,
					ex.getErrorCode()))) {
				throw new OperationCanceledException();
			}
			throw ex;
		}
	}

	static Bundle buildErrorBundle(DelegateStateMachine state, Exception e,
			Uri uri) throws Exception {
		// The mapper puts the numeric result code under "9qz", and ResultCode.fromCode reads it
		// back to decide whether the error is recoverable.
		Bundle bundle = SsoResultMapper.mapError(e);
		ResultCode resultCode = ResultCode.fromCode(bundle
				.getInt("9qz"));
		// Only when the error is recoverable does the bundle carry KEY_INTENT, an intent that
		// views the operation's URI so the caller can retry in a browser.
		if (resultCode.isRecoverable()) {
			bundle.putParcelable(AccountManager.KEY_INTENT,
					createViewIntent(uri));
		}
		return bundle;
	}

	/**
	 * This decides whether a failed refresh may fall back to the interactive browser flow. If
	 * mapping the error itself fails, the answer is "not recoverable", so the original error is
	 * rethrown.
	 */
	private static boolean isRecoverableError(SsoProtocolException e) {
		try {
			Bundle result = SsoResultMapper.mapError(e);
			ResultCode resultCode = ResultCode.fromCode(result
					.getInt("9qz"));
			return resultCode.isRecoverable();
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The factory is chosen by the host of the user's server URI, looked up in the ConfigRegistry
	 * configuration.
	 */
	static SSLSocketFactory getSslSocketFactory(String userId) {
		String serverName = SsoApiClient.getServerUri(userId).getHost();
		return ConfigRegistry.getConfig().getSocketFactory(serverName);
	}

	/**
	 * In signIn, the token placed here is the authorization code taken from the redirect, because
	 * no token exchange happens on that path.
	 */
	private static Bundle createTokenBundle(String authToken) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);

		return result;
	}

	private Class<? extends Activity> getBrowserActivityClass() {
		return this.browserActivityClass;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccountManagerFuture<Boolean> verifyAccount(
			final Activity activityContext, final String serviceEntityId,
			final String authenticationType,
			AccountManagerCallback<Boolean> callback, final Handler handler)
			throws SsoException {

		// The user id is read once, at call time. The anonymous delegate captures it, so a later
		// change of user does not alter a task already created.
		ensureActive();
		final String userId = getCurrentUserId();
		ActivityDelegate activityDelegate = new ActivityDelegate(
				getAppContext(), callback, resolveHandler(handler)) {

			// A failure before the task has started returns false and leaves the session alone.
			// After the start, the account id, the session and the state are all reset to signed
			// out first. SsoResultException then becomes false, and any other exception is
			// rethrown.
			protected Boolean onSignInError(DelegateStateMachine state,
					Exception e) throws Exception {
				if (!isStarted()) {
					return false;
				}
				setAccountId(null);
				WebBrowserDelegate.this.getSessionStore().clearSession();
				state.setState(
						DelegateStateId.SignedOut,
						null);
				if (e instanceof SsoResultException) {
					return false;
				} else {
					throw e;
				}
			}

			@Override
			protected Object handleError(DelegateStateMachine state, Exception e)
					throws Exception {
				return this.onSignInError(state, e);
			}

			// A completed verify also clears the account id and the session and sets SignedOut,
			// whatever Boolean the task produced. tryVerify opens a sign-out URI.
			protected Boolean onResult(DelegateStateMachine state, Boolean result) {
				setAccountId(null);
				WebBrowserDelegate.this.getSessionStore().clearSession();
				state.setState(
						DelegateStateId.SignedOut,
						null);
				return result;
			}

			@Override
			protected Object handleResult(DelegateStateMachine state, Object result) {
				return this.onResult(state, (Boolean) result);
			}

			protected Boolean tryVerify(DelegateStateMachine state)
					throws OperationCanceledException, SsoProtocolException {
				// With no stored account id there is nothing to sign out, so the task yields false
				// without building a URI or opening the browser.
				if (TextUtils.isEmpty(getAccountId())) {
					return false;
				}
				if (activityContext == null) {
					throw new SsoProtocolException(-2131755004);
				}
				AuthRequest request = new AuthRequest(serviceEntityId, null,
						authenticationType, null);
				SsoRequestParams params = new SsoRequestParams();
				params.setAppId(getAppId());
				params.setConfig(getConfig());
				Uri uri = SsoApiClient.buildSignOutUri(userId, request, params);
				// The return value of launchActivity is not used here. The task reports true once
				// the launch call returns.
				launchActivity(activityContext, getBrowserActivityClass(), uri,
						params);
				return true;
			}

			@Override
			protected void doPrepare(DelegateStateMachine state)
					throws SsoProtocolException {
				SsoSecurityChecker.getInstance().check();
				// Unlike the sign-in tasks, verify accepts the SignedOut state. Only Disposed and
				// Invalidated are refused, and both identifiers must be non-empty.
				switch (state.getState()) {
				case Disposed:
				case Invalidated:
					throw new IllegalStateException(state.getState().name());
				default:
					if (TextUtils.isEmpty(serviceEntityId)
							|| TextUtils.isEmpty(authenticationType)) {
						// Validate arguments here.
						throw new IllegalArgumentException();
					}
				}
			}

			@Override
			protected Object doExecute(DelegateStateMachine state)
					throws OperationCanceledException, SsoProtocolException {
				return this.tryVerify(state);
			}

		};
		return createTask(activityDelegate);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccountManagerFuture<Bundle> signIn(final Activity activityContext,
			final String serviceEntityId, final String clientId,
			final String scope, final String languageCode,
			final Bundle options, AccountManagerCallback<Bundle> callback,
			final Handler handler, boolean forceLogout) throws SsoException {

		ensureActive();
		final String userId = getCurrentUserId();

		// Here the third AuthRequest argument is the scope. In addAccount and signInWithPrompt it
		// is the client id, with the authentication type fourth.
		final AuthRequest request = new AuthRequest(serviceEntityId, null, scope,
				clientId);
		final SsoRequestParams params = new SsoRequestParams();
		params.setClientSecret(languageCode);
		params.setAppId(resolveAccountId(options));
		params.setOptions(options);
		params.setConfig(getConfig());

		// forceLogout selects the login authorize URI instead of the normal one. Both use the
		// "code" response type, and both are built on the caller's thread, so a failure to build
		// the URI is thrown from signIn itself and not through the future.
		final Uri uri = forceLogout ? SsoApiClient.buildLoginAuthorizeUri(
				userId, "code", request, params) : SsoApiClient.buildAuthorizeUri(userId,
				"code", request, params);

		ActivityDelegate activityDelegate = new ActivityDelegate(
				getAppContext(), callback, resolveHandler(handler)) {

			protected Bundle onResult(DelegateStateMachine state, Bundle result) {
				return result;
			}

			@Override
			protected Object handleError(DelegateStateMachine state, Exception e)
					throws Exception {
				return this.onSignInError(state, e);
			}

			@Override
			protected Object handleResult(DelegateStateMachine state, Object result) {
				return this.onResult(state, (Bundle) result);
			}

			protected Bundle onSignInError(DelegateStateMachine state, Exception e)
					throws Exception {
				return WebBrowserDelegate.buildErrorBundle(state, e, uri);
			}

			@Override
			protected void doPrepare(DelegateStateMachine state)
					throws SsoProtocolException {
				SsoSecurityChecker.getInstance().check();
				switch (state.getState()) {
				case Disposed:
				case Invalidated:
					throw new IllegalStateException(state.getState().name());
				default:
					// signIn uses isCompleteForSignIn, not the isComplete check used by the other
					// flows.
					if (!request.isCompleteForSignIn()) {
						throw new IllegalArgumentException();
					}
					if (TextUtils.isEmpty(languageCode)) {
						throw new IllegalArgumentException();
					}
					if (params.hasParameter(
							"access_type",
							"game")) {
						throw new UnsupportedOperationException();
					}
					// Every path through prepare throws. Invalid input gives
					// IllegalArgumentException, access_type=game gives
					// UnsupportedOperationException with no message, and any other call gives the
					// "no longer supported" message.
					throw new UnsupportedOperationException(
							"This API is no longer supported.");
				}
			}

			@Override
			protected Object doExecute(DelegateStateMachine state)
					throws OperationCanceledException, SsoRequestException,
					SsoProtocolException, SsoInvalidResponseException, SsoErrorResponseException {
				return this.executeSignIn(state);
			}

			protected Bundle executeSignIn(DelegateStateMachine state)
					throws OperationCanceledException, SsoRequestException,
					SsoProtocolException, SsoInvalidResponseException, SsoErrorResponseException {
				if (activityContext == null) {
					throw new SsoProtocolException(-2131755004);
				}
				// The code from the redirect is returned directly as the auth token, with no
				// exchange and no session saved.
				return createTokenBundle(extractAuthToken(launchActivity(
						activityContext, getBrowserActivityClass(), uri, params), params));
			}
		};

		return createTask(activityDelegate);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccountManagerFuture<Bundle> addAccount(
			final Activity activityContext, final String serviceEntityId,
			final String tokenType, final String authenticationType,
			final String clientId, final String languageCode,
			final Bundle options, AccountManagerCallback<Bundle> callback,
			final Handler handler) throws SsoException {

		ensureActive();
		final String userId = getCurrentUserId();

		final AuthRequest request = new AuthRequest(serviceEntityId, tokenType,
				clientId, authenticationType);
		final SsoRequestParams params = new SsoRequestParams();
		params.setClientSecret(languageCode);
		params.setAppId(resolveAccountId(options));
		params.setOptions(options);
		params.setConfig(getConfig());

		final Uri uri = SsoApiClient.buildClientAuthorizeUri(userId,
				"00000000-0000-0000-0000-000000000000", "code", request, params);

		ActivityDelegate activityDelegate = new ActivityDelegate(
				getAppContext(), callback, resolveHandler(handler)) {

			protected Bundle onResult(DelegateStateMachine state, Bundle result) {
				// The default of false means a bundle without KEY_BOOLEAN_RESULT, such as one from
				// buildErrorBundle, leaves the state unchanged. Only a successful result moves it
				// to SignedIn.
				if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
					state.setState(
							DelegateStateId.SignedIn,
							null);
				}
				return result;
			}

			@Override
			protected Object handleError(DelegateStateMachine state, Exception e)
					throws Exception {
				return this.handleAddAccountError(state, e);
			}

			@Override
			protected Object handleResult(DelegateStateMachine state, Object result) {
				return this.onResult(state, (Bundle) result);
			}

			protected Bundle handleAddAccountError(DelegateStateMachine state,
					Exception e) throws Exception {
				return WebBrowserDelegate.buildErrorBundle(state, e, uri);
			}

			@Override
			protected void doPrepare(DelegateStateMachine state)
					throws SsoProtocolException {
				SsoSecurityChecker.getInstance().check();
				switch (state.getState()) {
				case Disposed:
				case Invalidated:
					throw new IllegalStateException(state.getState().name());
				default:
					if (!request.isComplete()) {
						throw new IllegalArgumentException();
					}
					if (TextUtils.isEmpty(languageCode)) {
						throw new IllegalArgumentException();
					}
					// addAccount rejects a null activity during prepare, while signIn and
					// signInWithPrompt check it only when they are about to launch the browser.
					if (activityContext == null) {
						throw new SsoProtocolException(-2131755004);
					}
					if (params.hasParameter(
							"access_type",
							"game")) {
						throw new UnsupportedOperationException();
					}
					// As in signIn, every path through prepare throws, so the steps below are
					// reached only if the base runs doExecute after a failed prepare.
					throw new UnsupportedOperationException(
							"This API is no longer supported.");
				}
			}

			@Override
			protected Object doExecute(DelegateStateMachine state)
					throws OperationCanceledException, SsoRequestException,
					SsoProtocolException, SsoTimeoutException {
				return this.executeAddAccount(state);
			}

			protected Bundle executeAddAccount(DelegateStateMachine state)
					throws OperationCanceledException, SsoRequestException,
					SsoProtocolException, SsoTimeoutException {
				// The order is: launch the browser, extract the code, exchange it over the
				// host-specific socket factory, decode the account, record the account id, save
				// the refresh token, then build the result bundle.
				String auth = extractAuthToken(launchActivity(activityContext,
						getBrowserActivityClass(), uri, params), params);
				SSLSocketFactory sf = getSslSocketFactory(userId);
				TokenResult result = SsoApiClient.exchangeAuthCode(userId,
						request, params, auth, sf);
				SignInResult account;
				try {
					account = SsoApiClient.getSignInResult(userId,
							result);
				} catch (NoSuchAlgorithmException e) {
					throw new SsoProtocolException(-2146566143, e);
				}
				// The account id is stored on the delegate before the session is saved, under the
				// same service, authentication type and language code as the request.
				setAccountId(account.accountId);
				getSessionStore().saveSession(userId, account.accountId, serviceEntityId,
						authenticationType, languageCode, result.refreshToken);
				return buildResultBundle(result, account);
			}
		};

		return createTask(activityDelegate);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccountManagerFuture<Bundle> signInWithPrompt(boolean forceLogout,
			Activity activityContext, String serviceEntityId,
			String tokenType, String authenticationType, String clientId,
			String languageCode, Bundle options,
			AccountManagerCallback<Bundle> callback, Handler handler)
			throws SsoException {
		ensureActive();

		final String userId = getCurrentUserId();

		final AuthRequest request = new AuthRequest(serviceEntityId,
				tokenType, clientId, authenticationType);
		final SsoRequestParams params = new SsoRequestParams();
		params.setClientSecret(languageCode);
		params.setAppId(resolveAccountId(options));
		params.setOptions(options);
		params.setConfig(getConfig());

		final Uri uri = SsoApiClient.buildAuthorizeUri(userId,
				"code", request, params);

		ActivityDelegate activityDelegate = new ActivityDelegate(
				getAppContext(), callback, resolveHandler(handler)) {

			protected Bundle onResult(DelegateStateMachine state, Bundle result) {
				// getBoolean without a default also yields false for a missing key, so an error
				// bundle does not move the state to SignedIn.
				if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
					state.setState(
							DelegateStateId.SignedIn,
							null);
				}
				return result;
			}

			@Override
			protected Object handleError(DelegateStateMachine state, Exception e)
					throws Exception {
				return this.handleSignInPromptError(state, e);
			}

			@Override
			protected Object handleResult(DelegateStateMachine state, Object result) {
				return this.onResult(state, (Bundle) result);
			}

			@Override
			protected void doPrepare(DelegateStateMachine state)
					throws SsoProtocolException {
				SsoSecurityChecker.getInstance().check();
				switch (state.getState()) {
				case Disposed:
				case Invalidated:
					throw new IllegalStateException(state.getState().name());
				default:
					if (!request.isComplete()) {
						throw new IllegalArgumentException();
					}
					if (TextUtils.isEmpty(languageCode)) {
						throw new IllegalArgumentException();
					}
					if (params.hasParameter(
							"access_type",
							"game")) {
						throw new UnsupportedOperationException();
					}
					return;
				}
			}

			@Override
			protected Object doExecute(DelegateStateMachine state)
					throws OperationCanceledException, SsoRequestException,
					SsoProtocolException, SsoTimeoutException {
				return this.executeSignInWithPrompt(state);
			}

			protected Bundle executeSignInWithPrompt(DelegateStateMachine state)
					throws OperationCanceledException, SsoRequestException,
					SsoProtocolException, SsoTimeoutException {
				TokenResult result = null;
				// Without forceLogout, a stored refresh token is tried first. An empty token, or a
				// recoverable timeout or refusal, leaves result null and falls through to the browser.
				if (!forceLogout) {
					// The secret read for this user goes in as the second argument of
					// restoreSession, and the value restoreSession returns replaces it as the
					// refresh credential.
					String auth = WebBrowserDelegate.this.getSessionStore().readSecret(
							userId);
					auth = WebBrowserDelegate.this.getSessionStore().restoreSession(
							userId, auth, serviceEntityId, authenticationType,
							languageCode);
					SSLSocketFactory sf = getSslSocketFactory(userId);
					if (!TextUtils.isEmpty(auth)) {
						try {
							result = SsoApiClient.requestTokenWithRefreshToken(userId,
									request, params, auth, sf);
						} catch (SsoTimeoutException | SsoErrorResponseException e) {
							// A timeout or error response is swallowed only when its mapped result
							// code is recoverable. For example, a recoverable refusal leaves
							// result null and falls through to the browser, while any other such
							// error ends the task.
							if (!isRecoverableError(e)) {
								throw e;
							}
						}
					}
				}
				if (result == null) {
					// An activity is needed only for the browser fallback. A successful refresh
					// completes even when activityContext is null.
					if (activityContext == null) {
						throw new SsoProtocolException(-2131755004);
					}
					String auth = extractAuthToken(launchActivity(
							activityContext, getBrowserActivityClass(), uri,
							params), params);
					SSLSocketFactory sf = getSslSocketFactory(userId);
					// The browser path exchanges a fresh authorization code, while the refresh
					// path reuses a stored token. Both reach the same decoding and saving steps
					// below.
					result = SsoApiClient.exchangeAuthCode(userId,
							request, params, auth, sf);
				}
				SignInResult account;
				try {
					account = SsoApiClient.getSignInResult(userId,
							result);
				} catch (NoSuchAlgorithmException e) {
					throw new SsoProtocolException(-2146566143, e);
				}
				// Each success, refreshed or interactive, overwrites the stored session with the
				// newest refresh token from result, keyed by this user, account, service,
				// authentication type and language.
				setAccountId(account.accountId);
				getSessionStore().saveSession(userId, account.accountId,
						serviceEntityId, authenticationType, languageCode, result.refreshToken);
				return buildResultBundle(result, account);
			}

			protected Bundle handleSignInPromptError(DelegateStateMachine state,
					Exception e) throws Exception {
				return WebBrowserDelegate.buildErrorBundle(state, e, uri);
			}
		};

		return createTask(activityDelegate);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClientType getClientType() {
		// Identifies this delegate as the browser-based client type.
		return ClientType.WEB_BROWSER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSignedInAs(String userId) {
		return super.isSignedInAs(userId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCurrentUserId() {
		// Each public operation calls this before creating its task, and the anonymous delegates
		// keep the value it returned.
		return super.getCurrentUserId();
	}

}
