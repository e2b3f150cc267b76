package com.ralverio.companionutil;

import android.content.Context;

/**
 * Fetches the value fresh from AuthConfigManager on every call; the Context argument is not used.
 */
public final class AccessTokenLoader {
    private String accessToken = null;
    private int accountId = 0;

    private void loadToken() {
        AuthConfigManager authConfigManager = AuthConfigManager.getInstance();
        String serverScope = authConfigManager.getServiceScope();
        // The value returned by CompanionUtilTokenUtil.invert for the service scope is
        // what getAccessToken hands out.
        this.accessToken = CompanionUtilTokenUtil.invert(serverScope);
        this.accountId = authConfigManager.getServiceId();
    }

    public String getAccessToken(Context context) {
        this.loadToken();
        return this.accessToken;
    }
}
