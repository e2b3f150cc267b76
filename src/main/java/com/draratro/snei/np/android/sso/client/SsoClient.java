package com.draratro.snei.np.android.sso.client;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.config.ConfigRegistry;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateManager;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.SsoSecurityChecker;

import java.util.List;
import java.util.Set;

/**
 * Single sign-on client. It signs in through the first available of the given client types (SSO
 * service app, external browser, in-app WebView), in list order.
 * <p>
 * Results come as AccountManager-style Bundles: "booleanResult", "authtoken" (access token),
 * "authAccount", "accountType", "pl1" (account digest), "SRQ" (expiry, epoch ms), "V4e" (id token);
 * on failure "9qz" (result code) and, when the user can retry on a sign-in page, "intent".
 */
public class SsoClient {

    private final ClientEventListener listener;
    private final SsoDelegate delegate;

    /**
     * Maps delegate states to public events. Other moves, such as SignedOut to SignedIn or into
     * Disposed, are not reported.
     */
    private final DelegateCallback callback = new DelegateCallback() {
        @Override
        public void onStateChanged(DelegateStateId oldState, DelegateStateId newState, Bundle extras) {
            // Without a listener, the state changes are dropped.
            if (listener == null) {
                return;
            }
            // This is checked first, so a move from SignedIn to Invalidated reports only
            // INSTANCE_INVALIDATED and never also a sign-out.
            if (newState == DelegateStateId.Invalidated) {
                listener.onClientEvent(ClientEvent.Type.INSTANCE_INVALIDATED, extras);
            } else if (oldState == DelegateStateId.SignedIn && newState == DelegateStateId.SignedOut) {
                listener.onClientEvent(ClientEvent.Type.ACCOUNT_SIGNED_OUT, extras);
            }
        }
    };

    /**
     * Sets the configuration that clients created afterwards use.
     */
    public static void setServiceInfo(SsoServiceInfo serviceInfo) {
        ConfigRegistry.setConfig(serviceInfo);
    }

    /**
     * The permissions the app must hold for the first available of the client types, or for every
     * one of them with skipCheckInstall.
     */
    public static Set<String> getRequiredPermissions(Context context, List<ClientInfo> clients,
                                                     boolean skipCheckInstall) {
        return DelegateManager.collectPermissions(context, clients, skipCheckInstall);
    }

    /**
     * @param clients the client types to try, in order of preference.
     * @param listener receives the events of this client, or null.
     * @throws AuthorizationCodeData (unchecked) when the app lacks a required permission.
     * @throws ErrorCallback when no client type is available.
     */
    public SsoClient(Context context, List<ClientInfo> clients, ClientEventListener listener)
            throws SsoSpecException, ErrorCallback {
        // Runs before any delegate exists. If creating the delegate throws, the checker stays
        // initialized and no client is returned.
        SsoSecurityChecker.getInstance().initialize(context);
        this.listener = listener;
        // Any exception from creation leaves the constructor, so a client never exists without a
        // delegate.
        this.delegate = new DelegateManager().createDelegate(context, callback, clients);
    }

    /**
     * The delegate is final, so the client type chosen at construction holds for the client's
     * whole life.
     */
    public ClientType getClientType() {
        return delegate.getClientType();
    }

    public String getAppId() {
        return delegate.getAppId();
    }

    /**
     * Selects the sign-in server by its base URL; a change of server drops the stored session.
     *
     * @return false when the URL is refused or the client was disposed.
     */
    public boolean isSignedInAs(String userId) {
        return delegate.isSignedInAs(userId);
    }

    /**
     * Signs in. Without prompt, a stored session (refresh token, cookie session or SSO service
     * session) is tried first; otherwise, and when none is left, the sign-in page is shown from
     * the activity.
     */
    public AccountManagerFuture<Bundle> signInWithPrompt(boolean prompt, Activity activity, String serviceEntity,
            String scope, String redirectUri, String clientId, String clientSecret, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws SsoException {
        return delegate.signInWithPrompt(prompt, activity, serviceEntity, scope, redirectUri, clientId,
                clientSecret, options, callback, handler);
    }

    /**
     * Signs the account out and drops the stored session.
     */
    public AccountManagerFuture<Boolean> verifyAccount(Activity activity, String serviceEntity, String clientId,
            AccountManagerCallback<Boolean> callback, Handler handler) throws SsoException {
        return delegate.verifyAccount(activity, serviceEntity, clientId, callback, handler);
    }

    /**
     * Releases the client; it cannot be used afterwards.
     */
    public void dispose() {
        // The field keeps the disposed delegate. Create a new SsoClient to sign in again.
        delegate.dispose();
    }
}
