/*
 * Turns a bundle of cookie data keyed by URL into cookie header strings and writes them into a
 * WebCookieStore. Each inner bundle is keyed by cookie name and holds the value, an expiry in
 * milliseconds and a secure flag. These are joined as name=value; expires=...; secure, stored per
 * URL, and flushed at the end.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.web.WebCookieStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Cookie Converter.
 * 
 */
public class CookieConverter {

    /**
     * Parses results and stores the cookies in the current session
     * @param results Bundle of cookie bundles keyed by URL
     * @param cookieStore WebCookieStore instance to store cookies into with current session
     */
    public static void applyCookies(Bundle results, WebCookieStore cookieStore) {
        Map<String, Collection<String>> cookiesPerUrl = new HashMap<String, Collection<String>>();
                Bundle cookieBundle, cBundle;
        for(String set : results.keySet()) {
            cookieBundle = results.getBundle(set);
            if(cookieBundle == null)
                continue;
            
            Collection<String> cookies = new ArrayList<String>();                                
            for(String name : cookieBundle.keySet()) {
                cBundle = cookieBundle.getBundle(name);
                if(cBundle == null)
                    continue;
                
                StringBuilder cookie = new StringBuilder();
                                cookie.append(name);
                                cookie.append("=");
                                cookie.append(cBundle.getString("fqt"));
                                
                                // A missing expiry reads as -1, and a zero or negative value adds
                                // no expires attribute, which gives a session cookie; for example,
                                // 0 yields just name=value.
                                long expires = cBundle.getLong("xUe", -1);
                                if(expires > 0) {
                    cookie.append("; expires=");
                                        cookie.append(new Date(expires).toGMTString());
                                }
                                
                                if(cBundle.getBoolean("3GB", false)) {
                    cookie.append("; secure");
                }
                                cookies.add(cookie.toString());
                        }
            // Only URLs that yield at least one cookie string get an entry, so setCookies never
            // receives an empty collection from here.
            if(cookies.size() > 0)
                cookiesPerUrl.put(set, cookies);
        }
        // Flushing happens once, after every URL has been written.
        cookieStore.setCookies(cookiesPerUrl).flush();
    }
}
