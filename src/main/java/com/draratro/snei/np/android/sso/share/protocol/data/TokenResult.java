package com.draratro.snei.np.android.sso.share.protocol.data;

/**
 * The tokens that the token endpoint returns.
 */
public class TokenResult {
    public final String accessToken;
    /**
     * Expiry of the access token, in milliseconds since the epoch.
     */
    public final long expiresIn;
    public final String scope;
    public final String idToken;
    public final String refreshToken;

    /**
     * Stores the values as given. Nothing is checked, so any of the tokens may be null.
     */
    public TokenResult(String accessToken, long expiresIn, String scope, String idToken, String refreshToken) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.scope = scope;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
    }
}
