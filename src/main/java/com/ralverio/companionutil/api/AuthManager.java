package com.ralverio.companionutil.api;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.AuthConfigManager;
import com.ralverio.companionutil.CompanionLog;
import com.ralverio.companionutil.ErrorCallback;
import com.ralverio.companionutil.ExceptionCallback;
import com.draratro.snei.np.android.sso.client.ClientEventListener;
import com.draratro.snei.np.android.sso.client.ClientInfo;
import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.SsoClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The app's door to the single sign-on client. It keeps one SsoClient, made when a request first
 * needs it, for the SSO type in use: the ClientType (by its ordinal) tried first, then the SSO
 * service app, the browser and the in-app page. The client id and scope come from the caller; the
 * service entity, redirect URI, client secret and extra queries from AuthConfigManager. Results
 * reach the caller's AccountManagerCallback; an SSO client that cannot be made or used reports its
 * exception to the error callback.
 * <p>
 * The account digest of the signed-in user is kept in the app's preferences (saveToken,
 * isCurrentAccount, clearToken).
 */
public enum AuthManager {
    /**
     * Enum singleton with one instance per process. Its state is guarded by its monitor through
     * the synchronized methods.
     */
    INSTANCE;

    private static final String TAG = "AuthManager";
    private static final String PREFERENCES = "com.ralverio.companionutil.api.AuthManager";
    private static final String KEY_DIGEST = "digest";
    /** The SSO service protocol version the client asks for. */
    private static final int PROTOCOL_VERSION = 5;
    /**
     * Fallback order after the chosen type. getClients skips the chosen type here so that it is
     * not listed twice.
     */
    private static final ClientType[] BACK_ENDS = {
            ClientType.SSO_SERVICE, ClientType.WEB_BROWSER, ClientType.INAPP_WEBVIEW };

    private Context context;
    private ClientEventListener listener;
    private Handler handler;
    private int ssoType = ClientType.SSO_SERVICE.ordinal();
    private SsoClient client;
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private AccountManagerFuture<?> pending;

    // -------------- lifecycle

    /**
     * Sets the context and the listener of the SSO client's events, and the SSO type.
     */
    public synchronized void initialize(Context context, ClientEventListener listener, Handler handler, int ssoType) {
        // The application context is kept, since this singleton outlives the caller's activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.handler = handler;
        // This also drops any client made earlier, so the next client is built with this listener.
        reset(ssoType);
    }

    /**
     * Uses the given SSO type; a client of another type is dropped.
     */
    public synchronized void start(int ssoType) {
        // The same type keeps the current client.
        if (this.ssoType != ssoType) {
            reset(ssoType);
        }
    }

    /**
     * Uses the given SSO type from the next request on, with a new client.
     */
    public synchronized void reset(int ssoType) {
        this.ssoType = ssoType;
        clear();
    }

    /**
     * Drops the client (after it was invalidated, or the SSO configuration changed); the next
     * request makes a new one.
     */
    public synchronized void clear() {
        // The pending request is left alone; only cancel() touches it.
        if (client != null) {
            client.dispose();
            client = null;
        }
    }

    /**
     * Drops the client and forgets the context and the event listener.
     */
    public synchronized void terminate() {
        clear();
        // Sign-in and authorize requests then fail at context.getPackageName() and report to their
        // error callback, until initialize or attachActivity sets a context again.
        context = null;
        listener = null;
        handler = null;
    }

    /**
     * Cancels the pending request and forgets the activity.
     */
    public synchronized void release() {
        cancel();
        // Held weakly so the singleton never keeps a closed activity alive. get() then returns
        // null.
        activity = new WeakReference<Activity>(null);
    }

    /**
     * The back end of the current client, or null before a request made one.
     */
    public synchronized ClientType getClientType() {
        return client == null ? null : client.getClientType();
    }

    /**
     * Whether an account broadcast of the SSO service carries extras to act on.
     */
    public static boolean isValidExtras(Bundle extras) {
        return extras != null;
    }

    // -------------- before a request

    /**
     * The permissions the app must hold for the back end the next request would use.
     */
    public synchronized Set<String> getRequiredPermissions(Context context) {
        // Builds the client list without making a client.
        return SsoClient.getRequiredPermissions(context, getClients(), false);
    }

    /**
     * The activity that shows the sign-in screens of the following requests.
     */
    public synchronized void attachActivity(Activity activity) {
        // Only fills a missing context; a context set by initialize stays.
        this.activity = new WeakReference<Activity>(activity);
        if (context == null) {
            context = activity.getApplicationContext();
        }
    }

    // -------------- requests

    /**
     * Signs in, with the sign-in screen when no stored session serves; forceAuth always shows it.
     */
    public void signIn(String clientId, String scope, boolean forceAuth,
                       AccountManagerCallback<Bundle> callback, ExceptionCallback errorCallback) {
        // With no attached activity, or one already collected, this is the same request as
        // signInWithoutUi.
        request(forceAuth, activity.get(), null, clientId, scope, callback, errorCallback);
    }

    /**
     * Signs in with a stored session only; a result with an intent tells that the screen is needed.
     */
    public void signInWithoutUi(String clientId, String scope, boolean forceAuth,
                                AccountManagerCallback<Bundle> callback, ExceptionCallback errorCallback) {
        request(forceAuth, null, null, clientId, scope, callback, errorCallback);
    }

    /**
     * Signs in on the sign-in screen, whatever session is stored.
     */
    public void signInAsAnotherUser(String clientId, String scope,
                                    AccountManagerCallback<Bundle> callback, ExceptionCallback errorCallback) {
        request(true, activity.get(), null, clientId, scope, callback, errorCallback);
    }

    /**
     * Gets a token of the app's client for the server-to-server scope, from the sign-in server at
     * hostUrl when one is given.
     */
    public void authorize(String hostUrl, AccountManagerCallback<Bundle> callback, ErrorCallback errorCallback) {
        // The client id is AccountManager's user name and the scope is the configured default. A
        // null errorCallback throws NullPointerException here, because the method reference binds
        // it at once.
        request(false, activity.get(), hostUrl, AccountManager.getInstance().getUserName(),
                AuthConfigManager.getInstance().getDefaultScope(), callback, errorCallback::onError);
    }

    /**
     * Like authorize, on the sign-in screen whatever session is stored.
     */
    public void authorizeAsNewUser(String hostUrl, AccountManagerCallback<Bundle> callback, ErrorCallback errorCallback) {
        request(true, activity.get(), hostUrl, AccountManager.getInstance().getUserName(),
                AuthConfigManager.getInstance().getDefaultScope(), callback, errorCallback::onError);
    }

    /**
     * Signs the account out of the SSO client and its sign-in server.
     */
    public synchronized void signOut(String clientId, AccountManagerCallback<Boolean> callback,
                                     ExceptionCallback errorCallback) {
        try {
            // Kept in pending like sign-in requests. cancel() reaches only the latest request.
            pending = getClient().verifyAccount(activity.get(), AuthConfigManager.getInstance().getEntity(),
                    clientId, callback, handler);
        } catch (Exception e) {
            CompanionLog.error(TAG, "signOut: " + e);
            errorCallback.onException(e);
        }
    }

    /**
     * Cancels the request in flight, if any.
     */
    public synchronized void cancel() {
        if (pending != null) {
            // true lets a running request be interrupted.
            pending.cancel(true);
            pending = null;
        }
    }

    private synchronized void request(boolean prompt, Activity activity, String hostUrl, String clientId,
                                      String scope, AccountManagerCallback<Bundle> callback,
                                      ExceptionCallback errorCallback) {
        try {
            SsoClient sso = getClient();
            // selects the sign-in server; no URL keeps the one in use
            sso.isSignedInAs(hostUrl);
            AuthConfigManager config = AuthConfigManager.getInstance();
            // Overwrites pending, so an earlier future is no longer reachable through cancel().
            pending = sso.signInWithPrompt(prompt, activity, config.getEntity(), scope,
                    config.getRedirectedUri(context.getPackageName()), clientId,
                    AccountManager.getInstance().getUserId(), config.getExtraQueries(), callback, handler);
        } catch (Exception e) {
            // no back end, a missing permission, or a client that was disposed or invalidated
            CompanionLog.error(TAG, "request: " + e);
            errorCallback.onException(e);
        }
    }

    /**
     * Only called from synchronized methods, so at most one client is made. It stays until
     * clear().
     */
    private SsoClient getClient() throws Exception {
        if (client == null) {
            client = new SsoClient(context, getClients(), listener);
        }
        return client;
    }

    private List<ClientInfo> getClients() {
        // ssoType must be a valid ClientType ordinal, or this throws
        // ArrayIndexOutOfBoundsException. Example: WEB_BROWSER gives [WEB_BROWSER, SSO_SERVICE,
        // INAPP_WEBVIEW]. A first type outside BACK_ENDS gives four entries.
        ClientType first = ClientType.values()[ssoType];
        List<ClientInfo> clients = new ArrayList<ClientInfo>();
        clients.add(new ClientInfo(first, PROTOCOL_VERSION));
        for (ClientType type : BACK_ENDS) {
            if (type != first) {
                clients.add(new ClientInfo(type, PROTOCOL_VERSION));
            }
        }
        return clients;
    }

    // -------------- the signed-in account's digest

    /**
     * Keeps the account digest of the user who signed in.
     */
    public static void saveToken(Context context, String digest) {
        // apply() writes to disk later, but reads in this process see the new value at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_DIGEST, digest).apply();
    }

    /**
     * Whether the digest is the signed-in user's; with no user kept, any account is.
     */
    public static boolean isCurrentAccount(Context context, String digest) {
        // With no digest kept, the default is empty, so any digest matches. A null digest never
        // matches a kept one.
        String saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_DIGEST, "");
        return saved.isEmpty() || saved.equals(digest);
    }

    /**
     * Forgets the signed-in user's account digest.
     */
    public static void clearToken(Context context) {
        // After this, isCurrentAccount accepts any digest.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY_DIGEST).apply();
    }
}
