/*
 * Connects the client to an SSO service through an explicit service intent and runs each account
 * operation as a ServiceTask queued with createTask. The tasks share one AccountSession, the
 * delegate's account id and its session store. Each task overrides doPrepare to check security,
 * state and arguments, and doExecute to run onExecute, which sends request bundles through
 * getHelper(). handleResult and handleError route to onResult and onSignInError, which map results
 * or move the DelegateStateMachine to SignedIn or SignedOut. A receiver registered in the
 * constructor checks, on each account broadcast, whether the service still reports the same
 * account and signs out if it does not; dispose unregisters it.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.SsoServiceInfo;
import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.config.ConfigRegistry;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.session.account.AccountSession;
import com.draratro.snei.np.android.sso.client.internal.util.LoginOptions;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultMapper;
import com.draratro.snei.np.android.sso.client.internal.util.SsoSecurityChecker;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoResultException;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthRequest;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.io.IOException;
import java.nio.channels.IllegalSelectorException;
import java.util.List;

/**
 * An implementation of an sign-in-delegate that will connect to the SSO service.
 */
public class SignInDelegate extends BaseSsoDelegate {

    // ==============
    // lifecycle values and callbacks
    // ==============

    private final Intent serviceIntent;

    // broadcast receiver
    private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        // The work is handed to a task built by handleAccountBroadcast, so the service call runs
        // inside that task rather than in onReceive itself.
        @Override
        public void onReceive(Context context, Intent intent) {
            handleAccountBroadcast(context, intent);
        }
    };

    /**
     * handles account broadcasts from the service.
     * 
     * @param intent An intent containing account-change info from the SSO service.
     */
    private void handleAccountBroadcast(Context context, Intent intent) {
        // This task has no caller callback; its only visible effect is the state change in
        // onResult when the account no longer matches.
        createTask(new ServiceTask(getAppContext(), getServiceIntent(), null, resolveHandler(null), session) {

            @Override
            protected void doPrepare(DelegateStateMachine stateMachine) {
                // Only Invalidated and Disposed are rejected. In SignedOut, onExecute returns
                // false without contacting the service.
                switch (stateMachine.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalSelectorException();
                    default:
                        break;
                }
            }

            // Returns true only when the delegate is SignedIn, the action is one of the three
            // account actions, and the service reports an empty account or one that differs from
            // the stored id.
            protected Boolean onExecute(final DelegateStateMachine stateMachine)
                    throws AuthenticatorException, OperationCanceledException, IOException {
                boolean test = false; // true iff authentication invalidated
                if (DelegateStateId.SignedIn.equals(stateMachine.getState())) {
                    // no need to test if not signed in

                    // test for invalidation only if certain actions occurred
                    String action = intent.getAction();
                    // Only check for ACCOUNT_REMOVED, ACCOUNT_ADDED and ACCOUNT_CHANGED actions
                    if ("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED".equals(action)
                            || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED".equals(action)
                            || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED".equals(action)) {
                        try {
                            // query and compare the userId
                            String userId = SignInDelegate.this.getCurrentUserId();
                            // Prepare the bundle
                            Bundle bundle = new Bundle();
                            // The current user id is sent under "Pdw", the same key the other
                            // requests use.
                            bundle.putString("Pdw", userId);

                            // Call the API
                            Bundle result = getHelper().sendRequest1(bundle);
                            // Detect any error
                            checkResult(result);
                            // Get the returned account ID
                            String accountId2 = result.getString(AccountManager.KEY_AUTHTOKEN);
                            // Example: a returned value of "" gives true. A returned "b" against a
                            // stored "a" gives true. A returned "a" against a stored "a" gives
                            // false.
                            if (TextUtils.isEmpty(accountId2)) {
                                test = true;
                            } else {
                                test = !accountId2.equals(SignInDelegate.this.getAccountId());
                            }
                        } catch (SsoProtocolException e) {
                            // A failed check counts as still valid, so protocol or API errors
                            // never sign the user out. Other exceptions propagate and are rethrown
                            // by onSignInError.
                            test = false;
                        } catch (ApiException apie) {
                            test = false;
                        }
                    }
                }

                return test;
            }

            // Signs out only when onExecute returned true; the Boolean is returned unchanged
            // either way.
            protected Boolean onResult(DelegateStateMachine stateMachine, Boolean result) {
                // explicitly terminate sign-in session if no longer valid
                if (result) {
                    // take note of old account id
                    final String oldAccountId = SignInDelegate.this.getAccountId();

                    // update the stored IDs
                    SignInDelegate.this.setAccountId(null);

                    // clear the cached session data
                    SignInDelegate.this.getSessionStore().clearSession();

                    // transition the state to SIGNED-OUT
                    final Bundle extras = new Bundle();
                    // The SignedOut transition carries extras with "qOm" set true and a nested
                    // "D7o" bundle holding the old account id under "pl1".
                    extras.putBoolean("qOm", true);
                    final Bundle event = new Bundle();
                    event.putString("pl1", oldAccountId);
                    extras.putBundle("D7o", event);
                    stateMachine.setState(DelegateStateId.SignedOut, extras);
                }

                return result;
            }

            protected Boolean onSignInError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                // Failures are rethrown unmapped, unlike the sign-in tasks, which map them through
                // SsoResultMapper.
                throw e;
            }

            @Override
            protected Object handleResult(DelegateStateMachine stateMachine, Object result) {
                return onResult(stateMachine, (Boolean) result);
            }

            @Override
            protected Object handleError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                return onSignInError(stateMachine, e);
            }

            @Override
            protected Object doExecute(DelegateStateMachine stateMachine)
                    throws AuthenticatorException, OperationCanceledException, IOException {
                return onExecute(stateMachine);
            }

        });
    }

    // ===============
    // values related to sign-in state
    // ===============

    private final AccountSession session;

    /**
     * Constructor.
     * 
     * @param appContext the context of the calling application.
     * @param dependencies the dependent delegates.
     * @param options The operation mode to employ
     * @param callback a callback for the delegate manager
     * @param lp the login options
     */
    public SignInDelegate(Context appContext, List<DelegateDescriptor> dependencies, int options,
            DelegateCallback callback, LoginOptions.Params lp) {
        // Builds the service intent and registers the account receiver before the shared
        // AccountSession is created.
        super(appContext, dependencies, options, callback);

        final SsoServiceInfo config = ConfigRegistry.getConfig();
        // The intent is explicit: the action and class name come from ConfigRegistry, and the
        // package comes from this delegate's descriptor config.
        this.serviceIntent = new Intent(config.getServiceAction());
        this.serviceIntent
                .setComponent(new ComponentName(getDescriptor().getConfig().getPackageName(),
                        config.getServiceClassName()));

        IntentFilter accountReceiverFilter = new IntentFilter();
        accountReceiverFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
        accountReceiverFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        accountReceiverFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
        // The receiver only gets broadcasts from senders holding the named permission. Its three
        // actions are the same ones onExecute in handleAccountBroadcast tests, and dispose must
        // unregister it.
        getAppContext().registerReceiver(this.accountReceiver, accountReceiverFilter,
                "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST", null);
        // A session is single-use exactly when the login options are not reusable.
        final boolean singleUse = !lp.reusable;
        session = AccountSession.create(getAppContext(), singleUse);
    }

    /**
     * Looks for the value inside a nested bundle stored under "3OC", not in options itself. Null
     * options, an empty key or value, and a missing or empty nested bundle all give false.
     * Example: options {"3OC": {"access_type": "game"}} with key "access_type" and value "game"
     * gives true.
     */
    static boolean bundleContainsValue(Bundle options, String key, String value) {
        if (options == null) {
            return false;
        }
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        final Bundle temp = options.getBundle("3OC");
        if (temp == null) {
            return false;
        }
        if (temp.isEmpty()) {
            return false;
        }
        // Calling equals on value keeps a missing key (null string) a plain false.
        return value.equals(temp.getString(key));
    }

    /**
     * Sends an account check to the service and then signs the delegate out: success, and started
     * failures, both clear the account id and the session store.
     */
    @Override
    public AccountManagerFuture<Boolean> verifyAccount(final Activity activity,
            final String accountId, final String psnId,
            final AccountManagerCallback<Boolean> accountCallback, final Handler handler)
            throws SsoException {

        ensureActive();

        // create the background task for verifying the account
        return createTask(new ServiceTask(getAppContext(), getServiceIntent(), accountCallback,
                resolveHandler(handler), session) {

            @Override
            protected void doPrepare(DelegateStateMachine stateMachine) throws SsoProtocolException {
                // pre-check security validity
                SsoSecurityChecker.getInstance().check();

                // pre-check state
                switch (stateMachine.getState()) {
                    // SignedOut is accepted here. The argument check sits in the default branch,
                    // which every state other than the two rejected ones reaches, so empty
                    // accountId or psnId raises IllegalArgumentException.
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                    default:
                        // obtain and validate the arguments.
                        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(psnId)) {
                            throw new IllegalArgumentException();
                        }

                        break;
                }
            }

            protected Boolean onExecute(final DelegateStateMachine stateMachine)
                    throws SsoProtocolException {
                // setup arguments for API call
                AccountSession state = getState();
                String packageName = SignInDelegate.this.getCurrentUserId();
                Bundle request = new Bundle();
                request.putInt("Z3v", 2);
                request.putString("Pdw", packageName);
                request.putString("lFo", accountId);
                request.putString("nzD", psnId);
                // Here "DRm" comes from getAppId(), while the sign-in flows use
                // resolveAccountId(options).
                request.putString("DRm", SignInDelegate.this.getAppId());

                // make the API call
                state.signOut();
                state.start();
                Bundle result = getHelper().sendRequest2(request);
                state.endFlow(result);
                // Always true once the call returns; any failure leaves through the exception path
                // to onSignInError.
                return true;
            }

            // On success the stored id and cached session are cleared before the SignedOut
            // transition, which carries no extras.
            protected Boolean onResult(final DelegateStateMachine stateMachine, Boolean result) {
                // reset sign-in delegate.
                SignInDelegate.this.setAccountId(null);

                // clear the cached session data
                SignInDelegate.this.getSessionStore().clearSession();

                stateMachine.setState(DelegateStateId.SignedOut, null);
                return result;
            }

            // When isStarted() is true, the reset from onResult is applied, then an
            // SsoResultException becomes false and any other exception is rethrown. When it is
            // false, the method returns false without touching state.
            protected Boolean onSignInError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                // reset sign-in delegate.
                if (isStarted()) {
                    SignInDelegate.this.setAccountId(null);

                    // clear the cached session data
                    SignInDelegate.this.getSessionStore().clearSession();

                    stateMachine.setState(DelegateStateId.SignedOut, null);

                    if (e instanceof SsoResultException) {
                        return false;
                    }

                    throw e;
                }

                return false;
            }

            @Override
            protected Object handleResult(DelegateStateMachine stateMachine, Object result) {
                return onResult(stateMachine, (Boolean) result);
            }

            @Override
            protected Object handleError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                return onSignInError(stateMachine, e);
            }

            @Override
            protected Object doExecute(DelegateStateMachine stateMachine)
                    throws SsoProtocolException {
                return onExecute(stateMachine);
            }
        });

    }

    /**
     * Builds the AuthRequest with a null second argument and checks it with isCompleteForSignIn,
     * unlike the other flows, which use isComplete.
     */
    @Override
    public AccountManagerFuture<Bundle> signIn(final Activity activity, final String accountId,
            final String rawScope, final String locale, final String clientId,
            final Bundle options,
            final AccountManagerCallback<Bundle> accountCallback, final Handler handler,
            final boolean silent) throws SsoException {
        ensureActive();

        final AuthRequest authRequest = new AuthRequest(accountId, null, locale, rawScope);

        // create the background task for signing in
        return createTask(new ServiceTask(getAppContext(), getServiceIntent(), accountCallback,
                resolveHandler(handler), session) {

            @Override
            protected void doPrepare(DelegateStateMachine stateMachine) throws SsoProtocolException {
                // check security validity
                SsoSecurityChecker.getInstance().check();

                // pre-check state
                switch (stateMachine.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                    default:
                        break;
                }

                // obtain and validate the arguments.
                if (!authRequest.isCompleteForSignIn()) {
                    throw new IllegalArgumentException();
                }

                // Argument and option checks run first, so invalid input is reported as
                // IllegalArgumentException or a plain UnsupportedOperationException before the
                // unconditional one that follows.
                if (TextUtils.isEmpty(clientId)) {
                    throw new IllegalArgumentException();
                }

                // check the option bundle
                if (SignInDelegate.bundleContainsValue(options, "access_type", "game")) {
                    throw new UnsupportedOperationException();
                }
                // this API is no longer supported.
                throw new UnsupportedOperationException("This API is no longer supported.");
            }

            protected Bundle onResult(DelegateStateMachine stateMachine, Bundle result) {
                // Successful bundles are passed through SsoResultMapper, and errors are mapped
                // rather than thrown.
                return SsoResultMapper.map(result);
            }

            protected Bundle onSignInError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                return SsoResultMapper.mapError(e);
            }

            @Override
            protected Object handleResult(DelegateStateMachine stateMachine, Object result) {
                return onResult(stateMachine, (Bundle) result);
            }

            @Override
            protected Object handleError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                return onSignInError(stateMachine, e);
            }

            @Override
            protected Object doExecute(DelegateStateMachine stateMachine)
                    throws AuthenticatorException, OperationCanceledException,
                    SsoProtocolException, IOException {
                return onExecute(stateMachine);
            }

            // Sends sendRequest4. If the service returns an ApiException with an intent and an
            // activity is available, it runs that activity and repeats sendRequest4, then exposes
            // "3Rc" as the auth token.
            protected Bundle onExecute(final DelegateStateMachine stateMachine)
                    throws AuthenticatorException, OperationCanceledException,
                    SsoProtocolException, IOException {
                try {
                    // Step 1: setup arguments for API call
                    AccountSession state = getState();
                    String packageName = SignInDelegate.this.getCurrentUserId();
                    Bundle request = new Bundle();
                    request.putInt("Z3v", 2);
                    request.putString("Pdw", packageName);
                    request.putString("QVd", clientId);
                    // "DRm" and "QVd" are put before the options merge, so option entries can
                    // replace them, as well as "Z3v" and "Pdw". "lFo", "nzD" and "RLN" are put
                    // afterwards and always win.
                    request.putString("DRm", SignInDelegate.this.resolveAccountId(options));
                    if (options != null) {
                        request.putAll(options);
                    }
                    request.putString("lFo", accountId);
                    request.putString("nzD", locale);
                    request.putString("RLN", rawScope);

                    // "zqq" is only added when silent is true; otherwise the key is left to
                    // whatever options supplied.
                    if (silent) {
                        request.putBoolean("zqq", silent);
                    }

                    // Step 2: make the API call
                    state.authorizeByCode();
                    state.start();
                    Bundle result = getHelper().sendRequest4(request);
                    state.endFlow(result);

                    Intent intent = null;
                    // check for errors
                    try {
                        checkResult(result);
                    } catch (ApiException e) {
                        intent = e.getExtras().getParcelable("intent");
                        // The error is absorbed only when both an intent and an activity exist;
                        // otherwise the outer catch turns it into an error bundle.
                        if (intent == null || activity == null) {
                            throw e;
                        }
                        // invalidate the result as this indicates the intent needs to be
                        // started.
                        result = null;
                    }

                    // Step 2a: user action is needed in order to sign-in
                    if (result == null) {
                        // After the activity result passes checkResult, sendRequest4 is repeated
                        // with "zqq" forced to false, overriding silent and any value from
                        // options.
                        state.authorize();
                        state.start();
                        result = getHelper().startServiceActivity(activity, intent);
                        state.endFlow(result);

                        checkResult(result);
                        state.authorizeByCode();
                        request.putBoolean("zqq", false);
                        state.start();
                        result = getHelper().sendRequest4(request);
                        state.endFlow(result);

                        checkResult(result);
                    }

                    // Step 3: copy the returned "3Rc" value to the authtoken key
                    if (result.containsKey("3Rc")) {
                        result.putString(AccountManager.KEY_AUTHTOKEN, result
                                .getString("3Rc"));
                    }

                    return result;
                } catch (ApiException e) {
                    Logger.verbose("SsoSvc", "authorize.onExecute", e);
                    // Unlike AccessTokenDelegate, the caller's activity is passed to
                    // buildErrorBundle.
                    return buildErrorBundle(e, activity);
                }
            }
        });
    }

    /**
     * The AuthRequest takes (accountId, rawScope, clientId, locale), and psnId must be non-empty.
     * doPrepare ends with an unconditional UnsupportedOperationException after its checks.
     */
    @Override
    public AccountManagerFuture<Bundle> addAccount(final Activity activity,
            final String accountId, final String rawScope, final String locale,
            final String clientId, final String psnId, final Bundle options,
            final AccountManagerCallback<Bundle> accountCallback, final Handler handler)
            throws SsoException {
        ensureActive();

        // ================
        // extract and verify sign-in arguments
        // ================
        final AuthRequest authRequest = new AuthRequest(accountId, rawScope, clientId, locale);

        // create the background task for signing in
        return createTask(new ServiceTask(getAppContext(), getServiceIntent(), accountCallback,
                resolveHandler(handler), session) {

            @Override
            protected void doPrepare(DelegateStateMachine stateMachine) throws SsoProtocolException {
                // check security validity
                SsoSecurityChecker.getInstance().check();

                // pre-check state
                switch (stateMachine.getState()) {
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

                if (TextUtils.isEmpty(psnId)) {
                    throw new IllegalArgumentException();
                }

                // check the option bundle
                if (SignInDelegate.bundleContainsValue(options, "access_type", "game")) {
                    throw new UnsupportedOperationException();
                }
                // this API is no longer supported.
                throw new UnsupportedOperationException("This API is no longer supported.");
            }

            // Moves to SignedIn with the result as extras only when "booleanResult" is true; the
            // bundle is mapped in either case.
            protected Bundle onResult(DelegateStateMachine stateMachine, Bundle result) {
                if (result.getBoolean("booleanResult")) {
                    // change state to signed-in.
                    stateMachine.setState(DelegateStateId.SignedIn, result);
                }

                return SsoResultMapper.map(result);
            }

            protected Bundle onSignInError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                return SsoResultMapper.mapError(e);
            }

            @Override
            protected Object handleResult(DelegateStateMachine stateMachine, Object result) {
                return onResult(stateMachine, (Bundle) result);
            }

            @Override
            protected Object handleError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                return onSignInError(stateMachine, e);
            }

            @Override
            protected Object doExecute(DelegateStateMachine stateMachine)
                    throws AuthenticatorException, OperationCanceledException,
                    SsoProtocolException, IOException {
                return onExecute(stateMachine);
            }

            // Sends sendRequest5 with "zqq" true, then requires the service to ask for an
            // activity. After that activity it may send sendRequest7, and it finally stores the
            // account id and session value.
            protected Bundle onExecute(final DelegateStateMachine stateMachine)
                    throws AuthenticatorException, OperationCanceledException,
                    SsoProtocolException, IOException {
                try {
                    // Step 1: setup arguments for API call
                    AccountSession state = getState();
                    String packageName = SignInDelegate.this.getCurrentUserId();
                    Bundle request = new Bundle();
                    request.putInt("Z3v", 2);
                    request.putString("Pdw", packageName);
                    request.putString("QVd", psnId);
                    request.putString("DRm", SignInDelegate.this.resolveAccountId(options));
                    if (options != null) {
                        request.putAll(options);
                    }
                    request.putString("lFo", accountId);
                    request.putString("uRs", rawScope);
                    request.putString("nzD", clientId);
                    request.putString("RLN", locale);
                    request.putBoolean("zqq", true);

                    // Step 2: make the API call
                    state.accessTokenByAuthCode();
                    state.start();
                    Bundle result = getHelper().sendRequest5(request);
                    state.endFlow(result);

                    // check for errors
                    try {
                        // A result that passes checkResult is not accepted as-is: an
                        // SsoProtocolException follows, so the code after the try is only reached
                        // by way of the catch block.
                        checkResult(result);

                        // user action is expected to be requested here
                        throw new SsoProtocolException(-1895825153);
                    } catch (ApiException e) {
                        // Step 3a: user action is needed in order to sign-in
                        Intent intent = e.getExtras().getParcelable("intent");

                        // The activity round trip needs both the service's intent and a caller
                        // activity; without either, the ApiException becomes an error bundle.
                        if (intent == null || activity == null) {
                            throw e;
                        }

                        state.authorize();
                        state.start();
                        result = getHelper().startServiceActivity(activity, intent);
                        state.endFlow(result);

                        checkResult(result);

                        // further processing is needed when "3Rc" is returned
                        if (result.containsKey("3Rc")) {
                            state.accessTokenByServerCode();
                            request.putString("3Rc", result
                                    .getString("3Rc"));
                            state.start();

                            result = getHelper().sendRequest7(request);
                            state.endFlow(result);

                            checkResult(result);
                        }
                    }

                    // Step 3b: store the returned account id
                    final String currentLoginName = result.getString("pl1");
                    // The account id comes from "pl1" of the last successful result.
                    SignInDelegate.this.setAccountId(currentLoginName);

                    // Step 3c: cache the returned session data
                    final String temp = result
                            .getString("adh");
                    // The session key (packageName, login name, accountId, locale, psnId) uses the
                    // same positions signInWithPrompt restores with, so a session cached here can
                    // serve its quiet path when the same arguments are given.
                    SignInDelegate.this.getSessionStore().saveSession(packageName, currentLoginName,
                            accountId, locale, psnId, temp);

                    // Step 4: return the API call results.
                    return result;
                } catch (ApiException e) {
                    Logger.verbose("SsoSvc", "signInAsAnotherAccount.onExecute", e);
                    return buildErrorBundle(e, activity);
                }
            }
        });
    }

    /**
     * With prompt false, it first tries a cached session (sendRequest1, then sendRequest6). It
     * then falls back to sendRequest3, and finally to a service activity plus an optional
     * sendRequest7. Each stage runs only when the previous one left result null.
     */
    @Override
    public AccountManagerFuture<Bundle> signInWithPrompt(final boolean prompt,
            final Activity activity, final String accountId, final String rawScope,
            final String locale, final String clientId, final String psnId, final Bundle options,
            final AccountManagerCallback<Bundle> accountCallback, final Handler handler)
            throws SsoException {
        ensureActive();

        // ================
        // extract and verify sign-in arguments
        // ================
        final AuthRequest authRequest = new AuthRequest(accountId, rawScope, clientId, locale);

        // create the background task for signing in
        return createTask(new ServiceTask(getAppContext(), getServiceIntent(), accountCallback,
                resolveHandler(handler), session) {

            @Override
            protected void doPrepare(DelegateStateMachine stateMachine) throws SsoProtocolException {
                // check security validity
                SsoSecurityChecker.getInstance().check();

                // pre-check state
                switch (stateMachine.getState()) {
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

                if (TextUtils.isEmpty(psnId)) {
                    throw new IllegalArgumentException();
                }

                // check the option bundle
                if (SignInDelegate.bundleContainsValue(options, "access_type", "game")) {
                    // Unlike signIn and addAccount, doPrepare here can finish without throwing
                    // once all checks pass.
                    throw new UnsupportedOperationException();
                }
            }

            protected Bundle onResult(DelegateStateMachine stateMachine, Bundle result) {
                if (result.getBoolean("booleanResult")) {
                    // change state to signed-in.
                    stateMachine.setState(DelegateStateId.SignedIn, result);
                }

                return SsoResultMapper.map(result);
            }

            protected Bundle onSignInError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                return SsoResultMapper.mapError(e);
            }

            @Override
            protected Object handleResult(DelegateStateMachine stateMachine, Object result) {
                return onResult(stateMachine, (Bundle) result);
            }

            @Override
            protected Object handleError(DelegateStateMachine stateMachine, Exception e)
                    throws Exception {
                return onSignInError(stateMachine, e);
            }

            @Override
            protected Object doExecute(DelegateStateMachine stateMachine)
                    throws AuthenticatorException, OperationCanceledException,
                    SsoProtocolException, IOException {
                return onExecute(stateMachine);
            }

            protected Bundle onExecute(final DelegateStateMachine stateMachine)
                    throws AuthenticatorException, OperationCanceledException,
                    SsoProtocolException, IOException {
                try {
                    // Step 1: setup arguments for API call
                    AccountSession state = getState();
                    // The user id is both the "Pdw" request value and the first session-store key.
                    String userId = SignInDelegate.this.getCurrentUserId();
                    Bundle request = new Bundle();
                    request.putInt("Z3v", 2);
                    request.putString("Pdw", userId);
                    request.putString("QVd", psnId);
                    request.putString("DRm", SignInDelegate.this.resolveAccountId(options));
                    if (options != null) {
                        request.putAll(options);
                    }
                    request.putString("lFo", accountId);
                    request.putString("uRs", rawScope);
                    request.putString("nzD", clientId);
                    request.putString("RLN", locale);

                    Bundle result = null;
                    Intent intent = null;
                    // Step 2: make the API call
                    if (!prompt) {
                        // decide whether to sign in quietly
                        Bundle prepare = getHelper().sendRequest1(request);
                        // A failing preparatory request ends the whole flow through the outer
                        // catch; it does not fall through to step 2b.
                        checkResult(prepare);

                        // KEY_AUTHTOKEN from the preparatory call is used as the user name, both
                        // for the cache lookup and as "pl1" in the cached request.
                        String userName = prepare.getString(AccountManager.KEY_AUTHTOKEN);
                        String cachedValue = SignInDelegate.this.getSessionStore().restoreSession(userId,
                                userName, accountId, locale, psnId);
                        // An empty or missing cached value skips step 2a and leaves result null
                        // for step 2b.
                        if (!TextUtils.isEmpty(cachedValue)) {
                            // Step 2a: make the API call with the cached value
                            state.refreshByRefreshToken();
                            request.putString("adh", cachedValue);
                            request.putString("pl1", userName);
                            state.start();
                            result = getHelper().sendRequest6(request);
                            state.endFlow(result);

                            // check for errors
                            try {
                                checkResult(result);
                            } catch (ApiException e) {
                                intent = e.getExtras().getParcelable("intent");
                                // Only an intent is needed to absorb this error; the activity is
                                // checked later, in step 2b, before any activity is started.
                                if (intent == null) {
                                    throw e;
                                }

                                // capture "Dsn" if sent from service.
                                if (!TextUtils.isEmpty(result.getString("Dsn"))) {
                                    request.putString("Dsn",
                                            result.getString("Dsn"));
                                }

                                result = null;
                            }
                        }
                    }

                    // Runs when prompt is true, when no cached value was found, or when step 2a
                    // was absorbed. Example: prompt false, cached value "v", sendRequest6 fails
                    // with an intent, then sendRequest3 succeeds and step 2c is skipped.
                    if (result == null) {
                        // Step 2b: re-attempt a SSO service sign-in.
                        state.accessTokenByServiceToken();
                        state.start();
                        result = getHelper().sendRequest3(request);
                        state.endFlow(result);

                        // check for errors
                        try {
                            checkResult(result);
                        } catch (ApiException e) {
                            // This intent replaces any intent kept from step 2a, so step 2c starts
                            // the one from the latest failure.
                            intent = e.getExtras().getParcelable("intent");
                            if (intent == null || activity == null) {
                                throw e;
                            }

                            // intent needs to be started
                            // capture "Dsn" if sent from service.
                            if (!TextUtils.isEmpty(result.getString("Dsn"))) {
                                request.putString("Dsn",
                                        result.getString("Dsn"));
                            }
                            result = null;
                        }
                    }

                    // Only reachable from step 2b's catch, which has already required a non-null
                    // intent and activity.
                    if (result == null) {
                        // Step 2c: user action is needed in order to sign-in
                        state.authorize();
                        state.start();
                        result = getHelper().startServiceActivity(activity, intent);
                        state.endFlow(result);

                        checkResult(result);

                        // capture "Dsn" if sent from service.
                        if (TextUtils.isEmpty(request.getString("Dsn"))) {
                            request.putString("Dsn", result.getString("Dsn"));
                        }

                        // further processing is needed when "3Rc" is returned
                        if (result.containsKey("3Rc")) {
                            // As in addAccount, "3Rc" triggers an extra sendRequest7 with the same
                            // request, which now carries any "Dsn" collected so far.
                            state.accessTokenByServerCode();
                            request.putString("3Rc", result
                                    .getString("3Rc"));
                            state.start();

                            result = getHelper().sendRequest7(request);
                            state.endFlow(result);
                            checkResult(result);
                        }
                    }

                    // Step 3: store the returned account id
                    final String currentLoginName = result.getString("pl1");
                    // Whichever stage succeeded, "pl1" and "adh" from its result become the new
                    // account id and the cached session for later quiet sign-ins.
                    SignInDelegate.this.setAccountId(currentLoginName);

                    // Step 3a: cache the returned session data
                    final String temp = result
                            .getString("adh");
                    SignInDelegate.this.getSessionStore().saveSession(userId, currentLoginName,
                            accountId, locale, psnId, temp);
                    // Step 4: return the API call result.
                    return result;
                } catch (ApiException e) {
                    Logger.verbose("SsoSvc", "signIn.onExecute", e);
                    // Any ApiException not absorbed above, including from the preparatory request,
                    // becomes an error bundle built with the caller's activity.
                    return buildErrorBundle(e, activity);
                }
            }
        });
    }

    // ================
    // Sign-in delegate API implementations
    // ================

    @Override
    public ClientType getClientType() {
        return ClientType.SSO_SERVICE;
    }

    @Override
    public boolean isSignedInAs(String username) {
        return super.isSignedInAs(username);
    }

    @Override
    public void dispose() {
        // The receiver is unregistered only while the state is not yet Disposed, so repeated
        // dispose calls do not unregister it twice.
        if (!DelegateStateId.Disposed.equals(getState())) {
            // if not already disposed, remove the account broadcast receiver
            final Context appContext = getAppContext();
            appContext.unregisterReceiver(this.accountReceiver);
        }

        super.dispose();
    }

    @Override
    public String getCurrentUserId() {
        return super.getCurrentUserId();
    }

    protected Intent getServiceIntent() {
        // Every task receives this same intent instance, built once in the constructor.
        return serviceIntent;
    }
}
