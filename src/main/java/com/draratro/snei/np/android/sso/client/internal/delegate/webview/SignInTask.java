/*
 * Runs a silent token refresh as an ActivityDelegate configured through its fields rather than
 * constructor arguments: the refresh token saved for the delegate's current account is tried
 * first, then a session token taken from the cookie store. When neither yields a token the task
 * fails instead of launching the web view. On success it saves the new refresh token and returns
 * the same success Bundle as the interactive flows, using InAppWebViewDelegate's static helpers
 * and cookie store, and errors are mapped by the delegate's buildErrorBundle.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.delegate.webbrowser.ActivityDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.SsoSecurityChecker;
import com.draratro.snei.np.android.sso.share.protocol.client.SignInResult;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoApiClient;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoRequestParams;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthRequest;
import com.draratro.snei.np.android.sso.share.protocol.data.TokenResult;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoTimeoutException;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

// Obtains a token from the stored session without showing the web view.
class SignInTask extends ActivityDelegate {
    /**
     * Base URL for every server call. None of these fields has a default; performRequest and
     * doPrepare dereference delegate, request and requestParams, so all must be set before the
     * task runs.
     */
    String url;
    String clientId;
    String clientSecret;
    String scope;
    AuthRequest request;
    SsoRequestParams requestParams;
    Uri authUri;
    InAppWebViewDelegate delegate;

    protected Bundle performRequest(DelegateStateMachine dsm) throws SsoProtocolException, SsoTimeoutException {
        // Holds the refresh token restored for the delegate's current account id, client, secret
        // and scope.
        String cookie = this.delegate.getSessionStore().restoreSession(url,
                                                          this.delegate.getAccountId(), clientId,
                                                          clientSecret, scope);
        final SSLSocketFactory factory = InAppWebViewDelegate.createSslSocketFactory(url);

        TokenResult tokenResult = null;
        if (!TextUtils.isEmpty(cookie)) {
            try {
                tokenResult = SsoApiClient.requestTokenWithRefreshToken(url, request, requestParams, cookie, factory);
            }
            catch (SsoTimeoutException e) {
                // A recoverable timeout falls through to the cookie step; unlike signInWithPrompt,
                // an error response is not caught and fails the task.
                if (!InAppWebViewDelegate.isCancelError(e)) {
                    throw e;
                }
            }
        }

        if (tokenResult == null) {
            String authCode = SsoApiClient.extractSessionToken(this.delegate.getUrlStore().getCookie(authUri));
            if (TextUtils.isEmpty(authCode)) {
                String query2 = this.delegate.storeCookies(SsoApiClient.getCookieUri(url),
                                                           SsoApiClient.getServerUri(url));
                authCode = SsoApiClient.extractSessionToken(query2);
            }

            // With neither a refresh token nor a session token there is nothing left to try
            // silently, so the task fails with a protocol error.
            if (TextUtils.isEmpty(authCode)) {
                throw new SsoProtocolException(-2146435071);
            }

            tokenResult = SsoApiClient.requestTokenWithSession(url, request, requestParams,
                                                              authCode, factory);
        }

        SignInResult codeResult = null;
        try {
            codeResult = SsoApiClient.getSignInResult(url, tokenResult);
        }
        catch (NoSuchAlgorithmException e) {
            throw new SsoProtocolException(-2146566143, e);
        }
        // Saves the new refresh token but, unlike the interactive flows, does not call
        // setAccountId.
        this.delegate.getSessionStore().saveSession(url, codeResult.accountId, clientId, clientSecret,
                                          scope, tokenResult.refreshToken);

        return InAppWebViewDelegate.buildSuccessBundle(tokenResult, codeResult);
    }

    protected Bundle handleError(DelegateStateMachine dsm, Exception e) throws Exception {
        return this.delegate.buildErrorBundle(e, authUri);
    }

    @Override
    protected void doPrepare(DelegateStateMachine dsm) throws SsoProtocolException {
        SsoSecurityChecker.getInstance().check();

        // Unlike the delegate's flows, a SignedOut state is rejected too; the argument checks run
        // only for states that pass.
        switch (dsm.getState()) {
            case Disposed:
            case Invalidated:
            case SignedOut:
                throw new IllegalStateException(dsm.getState().name());
            default:
                if (!request.isComplete()) {
                    throw new IllegalArgumentException();
                }

                if (TextUtils.isEmpty(scope)) {
                    throw new IllegalArgumentException();
                }

                if (requestParams.hasParameter("access_type",
                                    "game")) {
                    throw new UnsupportedOperationException();
                }

                break;
        }
    }

    @Override
    protected Object handleResult(DelegateStateMachine dsm, Object afterResult) {
        // Routes through the typed Bundle overload, which a subclass can override; a non-Bundle
        // result fails the cast.
        return handleResult(dsm, (Bundle) afterResult);
    }

    protected Bundle handleResult(DelegateStateMachine dsm, Bundle afterResult) {
        return afterResult;
    }

    @Override
    protected Object doExecute(DelegateStateMachine dsm) throws SsoProtocolException, SsoTimeoutException {
        return performRequest(dsm);
    }

    protected SignInTask() {
        super(null, null, null);
    }
}
