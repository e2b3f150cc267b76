/*
 * Runs the single sign-on account flows on top of an in-app web view activity: a server sign-out
 * (verifyAccount), a sign-in that returns only an authorization code, a prompted sign-in that
 * yields tokens, and a forced account addition. The sign-in flows build an AuthRequest,
 * SsoRequestParams and an authorize URI up front, then hand an anonymous ActivityDelegate to
 * createTask whose overrides split the work: doPrepare checks the security state, the state
 * machine and the arguments, doExecute runs performRequest for the network and web view work, and
 * handleResult or handleError turn the outcome into a result and a state change. Silent sources
 * are tried before the web view: a refresh token from the session store, then cookies or a session
 * token copied between cookie URIs. The returned redirect is turned into a code by parseAuthCode.
 * The cookie store and the web view activity class are shared by every flow and by SignInTask.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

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

import com.draratro.snei.np.android.sso.client.AuthWebActivity;
import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.internal.config.ConfigRegistry;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.delegate.webbrowser.ActivityDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultMapper;
import com.draratro.snei.np.android.sso.client.internal.util.SsoSecurityChecker;
import com.draratro.snei.np.android.sso.share.model.ErrorCodes;
import com.draratro.snei.np.android.sso.share.model.ResultCode;
import com.draratro.snei.np.android.sso.share.protocol.client.SignInResult;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoApiClient;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoRequestParams;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthRequest;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthorizeResponse;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthorizeResponseParser;
import com.draratro.snei.np.android.sso.share.protocol.data.TokenResult;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoErrorResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoInvalidResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoMissingParameterException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoRequestException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoResultException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoTimeoutException;
import com.draratro.snei.np.android.sso.share.web.WebCookieStore;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * <p>
 * SsoDelegate for webview flow.
 * </p>
 */
public class InAppWebViewDelegate extends BaseSsoDelegate {
    /**
     * Resolved during instance initialization, which Java runs after the BaseSsoDelegate
     * constructor returns, so it sees whatever that constructor set up; the constructor body
     * rejects a null result.
     */
    @SuppressWarnings("unchecked")
    private final Class<? extends Activity> webViewActivityClass = getDependencies().getDependency(AuthWebActivity.class);

    /**
     * One cookie store per delegate, created in the constructor and read through getUrlStore by
     * the sign-in paths and by SignInTask; verifyAccount wipes it.
     */
    private final WebCookieStore urlStore;

    /**
     * <p>
     * This is the constructor for <code>InAppWebViewDelegate</code>.
     * </p>
     * @param context the host context.
     * @param descriptors the delegate descriptors.
     * @param timestamp the timestamp held by the client.
     * @param callback the delegate callback.
     */
    public InAppWebViewDelegate(final Context context, final List<DelegateDescriptor> descriptors, final int timestamp,
                                final DelegateCallback callback) {
        super(context, descriptors, timestamp, callback);

        // Fails fast when no web view activity class is registered, because the interactive paths
        // launch that class and buildErrorBundle puts it into a retry intent.
        if (webViewActivityClass == null)
            throw new IllegalStateException("WebViewActivity is not found.");

        urlStore = new WebCookieStore(context);
    }

    /**
     * Shared handleError of the sign-in flows and SignInTask. The exception is mapped to a result
     * Bundle; when the mapped result code is recoverable, an Intent for the web view activity
     * carrying the flow's authorize URI is added under KEY_INTENT, so an AccountManager caller can
     * start it and let the user finish interactively. Non-recoverable errors come back without an
     * intent, and exceptions thrown by the mapper propagate.
     */
    Bundle buildErrorBundle(Exception e, Uri uri) throws Exception {
        Bundle params = SsoResultMapper.mapError(e);

        // Reads the result code the mapper stored, under the same key isCancelError reads.
        ResultCode resultCode = ResultCode.fromCode(params.getInt("9qz"));
        if (resultCode.isRecoverable()) {
            Intent intent = createIntent(getAppContext(), isUnusable(), uri);
            params.putParcelable(AccountManager.KEY_INTENT, intent);
        }

        return params;
    }

    private static Intent createIntent(Context context,
                                       Class<? extends Activity> activityClass,
                                       Uri uri) {
        // Explicit intent for the given activity class; the URI travels in the data field, not in
        // an extra.
        Intent i = new Intent(context, activityClass);
        i.setData(uri);
        return i;
    }

    // Copies the cookies of the source URI to the target URI and returns the copied cookie string.
    String storeCookies(Uri source, Uri target) {
        String cookies = getUrlStore().getCookie(source);
        if (!TextUtils.isEmpty(cookies)) {
            // Splitting on ';' and trimming turns "a=1; b=2" into two calls, setCookie(target,
            // "a=1") and setCookie(target, "b=2").
            String[] entries = cookies.split(";");
            for (String entry : entries) {
                String cookie = entry.trim();
                getUrlStore().setCookie(target, cookie);
            }
        }
        // Returns the source string unchanged, so callers get null or empty when the source had no
        // cookies and treat that as no session.
        return cookies;
    }

    final WebCookieStore getUrlStore() {
        return urlStore;
    }

    /**
     * Turns the Bundle returned by the web view activity into an authorization code. A null Bundle
     * counts as cancellation. The redirect URI stored in the Bundle is parsed, its state is
     * checked against the one sent, and the code is returned; afterwards the request params hold
     * the state from the response.
     */
    protected static String parseAuthCode(Bundle result, SsoRequestParams reqParams)
            throws OperationCanceledException, SsoRequestException, SsoInvalidResponseException,
            SsoErrorResponseException {
        try {
            if (result == null) {
                throw new OperationCanceledException();
            }

            String uriString = result.getString("MPc");
            AuthorizeResponse authresult = AuthorizeResponseParser.parse(Uri.parse(uriString));

            String state =
                AuthorizeResponseParser.getState(authresult, 302);

            // The check is skipped when no state was sent; otherwise a mismatch, such as sent
            // "abc" and received "xyz" or nothing, is rejected as an invalid response.
            if (!TextUtils.isEmpty(reqParams.getState()) && !reqParams.getState().equals(state)) {
                throw new SsoInvalidResponseException(302, 2);
            }
            // Stores the received state even when none was sent, so later users of these params
            // see it.
            reqParams.setState(state);

            try {
                String authCode = authresult.getCode();

                if (TextUtils.isEmpty(authCode)) {
                    throw new SsoInvalidResponseException(302, 2);
                }
                return authCode;
            }
            catch (SsoMissingParameterException e) {
                // A missing code parameter is reported the same way as an empty one, with the
                // cause kept.
                throw new SsoInvalidResponseException(302, 2, e);
            }
        }
        catch (SsoErrorResponseException e) {

            // Error responses whose code, combined with this fixed base, is flagged special by
            // ErrorCodes become a cancellation; all others propagate unchanged.
            if (ErrorCodes.isSpecialError(ErrorCodes.combine(-2147287040, e.getErrorCode()))) {
                throw new OperationCanceledException();
            }

            throw e;
        }
        catch (SsoRequestException e) {

            // Same rule for request failures, combined with a different base value.
            if (ErrorCodes.isSpecialError(ErrorCodes.combine(-2146238464, e.getErrorCode()))) {
                throw new OperationCanceledException();
            }

            throw e;
        }
    }

    /**
     * Builds the success result shared by signInWithPrompt, addAccount and SignInTask: the access
     * token goes under KEY_AUTHTOKEN, the account name and a fixed account type identify the
     * account, and expiry, scope, account id and the optional ID token go under short private
     * keys.
     */
    static Bundle buildSuccessBundle(TokenResult tokenResult,
                                     SignInResult signinResult) {
        Bundle bd = new Bundle();
        bd.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        bd.putString(AccountManager.KEY_ACCOUNT_NAME, signinResult.accountName);
        bd.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
        bd.putString(AccountManager.KEY_AUTHTOKEN, tokenResult.accessToken);
        bd.putLong("SRQ", tokenResult.expiresIn);
        bd.putString("dfg", tokenResult.scope);
        // The ID token key is left out, not stored empty, when the token result has none.
        if (!TextUtils.isEmpty(tokenResult.idToken)) {
            bd.putString("V4e", tokenResult.idToken);
        }
        bd.putString("pl1", signinResult.accountId);
        return bd;
    }

    /**
     * A timeout or a refusal by the server counts as soft only when its mapped result code is
     * recoverable. The caller then falls through to the next sign-in method instead of failing.
     * Any failure while mapping counts as a hard error.
     */
    static boolean isCancelError(SsoProtocolException e) {
        try {
            Bundle result = SsoResultMapper.mapError(e);
            ResultCode resultCode = ResultCode.fromCode(result.getInt("9qz"));
            return resultCode.isRecoverable();
        }
        catch (Exception ex) {
            // With false, every caller rethrows the exception it caught, not this mapping failure.
            return false;
        }
    }

    /**
     * Returns the registered web view activity class, used for each launchActivity call and each
     * retry intent.
     */
    private Class<? extends Activity> isUnusable() {
        return webViewActivityClass;
    }

    static SSLSocketFactory createSslSocketFactory(String url) {
        // Picks the socket factory configured for the host of the server URI derived from url, so
        // all calls of one flow to the same base URL use the same host-specific TLS setup.
        return ConfigRegistry.getConfig().getSocketFactory(SsoApiClient.getServerUri(url).getHost());
    }

    @Override
    public ClientType getClientType() {
        return ClientType.INAPP_WEBVIEW;
    }

    @Override
    public AccountManagerFuture<Boolean> verifyAccount(Activity activity,
                                                       final String clientId,
                                                       final String clientSecret,
                                                       AccountManagerCallback<Boolean> callback,
                                                       Handler handler) throws SsoException {
        // Runs a sign-out: the task calls the server sign-out endpoint, clears all web view
        // cookies, then forgets the account id and session and moves the state machine to
        // SignedOut. The future yields true on success, false for a result error or an unstarted
        // task, and rethrows other failures.
        ensureActive();
        // getCurrentUserId serves as the base URL for every server call in these flows.
        final String baseUrl = getCurrentUserId();
        final SsoRequestParams requestParams = new SsoRequestParams();
        // Uses getAppId here, while the sign-in flows resolve the app id from customProperties.
        requestParams.setAppId(getAppId());
        requestParams.setConfig(getConfig());

        return createTask(new ActivityDelegate(getAppContext(), callback, resolveHandler(handler)) {

            @Override
            protected Object doExecute(DelegateStateMachine delegStateMachine)
                    throws SsoTimeoutException {
                return performRequest(delegStateMachine);
            }

            protected Boolean performRequest(DelegateStateMachine delegStateMachine)
                    throws SsoTimeoutException {
                AuthRequest authRequest = new AuthRequest(clientId, null, clientSecret, null);
                SSLSocketFactory factory = createSslSocketFactory(baseUrl);
                // Cookies are cleared only after the server call returns; a thrown exception skips
                // the clearing and goes to handleError.
                SsoApiClient.signOut(baseUrl, authRequest, requestParams, factory);

                // Clears every cookie of the web view cookie store.
                getUrlStore().removeAllCookies();
                return true;

            }

            @Override
            protected void doPrepare(
                             DelegateStateMachine delegStateMachine) throws SsoProtocolException {
                // Runs the security check first, then rejects a disposed or invalidated state
                // machine with the state name as message, then requires both client id and secret.
                SsoSecurityChecker.getInstance().check();

                switch (delegStateMachine.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(delegStateMachine.getState().name());
                    default:
                        break;
                }

                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Object handleResult(DelegateStateMachine dsm, Object result) {
                // Local sign-in state is cleared only after a successful server call on this path.
                setAccountId(null);
                getSessionStore().clearSession();
                dsm.setState(DelegateStateId.SignedOut, null);

                return result;
            }

            @Override
            protected Object handleError(DelegateStateMachine dsm, Exception result) throws Exception {
                // When isStarted reports false, nothing local is cleared and the future yields
                // false.
                if (!isStarted()) {
                    return false;
                }

                // Once started, local state is cleared even though the server call failed, so a
                // failed sign-out still leaves the client signed out locally.
                setAccountId(null);
                getSessionStore().clearSession();
                dsm.setState(DelegateStateId.SignedOut, null);

                // Result errors become false; any other exception is rethrown to the future.
                if (result instanceof SsoResultException) {
                    return false;
                }

                throw result;
            }
        });
    }

    /**
     * <p>
     * Internal sign-in flow.
     * </p>
     * @param forceRefresh true to skip the stored cookies, otherwise false.
     */
    @Override
    public AccountManagerFuture<Bundle> signIn(final Activity activity, final String clientId,
                                               final String clientSecret, final String communicationId, final String scope,
                                               final Bundle customProperties,
                                               AccountManagerCallback<Bundle> activityCallback, Handler handler,
                                               final boolean forceRefresh
                                               ) throws SsoException {
        // Returns a Bundle whose KEY_AUTHTOKEN holds the authorization code itself, not an access
        // token; no token exchange, session save or state change happens in this flow.
        ensureActive();
        final String baseUrl = getCurrentUserId();

        final AuthRequest authRequest = new AuthRequest(clientId, null, communicationId, clientSecret);
        final SsoRequestParams requestParams = new SsoRequestParams();
        requestParams.setClientSecret(scope);
        // The app id comes from resolveAccountId over the custom properties, which are also
        // attached as request options.
        requestParams.setAppId(resolveAccountId(customProperties));
        requestParams.setOptions(customProperties);
        requestParams.setConfig(getConfig());

        // forceRefresh selects the login authorize URI and also skips the cookie step below, so a
        // forced call goes straight to the web view; otherwise the plain authorize URI is used.
        final Uri authorizeUri = forceRefresh
            ? SsoApiClient.buildLoginAuthorizeUri(baseUrl, "code", authRequest, requestParams)
            : SsoApiClient.buildAuthorizeUri(baseUrl, "code", authRequest, requestParams);

        return createTask(new ActivityDelegate(getAppContext(), activityCallback, resolveHandler(handler)) {

            @Override
            protected Object doExecute(DelegateStateMachine delegStateMachine)
                    throws OperationCanceledException, SsoRequestException, SsoProtocolException,
                    SsoTimeoutException {
                return performRequest(delegStateMachine);
            }

            protected Bundle performRequest(DelegateStateMachine delegStateMachine)
                    throws OperationCanceledException, SsoRequestException, SsoProtocolException,
                    SsoTimeoutException {

                String authCode = null;

                if (!forceRefresh) {
                    // A cookie already set for the authorize URI is used first; when there is
                    // none, cookies are copied from the cookie URI to the server URI and the
                    // copied string is used instead.
                    String cookie = getUrlStore().getCookie(authorizeUri);
                    SSLSocketFactory factory = createSslSocketFactory(baseUrl);

                    if (TextUtils.isEmpty(cookie)) {
                        cookie = storeCookies(SsoApiClient.getCookieUri(baseUrl), SsoApiClient.getServerUri(baseUrl));
                    }

                    if (!TextUtils.isEmpty(cookie)) {
                        try {
                            // A recoverable timeout leaves authCode null and falls through to the
                            // web view; any other timeout fails the task. Other exceptions from
                            // this call are not caught here.
                            authCode = SsoApiClient.requestAuthCode(baseUrl, authRequest, requestParams, cookie, factory);
                        }
                        catch (SsoTimeoutException e) {

                            if (!isCancelError(e)) {
                                throw e;
                            }
                        }
                    }
                }

                // Falls back to the web view when no code could be obtained with the cookies.
                if (authCode == null) {
                    // Without an activity the web view cannot be shown, so the task fails with a
                    // protocol error.
                    if (activity == null) {
                        throw new SsoProtocolException(-2131755004);
                    }

                    // Launches the web view activity on the authorize URI, expecting a redirect to
                    // the request's redirect URI, and parses the Bundle it returns.
                    final Bundle bundle = launchActivity(activity, isUnusable(),
                                            authorizeUri,
                                            authRequest.getRedirectUri(), requestParams);

                    authCode = parseAuthCode(bundle, requestParams);
                }

                return createTokenBundle(authCode);
            }

            protected Bundle handleError(DelegateStateMachine delegStateMachine, Exception result)
                    throws Exception {
                // Errors become a Bundle with an optional retry intent for this flow's authorize
                // URI.
                return InAppWebViewDelegate.this.buildErrorBundle(result, authorizeUri);
            }

            @Override
            protected void doPrepare(
                             DelegateStateMachine delegStateMachine) throws SsoProtocolException {
                // Checks run in order: security check, usable state, sign-in completeness of the
                // request, non-empty scope, and the rejected access_type=game option; after all of
                // them pass, preparation still ends by throwing UnsupportedOperationException with
                // the no-longer-supported message.
                SsoSecurityChecker.getInstance().check();

                switch (delegStateMachine.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(delegStateMachine.getState().name());
                    default:
                        break;
                }

                if (!authRequest.isCompleteForSignIn()) {
                    throw new IllegalArgumentException();
                }

                if (TextUtils.isEmpty(scope)) {
                    throw new IllegalArgumentException();
                }

                if (requestParams.hasParameter("access_type",
                                    "game")) {
                    throw new UnsupportedOperationException();
                }

                throw new UnsupportedOperationException("This API is no longer supported.");
            }

            @Override
            protected Bundle handleResult(DelegateStateMachine dsm, Object result) {
                // Returns the Bundle as is, with no state change, unlike signInWithPrompt and
                // addAccount.
                return (Bundle) result;
            }
        });
    }

    /**
     * Marks success and puts the given string under KEY_AUTHTOKEN; signIn passes the authorization
     * code here.
     */
    private static Bundle createTokenBundle(final String token) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);

        return bundle;
    }

    @Override
    public AccountManagerFuture<Bundle> signInWithPrompt(final boolean forceRefresh,
                                                            final Activity activity,
                                                            final String clientId,
                                                            final String promptType,
                                                            final String clientSecret,
                                                            final String communicationId,
                                                            final String scope,
                                                            final Bundle customProperties,
                                                            AccountManagerCallback<Bundle> activityCallback, Handler handler
                                                            ) throws SsoException {
        // Tries three sources in order and stops at the first that yields a TokenResult: the
        // refresh token saved for this base URL, a session token found in the cookies, then the
        // web view followed by a code exchange. Whatever the source, the sign-in result is
        // derived, the account id set and the new refresh token saved, so the next call can
        // succeed in the first step.
        ensureActive();
        final String baseUrl = getCurrentUserId();

        final AuthRequest authRequest =
            new AuthRequest(clientId, promptType, communicationId, clientSecret);
        final SsoRequestParams requestParams = new SsoRequestParams();
        requestParams.setClientSecret(scope);
        requestParams.setAppId(resolveAccountId(customProperties));
        requestParams.setOptions(customProperties);
        requestParams.setConfig(getConfig());

        // Always the plain authorize URI; here forceRefresh only skips the refresh-token step, not
        // the cookie step.
        final Uri authorizeUri =
            SsoApiClient.buildAuthorizeUri(baseUrl, "code", authRequest, requestParams);

        return createTask(new ActivityDelegate(getAppContext(), activityCallback, resolveHandler(handler)) {

            @Override
            protected Object doExecute(DelegateStateMachine delegStateMachine)
                    throws OperationCanceledException, SsoRequestException, SsoProtocolException,
                    SsoTimeoutException {
                return performRequest(delegStateMachine);
            }

            protected Bundle performRequest(DelegateStateMachine delegStateMachine)
                    throws OperationCanceledException, SsoRequestException, SsoProtocolException,
                    SsoTimeoutException {

                // One socket factory serves all server calls of this run.
                final SSLSocketFactory factory = createSslSocketFactory(baseUrl);

                TokenResult tokenResult = null;

                // First try the token stored for the signed-in account.
                if (!forceRefresh) {
                    // The account id stored for this base URL is used, together with client id,
                    // secret and scope, to look up the saved refresh token.
                    String accountId =
                        getSessionStore().readSecret(baseUrl);
                    String refreshToken =
                        getSessionStore().restoreSession(baseUrl, accountId, clientId, clientSecret, scope);

                    if (!TextUtils.isEmpty(refreshToken)) {
                        try {
                            // Both a timeout and an error response are tolerated when recoverable,
                            // so a refused refresh token falls through to the cookie step instead
                            // of failing the task.
                            tokenResult = SsoApiClient.requestTokenWithRefreshToken(baseUrl, authRequest, requestParams,
                                                                                    refreshToken, factory);
                        }
                        catch (SsoTimeoutException | SsoErrorResponseException e) {

                            if (!isCancelError(e)) {
                                throw e;
                            }
                        }
                    }
                }

                // Then try the session held in the cookies.
                if (tokenResult == null) {
                    String authCode = null;

                    // Unlike signIn, the cookie string is not sent as is; a session token is
                    // extracted from it, first from the authorize URI's cookies and, if that
                    // yields nothing, from cookies copied to the server URI.
                    String query = getUrlStore().getCookie(authorizeUri);
                    authCode = SsoApiClient.extractSessionToken(query);
                    if (TextUtils.isEmpty(authCode)) {
                        String query2 = storeCookies(SsoApiClient.getCookieUri(baseUrl), SsoApiClient.getServerUri(baseUrl));
                        authCode = SsoApiClient.extractSessionToken(query2);
                    }

                    if (!TextUtils.isEmpty(authCode)) {
                        try {
                            // Only a recoverable timeout is tolerated here; an error response
                            // propagates.
                            tokenResult =
                                SsoApiClient.requestTokenWithSession(baseUrl, authRequest, requestParams, authCode, factory);
                        }
                        catch (SsoTimeoutException e) {

                            if (!isCancelError(e)) {
                                throw e;
                            }
                        }
                    }
                }

                // Finally let the user sign in through the web view.
                if (tokenResult == null) {
                    if (activity == null) {
                        throw new SsoProtocolException(-2131755004);
                    }

                    // The code from the web view is exchanged for tokens with no further fallback;
                    // any failure goes to handleError.
                    String authCode =
                        parseAuthCode(launchActivity(activity, isUnusable(),
                                        authorizeUri, authRequest.getRedirectUri(), requestParams),
                                      requestParams);

                    tokenResult =
                        SsoApiClient.exchangeAuthCode(baseUrl, authRequest, requestParams, authCode, factory);
                }

                SignInResult codeResult = null;
                try {
                    // Derives account name and id from the token result; a missing digest
                    // algorithm is wrapped as a protocol error.
                    codeResult = SsoApiClient.getSignInResult(baseUrl, tokenResult);
                }
                catch (NoSuchAlgorithmException e) {
                    throw new SsoProtocolException(-2146566143, e);
                }
                // Records the account and saves the new refresh token under base URL, account,
                // client and scope, where the first step of the next call without forceRefresh
                // looks it up.
                setAccountId(codeResult.accountId);
                getSessionStore().saveSession(baseUrl, codeResult.accountId, clientId, clientSecret, scope,
                                    tokenResult.refreshToken);

                return buildSuccessBundle(tokenResult, codeResult);
            }

            protected Bundle handleError(DelegateStateMachine delegStateMachine, Exception result)
                    throws Exception {
                return InAppWebViewDelegate.this.buildErrorBundle(result, authorizeUri);
            }

            @Override
            protected void doPrepare(
                             DelegateStateMachine delegStateMachine) throws SsoProtocolException {
                // Same checks as the other flows, but the request must be complete rather than
                // complete for sign-in, and preparation returns normally once they all pass.
                SsoSecurityChecker.getInstance().check();

                switch (delegStateMachine.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(delegStateMachine.getState().name());
                    default:
                        break;
                }

                if (!authRequest.isComplete()) {
                    throw new IllegalArgumentException();
                }

                if (TextUtils.isEmpty(scope)) {
                    throw new IllegalArgumentException();
                }

                if (requestParams.hasParameter("access_type",
                                    "game")) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            protected Object handleResult(DelegateStateMachine dsm, Object result) {
                Bundle bundle = (Bundle) result;
                // Bundles without a true KEY_BOOLEAN_RESULT are returned without a state change.
                if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    dsm.setState(DelegateStateId.SignedIn, null);
                }
                return result;
            }
        });
    }

    /**
     * <p>
     * Internal Sign-in flow.
     * </p>
     * @param activity will be used to prompt user for inputting password.
     */
    @Override
    public AccountManagerFuture<Bundle> addAccount(final Activity activity,
                                                      final String clientId,
                                                      final String promptType,
                                                      final String clientSecret, final String communicationId, final String scope,
                                                      final Bundle customProperties,
                                                      AccountManagerCallback<Bundle> activityCallback, Handler handler) throws SsoException {
        // Always uses the login authorize URI and goes straight to the web view, with no
        // refresh-token or cookie step; the returned code is exchanged, the account and refresh
        // token saved, and a success Bundle returned.
        ensureActive();
        final String baseUrl = getCurrentUserId();

        final AuthRequest authRequest =
            new AuthRequest(clientId, promptType, communicationId, clientSecret);
        final SsoRequestParams requestParams = new SsoRequestParams();
        requestParams.setClientSecret(scope);
        requestParams.setAppId(resolveAccountId(customProperties));
        requestParams.setOptions(customProperties);
        requestParams.setConfig(getConfig());

        final Uri authorizeUri =
            SsoApiClient.buildLoginAuthorizeUri(baseUrl, "code", authRequest, requestParams);

        return createTask(new ActivityDelegate(getAppContext(), activityCallback, resolveHandler(handler)) {

            @Override
            protected Object doExecute(DelegateStateMachine delegStateMachine)
                    throws OperationCanceledException, SsoRequestException, SsoProtocolException,
                    SsoTimeoutException {
                return performRequest(delegStateMachine);
            }

            protected Bundle performRequest(DelegateStateMachine delegStateMachine)
                    throws OperationCanceledException, SsoRequestException, SsoProtocolException,
                    SsoTimeoutException {
                // The web view runs before the socket factory is created, so a cancelled web view
                // (null Bundle) ends the task before any network call.
                String authCode = parseAuthCode(launchActivity(activity, isUnusable(), authorizeUri,
                                                  authRequest.getRedirectUri(), requestParams), requestParams);

                final SSLSocketFactory factory = createSslSocketFactory(baseUrl);

                final TokenResult tokenResult =
                    SsoApiClient.exchangeAuthCode(baseUrl, authRequest, requestParams, authCode, factory);

                SignInResult codeResult = null;
                try {
                    codeResult = SsoApiClient.getSignInResult(baseUrl, tokenResult);
                }
                catch (NoSuchAlgorithmException e) {
                    throw new SsoProtocolException(-2146566143, e);
                }
                setAccountId(codeResult.accountId);
                getSessionStore().saveSession(baseUrl, codeResult.accountId, clientId, clientSecret,
                                    scope, tokenResult.refreshToken);

                return buildSuccessBundle(tokenResult, codeResult);
            }

            protected Bundle handleError(DelegateStateMachine delegStateMachine, Exception result)
                    throws Exception {
                return InAppWebViewDelegate.this.buildErrorBundle(result, authorizeUri);
            }

            @Override
            protected void doPrepare(
                             DelegateStateMachine delegStateMachine) throws SsoProtocolException {
                // Unlike signInWithPrompt, a missing activity is rejected during preparation, and
                // once every check passes preparation ends by throwing
                // UnsupportedOperationException.
                SsoSecurityChecker.getInstance().check();

                switch (delegStateMachine.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(delegStateMachine.getState().name());
                    default:
                        break;
                }

                if (!authRequest.isComplete()) {
                    throw new IllegalArgumentException();
                }

                if (TextUtils.isEmpty(scope)) {
                    throw new IllegalArgumentException();
                }

                if (activity == null) {
                    throw new SsoProtocolException(-2131755004);
                }

                if (requestParams.hasParameter("access_type",
                                    "game")) {
                    throw new UnsupportedOperationException();
                }

                throw new UnsupportedOperationException("This API is no longer supported.");
            }

            @Override
            protected Object handleResult(DelegateStateMachine dsm, Object result) {
                Bundle bundle = (Bundle) result;
                // Only a successful Bundle moves the state machine to SignedIn.
                if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    dsm.setState(DelegateStateId.SignedIn, null);
                }
                return result;
            }
        });
    }

    /**
     * Returns the base class result unchanged.
     */
    @Override
    public boolean isSignedInAs(String userId) {
        return super.isSignedInAs(userId);
    }

    /**
     * Supplies the base URL that every flow above passes to SsoApiClient.
     */
    @Override
    public String getCurrentUserId() {
        return super.getCurrentUserId();
    }
}
