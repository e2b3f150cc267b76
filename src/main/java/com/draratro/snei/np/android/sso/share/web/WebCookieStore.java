/*
 * Thin wrapper over the WebView CookieManager that writes, reads, flushes and clears cookies by
 * URL.
 */
package com.draratro.snei.np.android.sso.share.web;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.util.Collection;
import java.util.Map;

/**
 * WebCookieStore
 * 
 * Stores cookies through the WebView {@link CookieManager}.
 * 
 */
public class WebCookieStore {

    private final CookieManager cookieManager;

    public WebCookieStore(Context context) {
        // getInstance returns the process-wide manager, so every WebCookieStore shares one cookie
        // jar.
        this.cookieManager = CookieManager.getInstance();
    }

    /**
     * Each string is handed to CookieManager as one Set-Cookie value for its URL key, and null
     * collections are skipped. Returning this allows a chained flush, as CookieConverter does.
     */
    public WebCookieStore setCookies(Map<String, ? extends Collection<String>> cookiesPerUrl) {
        if(cookiesPerUrl.size() > 0) {
            for(Map.Entry<String, ? extends Collection<String>> entry : cookiesPerUrl.entrySet()) {
                final Collection<String> cookies = entry.getValue();
                if(cookies != null) {
                    for(String cookie : cookies) {
                        this.cookieManager.setCookie(entry.getKey(), cookie);
                    }
                }
            }
        }
        return this;
    }

    public String getCookie(Uri uri) {
        return getCookie(uri.toString());
    }

    public String getCookie(String url) {
        return this.cookieManager.getCookie(url);
    }

    public void flush() {
        this.cookieManager.flush();
    }

    public void setCookie(Uri uri, String cookie) {
        setCookie(uri.toString(), cookie);
    }

    public void setCookie(String url, String cookie) {
        this.cookieManager.setCookie(url, cookie);
    }

    /**
     * Clears every cookie in the shared manager, not only those set through this store.
     */
    public void removeAllCookies() {
        this.cookieManager.removeAllCookie();
    }
    
}
