package com.draratro.snei.np.android.sso.client;

/**
 * Thrown when an installed SSO provider does not meet the spec the client requires.
 */
public class SsoSpecException extends SsoException {
    public SsoSpecException(String packageName, ClientType clientType) {
        // The message is the client type, then a space, then the package.
        super(clientType + " " + packageName);
    }
}
