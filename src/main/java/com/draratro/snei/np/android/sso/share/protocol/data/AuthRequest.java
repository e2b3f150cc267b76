package com.draratro.snei.np.android.sso.share.protocol.data;

import android.text.TextUtils;

/**
 * The values that identify the caller to the sign-in server: service entity, scope, client id and
 * redirect URI.
 */
public class AuthRequest {
    /**
     * Set once. Any value may be null or empty, which isComplete and isCompleteForSignIn report.
     */
    private final String serviceEntity;
    private final String scope;
    private final String clientId;
    private final String redirectUri;

    public AuthRequest(String serviceEntity, String scope, String clientId, String redirectUri) {
        this.serviceEntity = serviceEntity;
        this.scope = scope;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
    }

    /**
     * Every value is set.
     */
    public boolean isComplete() {
        // Scope is the one value sign-in can do without. Authorize and token requests leave it out
        // when it is empty.
        return !TextUtils.isEmpty(scope) && isCompleteForSignIn();
    }

    /**
     * Every value but the scope is set.
     */
    public boolean isCompleteForSignIn() {
        return !TextUtils.isEmpty(serviceEntity) && !TextUtils.isEmpty(clientId)
                && !TextUtils.isEmpty(redirectUri);
    }

    public String getServiceEntity() {
        return serviceEntity;
    }

    public String getScope() {
        return scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }
}
