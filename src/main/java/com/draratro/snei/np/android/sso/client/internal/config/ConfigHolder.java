package com.draratro.snei.np.android.sso.client.internal.config;

import com.draratro.snei.np.android.sso.client.SsoServiceInfo;

/**
 * Holds the SSO service configuration; a <code>null</code> configuration is ignored.
 *
 */
public class ConfigHolder {
    /**
     * Starts with a default SsoServiceInfo so getConfig never returns null.
     */
    private SsoServiceInfo config = new SsoServiceInfo();

    public ConfigHolder() {
    }

    public SsoServiceInfo getConfig() {
        return config;
    }

    /**
     * A null argument leaves the current config in place.
     */
    public void setConfig(SsoServiceInfo config) {
        if(config != null) {
            this.config = config;
        }
    }
}
