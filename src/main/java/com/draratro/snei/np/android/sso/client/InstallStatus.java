package com.draratro.snei.np.android.sso.client;

/**
 * Installation status.
 */
public enum InstallStatus {
    /**
     * Not installed on the device.
     */
    NOT_INSTALLED,
    /**
     * Installed and available.
     */
    INSTALLED_AVAILABLE,
    /**
     * Installed but disabled.
     */
    INSTALLED_DISABLED,
    /**
     * Installed, but the installed version is too old to be supported.
     */
    INSTALLED_UNSUPPORTED_OLD_VERSION,
    /**
     * Installed, but the installed version is too new to be supported.
     */
    INSTALLED_UNSUPPORTED_NEW_VERSION
}
