/*
 * Describes a client by type and version; for SSO_SERVICE it also takes the id and package names
 * from the global ConfigRegistry at construction. Other types leave the id null and the package
 * set empty.
 */
package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.client.internal.config.ConfigRegistry;
import java.util.HashSet;
import java.util.Set;

/**
 * Client info built from a client type and version.
 *
 */
public class ClientInfo {
    private final ClientType type;
    private final int version;
    private final String id;
    /**
     * Own copy of the configured names, so later changes to the registry's set don't alter this
     * object.
     */
    private final Set<String> packageNames = new HashSet<String>();

    public ClientInfo(ClientType type, int version) {
        this.type = type;
        this.version = version;
        this.id = fetchId(type);
        Set<String> pkgs = fetchPackageNames(type);
        if(pkgs != null) {
            packageNames.addAll(pkgs);
        }
    }

    private static String fetchId(ClientType type) {
        String id = null;
        // Only SSO_SERVICE reads the registry; WEB_BROWSER, INAPP_WEBVIEW and any other type fall
        // through with null.
        switch(type) {
        case SSO_SERVICE:
            id = ConfigRegistry.getConfig().getId();
            break;
        case WEB_BROWSER:
        case INAPP_WEBVIEW:
        default:
        }
        return id;
    }

    private static Set<String> fetchPackageNames(ClientType type) {
        Set<String> names = null;
        switch(type) {
        case SSO_SERVICE:
            names = ConfigRegistry.getConfig().getPackageNames();
            break;
        case WEB_BROWSER:
        case INAPP_WEBVIEW:
        default:
        }
        return names;
    }

    public ClientType getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    /**
     * The package of the SSO service app (SSO_SERVICE only), or null.
     */
    public String getPackageName() {
        // With several configured names, HashSet order decides which one comes back; with none, as
        // for WEB_BROWSER, the result is null.
        return packageNames.isEmpty() ? null : packageNames.iterator().next();
    }
}
