package com.draratro.snei.np.android.sso.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Configuration of the SSO service and the sign-in server. Apps subclass it to change a value and
 * install it with {@link SsoClient#setServiceInfo(SsoServiceInfo)}.
 */
public class SsoServiceInfo {

    public SsoServiceInfo() {
    }

    /**
     * Id of the SSO service client type.
     */
    public String getId() {
        // Follows getPackageName, so overriding that method also changes the id.
        return getPackageName();
    }

    /**
     * Package of the app that hosts the SSO service.
     */
    public String getPackageName() {
        return "com.draratro.snei.np.android.account";
    }

    public Set<String> getPackageNames() {
        // Follows getPackageName. Override this method to accept more than one package.
        return Collections.singleton(getPackageName());
    }

    /**
     * SHA-1 digests (hex) of the certificates the SSO service app must be signed with.
     */
    public Set<String> getSignatures() {
        // Empty by default. Subclasses supply the digests.
        return new HashSet<String>();
    }

    public String getServiceAction() {
        return "com.draratro.snei.np.android.sso.service.ACTION_SERVICE";
    }

    public String getServiceClassName() {
        return "com.draratro.snei.np.android.sso.service.SsoService";
    }

    /**
     * Extra query parameters sent to the sign-in server.
     */
    public Map<String, String> getParameters() {
        return new HashMap<String, String>();
    }

    /**
     * Socket factory for HTTPS calls to the given sign-in server host.
     */
    public SSLSocketFactory getSocketFactory(String host) {
        // The default ignores the host and returns the platform-wide factory.
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
