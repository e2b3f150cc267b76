/*
 * Process-wide access to one ConfigHolder: the static getConfig and setConfig delegate to the
 * single INSTANCE, so every caller sees the same SsoServiceInfo, and the holder ignores a null
 * passed to setConfig.
 */
package com.draratro.snei.np.android.sso.client.internal.config;

import com.draratro.snei.np.android.sso.client.SsoServiceInfo;

/**
 * Global SSO service configuration registry.
 *
 */
public final class ConfigRegistry {
    public static final ConfigRegistry INSTANCE = new ConfigRegistry();

    private final ConfigHolder holder = new ConfigHolder();

    private ConfigRegistry() {
    }

    public static SsoServiceInfo getConfig() {
        return INSTANCE.getHolder().getConfig();
    }

    public static void setConfig(SsoServiceInfo c) {
        INSTANCE.getHolder().setConfig(c);
    }

    private ConfigHolder getHolder() {
        return holder;
    }
}
