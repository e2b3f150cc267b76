/*
 * Runs a token request for a delegate that is already signed in, as a ServiceTask. doPrepare
 * rejects bad state, an incomplete AuthRequest, an empty appId and "game" access options before
 * any service call. onExecute builds one request bundle and first tries it with a session value
 * cached in the delegate's session store (sendRequest6). It falls back to sendRequest3 when no
 * cached value exists or the service answers with an intent. The final result's account id and
 * session value are written back to the SignInDelegate, and results and errors are turned into
 * bundles by SsoResultMapper.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.session.account.AccountSession;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultMapper;
import com.draratro.snei.np.android.sso.client.internal.util.SsoSecurityChecker;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthRequest;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.io.IOException;

/**
 * A task for operations concerning access token. It can only run while the delegate is
 * signed in.
 */
class AccessTokenDelegate extends ServiceTask {

    /**
     * These fields are the task's inputs, read by doPrepare and onExecute; authRequest and
     * signInDelegate are dereferenced without null checks, so both must be assigned before the
     * task runs.
     */
    AuthRequest authRequest;
    String accountId;
    String clientId;
    String scope;
    String redirectUri;
    Bundle options;
    String appId;
    SignInDelegate signInDelegate;

    /**
     * The checks run in a fixed order: security check, then state, then arguments, then options.
     * SignedOut, Invalidated and Disposed raise IllegalStateException; any other state passes. An
     * incomplete authRequest or an empty appId raises IllegalArgumentException.
     */
    @Override
    protected void doPrepare(DelegateStateMachine stateMachine) throws SsoProtocolException {
        // check security validity
        SsoSecurityChecker.getInstance().check();

        // pre-check state
        switch (stateMachine.getState()) {
            case SignedOut:
            case Invalidated:
            case Disposed:
                throw new IllegalStateException();
            default:
                break;
        }

        // obtain and validate the arguments.
        if (!authRequest.isComplete()) {
            throw new IllegalArgumentException();
        }

        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException();
        }

        // check the option bundle
        if (SignInDelegate.bundleContainsValue(options, "access_type", "game")) {
            // Reached when options hold a nested bundle under "3OC" whose "access_type" string is
            // "game"; the rules are in SignInDelegate.bundleContainsValue.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    protected Object doExecute(DelegateStateMachine stateMachine) throws AuthenticatorException,
            OperationCanceledException, SsoProtocolException, IOException {
        return onExecute(stateMachine);
    }

    /**
     * Returns the service result bundle on success, or an error bundle for any ApiException; other
     * exception types leave the method and reach handleError. Each service call is bracketed by a
     * flow call on the AccountSession, start(), and endFlow(result).
     */
    protected Bundle onExecute(DelegateStateMachine stateMachine) throws AuthenticatorException,
            OperationCanceledException, SsoProtocolException, IOException {
        try {
            AccountSession state = getState();
            // The current user id, stored here under the name packageName, is sent as "Pdw" and is
            // the first key of every session-store read and write below.
            String packageName = signInDelegate.getCurrentUserId();

            // Step 1: setup arguments for API call
            Bundle args = new Bundle();
            args.putInt("Z3v", 2);
            args.putString("Pdw", packageName);
            // Options are merged after "Z3v" and "Pdw", so an option with either key replaces
            // them. The keys put after the merge always override options.
            if (options != null) {
                args.putAll(options);
            }

            // The session lookup key is (packageName, name, accountId, scope, appId), the same
            // positions saveSession uses below, so a value saved by one call can be restored by
            // the next.
            java.lang.String name = signInDelegate.getSessionStore().readSecret(packageName);
            java.lang.String cachedValue = signInDelegate.getSessionStore().restoreSession(packageName, name,
                    accountId, scope, appId);

            args.putString("lFo", accountId);
            args.putString("uRs", redirectUri);
            args.putString("nzD", clientId);
            args.putString("RLN", scope);

            args.putString("DRm",
                    signInDelegate.resolveAccountId(options));
            args.putString("QVd", appId);

            // A null result means no usable answer yet, and it is what sends control into step 2b.
            Bundle result = null;
            // Step 2: make the API call
            if (!TextUtils.isEmpty(cachedValue)) {
                // Step 2a: make the API call with the cached value
                state.refreshByRefreshToken();
                args.putString("adh", cachedValue);
                args.putString("pl1", name);
                state.start();
                result = getHelper().sendRequest6(args);
                state.endFlow(result);

                // check for errors
                try {
                    checkResult(result);
                } catch (ApiException e) {
                    // Only an ApiException whose extras contain "intent" is absorbed here. For
                    // example, if the cached request fails and the extras carry an intent, result
                    // becomes null and the flow retries with sendRequest3. Without an intent the
                    // exception is rethrown to the outer catch. No activity is checked because
                    // this task never starts one.
                    if (!e.getExtras().containsKey("intent")) {
                        throw e;
                    }

                    // capture "Dsn" if sent from service.
                    if (!TextUtils.isEmpty(result.getString("Dsn"))) {
                        // Forwarding "Dsn" lets the fallback request carry the value the failed
                        // cached request returned.
                        args.putString("Dsn", result.getString("Dsn"));
                    }

                    result = null;
                }
            }

            // Step 2b: re-attempt a SSO service sign-in.
            if (result == null) {
                // Also runs directly when no cached value was found.
                state.accessTokenByServiceToken();
                state.start();
                result = getHelper().sendRequest3(args);
                state.endFlow(result);

                // check for errors
                checkResult(result);
            }

            // confirm values returned from service.
            name = result.getString("pl1");
            // These values come from whichever request produced the final result. The stored name
            // is replaced by "pl1", and the new "adh" value overwrites the cached session for the
            // next call.
            signInDelegate.setAccountId(name);

            cachedValue = result.getString("adh");
            signInDelegate.getSessionStore().saveSession(packageName, name, accountId, scope,
                    appId, cachedValue);

            return result;
        } catch (ApiException e) {
            Logger.verbose("SsoSvc", "getAccessToken.onExecute", e);
            // A null activity is passed because this task has no activity to resume from, so
            // onExecute returns a Bundle instead of throwing.
            return buildErrorBundle(e, null);
        }
    }

    /**
     * Successful bundles are passed through SsoResultMapper before reaching the caller.
     */
    protected Bundle onResult(DelegateStateMachine stateMachine, Bundle result) {
        return SsoResultMapper.map(result);
    }

    @Override
    protected Object handleError(DelegateStateMachine stateMachine, Exception e) throws Exception {
        return onSignInError(stateMachine, e);
    }

    @Override
    protected Object handleResult(DelegateStateMachine stateMachine, Object result) {
        // The cast holds because every path through onExecute that returns gives a Bundle.
        return onResult(stateMachine, (Bundle) result);
    }

    protected Bundle onSignInError(DelegateStateMachine stateMachine, Exception e) throws Exception {
        // Errors are mapped into a result rather than rethrown.
        return SsoResultMapper.mapError(e);
    }

    protected AccessTokenDelegate(Context context, Intent intent, AccountManagerCallback<Bundle> callback,
            Handler mainHandler, AccountSession state) {
        super(context, intent, callback, mainHandler, state);
    }

}
