/*
 * Runs a silent sign-in: it turns a stored session secret into tokens through a refresh-token
 * request, without opening the browser. doPrepare checks the security state, the state machine and
 * the inputs, and doExecute then calls executeSignIn. handleResult passes the Bundle to onResult,
 * and handleError passes the exception to handleSignInError, which builds the error bundle through
 * WebBrowserDelegate. None of the fields is set in this class, so each must hold a value before
 * doPrepare runs, or the checks fail with a null dereference.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webbrowser;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.util.SsoSecurityChecker;
import com.draratro.snei.np.android.sso.share.protocol.client.SignInResult;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoApiClient;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoRequestParams;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoTimeoutException;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthRequest;
import com.draratro.snei.np.android.sso.share.protocol.data.TokenResult;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

class SignInActivityDelegate extends ActivityDelegate {

	AuthRequest request;

	String languageCode;

	SsoRequestParams params;

	String userId;

	String serviceEntityId;

	String authenticationType;

	Uri uri;

	WebBrowserDelegate delegate;

	/**
	 * Passes null for the base context, callback and handler, unlike the anonymous delegates in
	 * WebBrowserDelegate, which pass the app context, the caller's callback and a resolved
	 * handler.
	 */
	protected SignInActivityDelegate() {
		super(null, null, null);
	}

	@Override
	protected void doPrepare(DelegateStateMachine state)
			throws SsoProtocolException {
		SsoSecurityChecker.getInstance().check();
		// SignedOut is rejected here as well as Disposed and Invalidated, unlike the
		// WebBrowserDelegate tasks. The exception message is the state's enum name.
		switch (state.getState()) {
		case Disposed:
		case Invalidated:
		case SignedOut:
			throw new IllegalStateException(state.getState().name());
		default:
			break;
		}
		// An incomplete request and an empty or null language code both fail with a bare
		// IllegalArgumentException. A request carrying access_type=game fails with
		// UnsupportedOperationException.
		if (!request.isComplete()) {
			throw new IllegalArgumentException();
		}
		if (TextUtils.isEmpty(languageCode)) {
			throw new IllegalArgumentException();
		}
		if (params.hasParameter("access_type",
				"game")) {
			throw new UnsupportedOperationException();
		}
	}

	protected Bundle executeSignIn(DelegateStateMachine state)
			throws SsoProtocolException, SsoTimeoutException {
		// userId, the delegate's account id, the service, the authentication type and the language
		// code together select the stored session. A null or empty result means there is nothing
		// to refresh, and it fails with a protocol error instead of falling back to the browser.
		String auth = delegate.getSessionStore().restoreSession(
				userId, delegate.getAccountId(),
				serviceEntityId, authenticationType, languageCode);
		if (TextUtils.isEmpty(auth)) {
			throw new SsoProtocolException(-2146435071);
		} else {
			SSLSocketFactory sf = WebBrowserDelegate.getSslSocketFactory(userId);
			// The socket factory comes from the host of the user's server URI, so the token
			// request uses the per-host configuration.
			TokenResult result = SsoApiClient.requestTokenWithRefreshToken(userId,
					request, params, auth, sf);
			SignInResult account;
			try {
				account = SsoApiClient.getSignInResult(
						userId, result);
			} catch (NoSuchAlgorithmException e) {
				// Only NoSuchAlgorithmException from decoding the sign-in result is wrapped here.
				// Protocol and timeout errors from the calls above propagate unchanged.
				throw new SsoProtocolException(-2146566143, e);
			}
			return WebBrowserDelegate.createResultBundle(delegate, result, account);
		}
	}

	protected Bundle handleSignInError(DelegateStateMachine state, Exception e)
			throws Exception {
		return WebBrowserDelegate.buildErrorBundle(state, e,
				uri);
	}

	@Override
	protected Object doExecute(DelegateStateMachine state)
			throws SsoProtocolException, SsoTimeoutException {
		return this.executeSignIn(state);
	}

	@Override
	protected Object handleResult(DelegateStateMachine state, Object result) {
		// The cast holds because doExecute always returns the Bundle built by executeSignIn.
		return this.onResult(state, (Bundle) result);
	}

	@Override
	protected Object handleError(DelegateStateMachine state, Exception e)
			throws Exception {
		return this.handleSignInError(state, e);
	}

	/**
	 * Returns the bundle unchanged. It is a protected hook that subclasses can override to act on
	 * success.
	 */
	protected Bundle onResult(DelegateStateMachine state, Bundle result) {
		return result;
	}

}
