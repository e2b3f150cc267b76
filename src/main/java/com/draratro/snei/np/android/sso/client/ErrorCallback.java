package com.draratro.snei.np.android.sso.client;

/**
 * Thrown when none of the requested client types is available on this device.
 */
public class ErrorCallback extends SsoException {
    /**
     * The message is fixed. The SsoClient constructor declares this exception.
     */
    public ErrorCallback() {
        super("No SSO delegate is available.");
    }
}
