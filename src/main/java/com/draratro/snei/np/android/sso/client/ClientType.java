package com.draratro.snei.np.android.sso.client;

/**
 * Client type.
 *
 */

public enum ClientType {
    /**
     * Browser based client
     */
    WEB_BROWSER,
    /**
     * Browser embedded in app (i.e. WebView, etc...)
     */
    INAPP_WEBVIEW,
    /**
     * SSO Service based client
     */
    SSO_SERVICE
}
