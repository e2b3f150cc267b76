package com.draratro.snei.np.android.sso.client;

/**
 * Thrown when the installed SSO service APK is not signed with one of the expected signatures.
 */
public class MalformedApkException extends SsoException {
    /**
     * The message is only the package name of the rejected APK.
     */
    public MalformedApkException(String packageName) {
        super(packageName);
    }
}
