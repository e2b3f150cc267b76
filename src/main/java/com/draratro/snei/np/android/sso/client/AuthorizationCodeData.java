package com.draratro.snei.np.android.sso.client;

import java.util.Set;

/**
 * Thrown when the app does not hold every permission the chosen client type needs; the message
 * names the missing ones.
 */
public class AuthorizationCodeData extends SecurityException {
    /**
     * The list is the set's own string form, so it follows the set's iteration order.
     */
    public AuthorizationCodeData(Set<String> missingPermissions) {
        super("Missing permissions: " + missingPermissions);
    }
}
