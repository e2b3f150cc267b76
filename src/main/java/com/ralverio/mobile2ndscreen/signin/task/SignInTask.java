/*
 * Runs one sign-in, silent sign-in or sign-out against the shared AuthManager and reports how it
 * ended. start() runs compute() on the thread pool. compute() first applies guard checks that can
 * finish early, then starts one AuthManager call and blocks on a one-shot latch. The latch is
 * released by the matching success or error callback, or by cancel(). The callbacks leave an
 * intermediate code in the shared state object; compute() turns it into result, statusCode and
 * errorCode, calling buildLoginResult or applyAuthError where needed. Its finally block always
 * copies the outcome into extras.
 */
package com.ralverio.mobile2ndscreen.signin.task;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.AuthConfigManager;
import com.ralverio.companionutil.CompanionUtilDetailedException;
import com.ralverio.companionutil.ExceptionCallback;
import com.ralverio.companionutil.api.AccountInfo;
import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.companionutil.api.AuthResult;
import com.ralverio.companionutil.api.UserInfo;
import com.ralverio.companionutil.api.UserInfoClient;
import com.ralverio.mobile2ndscreen.image.StringUtils;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.support.PermissionHelper;
import com.ralverio.mobile2ndscreen.support.SignInUserStore;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.SsoResultHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that runs one sign-in, silent sign-in or sign-out through AuthManager, waits for
 * its callback and publishes the outcome in extras.
 */
public class SignInTask extends TaskBase {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "d";

    /**
     * Count of one, so the first countDown from any callback or from cancel() releases compute();
     * later countDowns have no effect, which makes each task instance good for one operation.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Held weakly so the task does not keep the activity from being collected; a cleared or
     * finishing activity makes both success callbacks stop early.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Server host captured at construction; the finally block of compute() compares it with the
     * current host to set "matchAccount".
     */
    private String initialAccountId;
    /**
     * User-info client named by the bundle's "npName" string; buildLoginResult queries it and
     * cancel() disconnects it.
     */
    private UserInfoClient sessionInfo;
    /**
     * Created at the start of compute(), written by the callbacks, read after the latch opens, and
     * replaced wholesale by buildLoginResult on success.
     */
    private SignInState state;
    private boolean signOut = false;
    /**
     * Passed to SignInUserStore.isSignedInUser on the silent path.
     */
    private boolean isCallerSet = false;

    /**
     * Defaults to true when the bundle lacks the key; false selects the silent path, which cannot
     * sign out.
     */
    private boolean launchBrowser = false;
    private boolean forceAuth = false;
    /**
     * Only matters when signing out with launchBrowser set: it chooses signOutWithAccount over
     * signOutAll.
     */
    private boolean signinAsAnotherUser = false;
    /**
     * When false, "matchAccount" is reported as true whatever the server host did.
     */
    private boolean isSignin = false;
    /**
     * Carries both the intermediate callback code (state) and the final values that compute()
     * copies into extras; errorCode starts at -1 and serverType at "other".
     */
    private static class SignInState {
        public int result = 0;
        public int statusCode = 0;
        public int errorCode = -1;
        // outcome reported by the account manager callbacks, read after the latch is released
        public int state = 0;
        public String serverType = "other";
        /**
         * Non-null defaults, so applyAuthError and the read of appInfo.appName in the finally
         * block have an object even when no callback or WebView check filled them.
         */
        public AuthResult signInResponse = new AuthResult();
        public AccountInfo accountInfo = new AccountInfo();
        public DeviceUtil2.WebViewInfo appInfo = new DeviceUtil2.WebViewInfo();
    }

    /**
     * Shared by signInWithUi, signInSilently and signOutWithAccount. It classifies the AuthResult
     * into code 7 (intent needed), 0 (canceled), 1 (not retryable, account fields copied) or 8
     * (response kept for applyAuthError).
     */
    private final AccountManagerCallback<Bundle> signInCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            DebugLog.logDebug(TAG, "signin callback start");

            try {
                // Returning here still counts the latch down (finally), so compute() goes on with
                // state 0, a cancel.
                Activity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    DebugLog.logWarning(TAG, "callback ignore on isFinishing");
                    return;
                }

                // Preset so that an unchecked exception escaping below still leaves a code that
                // compute() sends to applyAuthError, since finally releases the latch anyway.
                state.state = 8;
                AuthResult result = new AuthResult();
                result.parse(future);

                if (future != null) {
                    try {
                        // OperationCanceledException is caught here, so classification still runs;
                        // AuthenticatorException and IOException reach the outer catches and
                        // become codes 4 and 5.
                        Bundle bundle = future.getResult();
                        DebugLog.logDebug(TAG, "bundle" + (bundle != null ? bundle.keySet() : null));
                        new SsoResultHandler((Context) activityRef.get()).handle(bundle);
                    } catch (OperationCanceledException e) {
                        DebugLog.logDebug(TAG, "OperationCanceledException:" + e);
                    }
                }

                // The checks are ordered: a result that carries an intent gets 7 even if it is
                // also canceled or not retryable.
                if (result.hasIntent()) {
                    DebugLog.logWarning(TAG, "need to signin with UI");
                    state.state = 7;
                } else if (result.isCanceled()) {
                    DebugLog.logDebug(TAG, "isCancelled true");
                    state.state = 0;
                } else if (!result.isRetryable()) {
                    // Only this branch leads compute() to buildLoginResult, which uses accountId
                    // for the user-info lookup and token for saving.
                    state.accountInfo.accountId = result.getAccessToken();
                    state.accountInfo.accountType = result.getExpirationDate();
                    state.accountInfo.token = result.getDigest();
                    state.state = 1;
                } else {
                    state.state = 8;
                    state.signInResponse = result;
                }
            } catch (AuthenticatorException e) {
                DebugLog.logError(TAG, e);
                state.state = 4;
            } catch (IOException e) {
                DebugLog.logError(TAG, e);
                state.state = 5;
            } finally {
                latch.countDown();
            }
        }
    };

    /**
     * Error path for the same three calls; it maps the exception type to code 2, 3 or 6, and
     * releases the latch so compute() stops waiting.
     */
    private final ExceptionCallback signInErrorCallback = new ExceptionCallback() {
        @Override
        public void onException(Exception exception) {
            DebugLog.logError(TAG, exception);

            if (exception instanceof PackageManager.NameNotFoundException) {
                state.state = 2;
            } else if (exception instanceof SecurityException) {
                state.state = 3;
            } else if (exception instanceof SsoException) {
                state.state = 6;
            } else {
                state.state = 6;
            }

            latch.countDown();
        }
    };

    /**
     * Used only by signOutAll. A true result becomes code 9 (result 5 in compute()), and false
     * becomes 10 (result 6). A null Boolean throws NullPointerException when unboxed, and the
     * catch turns that into 10 as well.
     */
    private final AccountManagerCallback<Boolean> signOutCallback = new AccountManagerCallback<Boolean>() {
        @Override
        public void run(AccountManagerFuture<Boolean> future) {
            DebugLog.logDebug(TAG, "signout callback start");

            try {
                // As with sign-in, an early return here still counts the latch down.
                Activity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    DebugLog.logWarning(TAG, "callback ignore on isFinishing");
                    return;
                }

                state.state = 9;
                Boolean result = future.getResult();
                if (result) {
                    state.state = 9;
                } else {
                    state.state = 10;
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, e);
                state.state = 10;
            } finally {
                latch.countDown();
            }
        }
    };
    /**
     * Any sign-out failure becomes code 10, which compute() reports as result 6.
     */
    private final ExceptionCallback signOutErrorCallback = new ExceptionCallback() {
        @Override
        public void onException(Exception exception) {
            DebugLog.logError(TAG, exception);
            state.state = 10;
            latch.countDown();
        }
    };

    /**
     * Reads every option from the bundle, which must not be null. Only launchBrowser defaults to
     * true. The server host is captured here, before any call can change it.
     */
    public SignInTask(Activity activity, TaskResultListener listener, int msgId, Bundle bundle, boolean isCallerSet) {
        super(listener, msgId);

        signOut = bundle.getBoolean("signout", false);
        signinAsAnotherUser = bundle.getBoolean("signinAsAnotherUser", false);
        launchBrowser = bundle.getBoolean("launchBrowser", true);
        // Shows the sign-in screen even when a stored session would serve; reported back as
        // "forceAuth".
        forceAuth = bundle.getBoolean("forceAuth", false);
        isSignin = bundle.getBoolean("isSignin", false);
        sessionInfo = new UserInfoClient(bundle.getString("npName", ""));

        initialAccountId = AccountManager.getInstance().getServerHost();
        this.isCallerSet = isCallerSet;
        activityRef = new WeakReference<Activity>(activity);

    }

    /**
     * Called only when the callback produced code 1. It returns a new state with serverType
     * "login", so the caller's appInfo and accountInfo fall back to defaults. Result is 2 for a
     * sub-account and 1 otherwise. A null user info gives 16. Network failures give 14 or 15,
     * detailed errors go to applyLoginError, and other I/O failures give 16.
     */
    private SignInState buildLoginResult(AccountInfo accountInfo) {
        DebugLog.logDebug(TAG, "called");
        SignInState loginState = new SignInState();

        loginState.serverType = "login";

        try {
            UserInfo userInfo = sessionInfo.getUserInfo(accountInfo.accountId);

            if (userInfo != null) {
                AccountManager accountRepository = AccountManager.getInstance();
                // Session, token and server parameters are stored only after user info came back,
                // so a failed lookup leaves them unchanged.
                accountRepository.setActiveSession(accountInfo);
                AuthManager.saveToken(activityRef.get(), accountInfo.token);
                accountRepository.setServerParam(userInfo);

                if (isSubAccount(userInfo.rawResponse)) {
                    loginState.result = 2;
                } else {
                    loginState.result = 1;
                }
            } else {
                loginState.result = 16;
                loginState.errorCode = -2131227644;
            }
        } catch (UnknownHostException e) {
            DebugLog.logException(TAG, e);

            loginState.result = 14;
        } catch (SSLHandshakeException e) {
            DebugLog.logException(TAG, e);

            loginState.result = 15;
            // May yield null when the message lacks a CN; the message is reported alongside in
            // either case.
            String host = parseHostFromCertificate(e.getMessage());
            Analytics.INSTANCE.reportSslError(host, e.getMessage());
        } catch (SocketException | SocketTimeoutException e) {
            DebugLog.logException(TAG, e);

            loginState.result = 15;

        } catch (CompanionUtilDetailedException e) {
            DebugLog.logException(TAG, e);

            // applyLoginError switches on statusCode, so both codes must be copied before the
            // call.
            loginState.statusCode = e.getErrorCode();
            loginState.errorCode = e.getDetailCode();

            applyLoginError(loginState);
        } catch (IOException e) {
            DebugLog.logException(TAG, e);

            loginState.result = 16;
            loginState.errorCode = -2131227643;
        }

        return loginState;
    }

    /**
     * Uses the shared thread pool rather than AsyncTask's default serial executor, so this task
     * does not wait behind other tasks. The returned task lets the caller call cancel().
     */
    public static SignInTask start(Activity activity, TaskResultListener listener, int msgId, Bundle bundle, boolean isCallerSet) {
        SignInTask task = new SignInTask(activity, listener, msgId, bundle, isCallerSet);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Always returns 0; the outcome travels only through extras. It blocks its thread on
     * latch.await() until a callback or cancel() releases it.
     */
    @Override
    protected Integer compute(Void... params) {
        DebugLog.logDebug(TAG, "start");

        state = new SignInState();

        try {
            // Sign-out without the browser is rejected before any other check.
            if (!launchBrowser && signOut) {
                state.serverType = "other";
                state.result = 16;
                state.errorCode = -2131227648;
                return 0;
            }

            // The silent path needs a stored signed-in user; without one it reports result 3, the
            // same value a cancel produces.
            if (!launchBrowser && !(new SignInUserStore(activityRef.get()).isSignedInUser(isCallerSet))) {
                state.serverType = "other";
                state.result = 3;
                state.errorCode = -1;
                return 0;
            }

            // WebView support only gates UI sign-in; the info is kept so the finally block can
            // report its appName.
            DeviceUtil2.WebViewInfo appInfo = DeviceUtil2.getWebViewInfo(activityRef.get());
            if (launchBrowser && !signOut && !appInfo.supported) {
                state.serverType = "other";
                state.result = 20;
                state.errorCode = -1;
                state.appInfo = appInfo;
                return 0;
            }

            // check permissions
            if (!PermissionHelper.hasAllPermissions(activityRef.get(),
                    getSessionHelper().getRequiredPermissions(activityRef.get()))) {
                // The same permission gap is reported as 17 for UI sign-in and as 16 for the
                // silent path.
                if (launchBrowser) {
                    state.serverType = "other";
                    state.result = 17;
                    state.errorCode = -2131227640;
                } else {
                    state.serverType = "other";
                    state.result = 16;
                    state.errorCode = -2131227648;
                }
                return 0;
            }

            // check network
            if (!DeviceUtil.isNetworkConnected((Context) activityRef.get())) {
                // errorCode stays at its default of -1 here.
                state.serverType = "other";
                state.result = 7;
                return 0;
            }

            try {
                // From here on, serverType is "auth" unless buildLoginResult or applyLoginError
                // changes it to "login".
                state.serverType = "auth";
                // The early return above guarantees the silent path is always a sign-in, never a
                // sign-out.
                if(launchBrowser) {
                    if (signOut) {
                        if (signinAsAnotherUser) {
                            signOutWithAccount();
                        } else {
                            signOutAll();
                        }
                    } else {
                        signInWithUi();
                    }
                } else {
                    signInSilently();
                }

                // After cancel(), this returns with whatever code the callbacks left; with none,
                // that is 0, which maps to result 3.
                latch.await();

                // Code 8, and any other code not listed, falls to default and is mapped by
                // applyAuthError from the kept response. For example, code 4 becomes result 16
                // with its own errorCode.
                switch (state.state) {
                    case 0:
                        state.result = 3;
                        break;
                    case 1:
                        state = buildLoginResult(state.accountInfo);
                        break;
                    case 2:
                        state.result = 16;
                        state.errorCode = -2131227641;
                        break;
                    case 3:
                        state.result = 16;
                        state.errorCode = -2131227640;
                        break;
                    case 4:
                        state.result = 16;
                        state.errorCode = -2131227639;
                        break;
                    case 5:
                        state.result = 16;
                        state.errorCode = -2131227632;
                        break;
                    case 6:
                        state.result = 16;
                        state.errorCode = -2131227631;
                        break;
                    case 7:
                        state.result = 16;
                        state.errorCode = -2131227648;
                        break;
                    case 9:
                        state.result = 5;
                        state.errorCode = -1;
                        break;
                    case 10:
                        state.result = 6;
                        state.errorCode = -1;
                        break;
                    default:
                        applyAuthError(state);
                        break;
                }

                // Silent sign-in cannot show a redirect, so result 4 from applyAuthError (for
                // example HTTP 400 with errorCode 27) is turned into 16.
                if (!launchBrowser) {
                    if (state.result == 4) {
                        state.result = 16;
                        state.errorCode = -2131227648;
                    }
                }

                // Any other result is rechecked against connectivity. For example, result 11 from
                // HTTP 500 while the device is offline becomes 7, and the earlier errorCode is
                // kept.
                if (state.result != 1 &&
                        state.result != 2 &&
                        state.result != 3 &&
                        state.result != 5 &&
                        state.result != 6) {
                    if (!DeviceUtil.isNetworkConnected((Context) activityRef.get())) {
                        state.result = 7;
                    }
                }
            } catch (InterruptedException e) {
                DebugLog.logException(TAG, e);

                state.result = 16;
                // await() was interrupted; the fixed errorCode marks that case.
                state.errorCode = -2131227645;
            }
        } finally {
            // Runs on every exit, including the early returns, so listeners always get each key.
            extras.put("result", state.result);
            extras.put("statusCode", state.statusCode);
            extras.put("errorCode", state.errorCode);
            extras.put("serverType", state.serverType);
            extras.put("signout", signOut);
            extras.put("forceAuth", forceAuth);
            extras.put("appName", state.appInfo.appName);
            // Example: with isSignin true and a host that differs from the one captured at
            // construction, "matchAccount" is false.
            if (AccountManager.getInstance().getServerHost().equals(initialAccountId) || !isSignin) {
                extras.put("matchAccount", true);
            } else {
                extras.put("matchAccount", false);
            }

            DebugLog.logDebug(TAG, "end");
        }

        return 0;
    }

    /**
     * Opens the latch first so compute() resumes at once, then disconnects the user-info client
     * and releases the shared AuthManager. The work runs on a new thread, so the caller returns
     * immediately. State is not touched here.
     */
    public void cancel() {
        DebugLog.logDebug(TAG, "called");

        new Thread(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
                if (sessionInfo != null) {
                    sessionInfo.disconnect();
                }
                releaseSession();
            }
        }).start();
    }

    /**
     * Returns the "subaccount" flag from the raw profile JSON. Null text, unparseable JSON or a
     * missing key gives false, since getBoolean throws JSONException when the key is absent.
     */
    private boolean isSubAccount(String profile) {
        if (profile != null) {
            try {
                JSONObject object = new JSONObject(profile);
                return object.getBoolean("subaccount");
            } catch (JSONException e) {
                DebugLog.logWarning(TAG, "something went wrong while parsing json:" + e);
            }
        }

        return false;
    }

    private String parseHostFromCertificate(String message) {
        if (StringUtils.isEmpty(message)) {
            return null;
        }

        int startIndex = message.indexOf("CN=");
        if (startIndex == -1) {
            return null;
        }

        String host = message.substring(startIndex + 3);
        int lastIndex = host.indexOf(",");
        if (lastIndex == -1) {
            return null;
        }

        host = host.substring(0, lastIndex);
        return String.format("http://%s", host);
    }

    /**
     * Maps the kept response to a result by HTTP status. Status and error code are copied first,
     * so they reach extras unless the fallback below resets them. For example, 403 with 4114 gives
     * 12 and any other 403 gives 11, while 401 with 4167 gives 4.
     */
    private void applyAuthError(SignInState loginState) {
        int statusCode = loginState.signInResponse.getHttpStatusCode();
        int errorCode = loginState.signInResponse.getVersaErrorCode();
        int reasonCode = loginState.signInResponse.getReasonCode();

        loginState.serverType = "auth";
        loginState.statusCode = statusCode;
        loginState.errorCode = errorCode;

        switch (statusCode) {
            case 302:
                loginState.result = 4;
                break;
            case 403:
                if (errorCode == 4114) {
                    loginState.result = 12;
                } else {
                    loginState.result = 11;
                }
                break;
            case 410:
                loginState.result = 9;
                break;
            case 400:
                if (errorCode == 20
                        || errorCode == 27
                        || errorCode == 28
                        || errorCode == 29
                        || errorCode == 100
                        || errorCode == 103
                        || errorCode == 4159
                        || errorCode == 4176) {
                    loginState.result = 4;
                } else {
                    loginState.result = 12;
                }
                // 4153 is not in the list above, so it gets result 12 and also clears the stored
                // token.
                if (errorCode == 4153) {
                    AuthManager.clearToken(activityRef.get());
                }
                break;
            case 401:
                if (errorCode == 4167) {
                    loginState.result = 4;
                } else {
                    loginState.result = 12;
                }
                break;
            case 503:
                loginState.result = 10;
                break;
            case 500:
                loginState.result = 11;
                break;
            default:
                // Reached only for statuses not listed above. The listed reason codes give 15 with
                // the codes reset. Otherwise status 0 gives 16 and carries the reason code as
                // errorCode, and any other status gives 11.
                switch (reasonCode) {
                    case -2147418111:
                    case -2147418110:
                    case -2147418109:
                    case -2147418108:
                    case -2147418107:
                        loginState.result = 15;
                        loginState.statusCode = 0;
                        loginState.errorCode = -1;
                        break;
                    default:
                        if (statusCode == 0) {
                            loginState.result = 16;
                            loginState.statusCode = 0;
                            loginState.errorCode = reasonCode;
                        } else {
                            loginState.result = 11;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Same mapping for the user-info stage, except that 400 and 401 always give 12 whatever the
     * detail code.
     */
    private void applyLoginError(SignInState loginState) {
        loginState.serverType = "login";
        switch (loginState.statusCode) {
            case 302:
                loginState.result = 4;
                break;
            case 403:
                if (loginState.errorCode == 4114) {
                    loginState.result = 12;
                } else {
                    loginState.result = 11;
                }
                break;
            case 410:
                loginState.result = 9;
                break;
            case 400:
            case 401:
                loginState.result = 12;
                break;
            case 503:
                loginState.result = 10;
                break;
            case 500:
                loginState.result = 11;
                break;
            default:
                // Integer division keeps the hundreds: 204 / 100 * 100 = 200, so any 2xx gives 16
                // and replaces the detail code. A status such as 404 gives 200's neighbour 400 and
                // falls to 11.
                if ((loginState.statusCode / 100 * 100) == 200) {
                    loginState.result = 16;
                    loginState.errorCode = -2131227644;
                } else {
                    loginState.result = 11;
                }
                break;
        }
    }

    /**
     * Every task uses this single instance, so attachActivity and release affect all of them.
     */
    private static AuthManager getSessionHelper() {
        return AuthManager.INSTANCE;
    }

    /**
     * Runs before each of the four AuthManager calls, so the current activity is attached to the
     * shared instance.
     */
    private void prepareSignIn() {
        getSessionHelper().attachActivity(activityRef.get());
    }

    /**
     * The only call that passes forceAuth; signInSilently always passes false.
     */
    private void signInWithUi() {
        DebugLog.logInfo(TAG, "called");

        prepareSignIn();
        getSessionHelper().signIn(AccountManager.getInstance().getUserName(),
                AuthConfigManager.getInstance().getScope(), forceAuth, signInCallback,
                signInErrorCallback);
    }

    private void signInSilently() {
        DebugLog.logInfo(TAG, "called");

        prepareSignIn();
        getSessionHelper().signInWithoutUi(AccountManager.getInstance().getUserName(),
                AuthConfigManager.getInstance().getScope(), false, signInCallback,
                signInErrorCallback);
    }

    /**
     * Clears credentials, then signs in as another user through signInCallback, so a success still
     * goes through buildLoginResult.
     */
    private void signOutWithAccount() {
        DebugLog.logInfo(TAG, "called");

        resetCredentials();

        prepareSignIn();
        getSessionHelper().signInAsAnotherUser(AccountManager.getInstance().getUserName(),
                AuthConfigManager.getInstance().getScope(), signInCallback, signInErrorCallback);
    }

    /**
     * The only path that uses the sign-out callbacks, whose codes 9 and 10 become results 5 and 6.
     */
    private void signOutAll() {
        DebugLog.logInfo(TAG, "called");

        resetCredentials();

        prepareSignIn();
        getSessionHelper().signOut(AccountManager.getInstance().getUserName(), signOutCallback,
                signOutErrorCallback);
    }

    /**
     * Order of operations: in-memory account and user info are cleared first, then the kept
     * account digest.
     */
    private void resetCredentials() {
        AccountManager repository = AccountManager.getInstance();
        repository.setActiveSession(null);
        repository.setServerParam(null);
        AuthManager.clearToken((Context) activityRef.get());
    }

    /**
     * Called only from cancel().
     */
    private void releaseSession() {
        getSessionHelper().release();
    }
}
