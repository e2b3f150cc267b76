package com.draratro.snei.np.android.sso.client.internal.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The current user id: the base URL of the sign-in server the delegates talk to.
 */
public class UserSession {
    private static final UserSession instance = new UserSession();

    /**
     * Used until updateUserId accepts another id.
     */
    private String userId = "https://auth.api.network-one.example";

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Takes the given id when it is an http(s) URL with a host.
     *
     * @return false when the id is refused and the current one stays.
     */
    public synchronized boolean updateUserId(String newUserId) {
        Uri uri = Uri.parse(newUserId);
        // Only http and https URLs with a host are taken. Anything else, such as a relative path,
        // keeps the current id.
        if (!("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) || TextUtils.isEmpty(uri.getHost())) {
            return false;
        }
        userId = newUserId;
        return true;
    }
}
