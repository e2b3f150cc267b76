/*
 * Reads the SSO service app's package, whose name comes from the configuration, and reports it as
 * an SsoServiceInfo. getServiceInfo checks its cases in order: package not found, app disabled,
 * signatures, then meta-data. Each early return leaves the fields it has not reached at their
 * defaults. isSignedWith is the only helper, and it decides whether the package passes the
 * signature step.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.InstallStatus;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.internal.config.ConfigRegistry;
import com.draratro.snei.np.android.sso.share.util.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

/**
 * What the installed SSO service app offers, read from its package: install status, signature,
 * and the meta-data of its application ("...sso.service.capability", the protocol version, and
 * "...sso.service.reusable", whether its sign-in flows are tracked).
 */
public class LoginOptions {
    static final String META_CAPABILITY = "com.draratro.snei.np.android.sso.service.capability";
    static final String META_REUSABLE = "com.draratro.snei.np.android.sso.service.reusable";

    /**
     * Options of the sign-in session.
     */
    public static class Params {
        public boolean reusable;
    }

    /**
     * The SSO service app as installed.
     */
    public static class SsoServiceInfo extends Params {
        /**
         * Stays NOT_INSTALLED when the package lookup fails; capability and reusable then stay 0
         * and false.
         */
        public InstallStatus installStatus = InstallStatus.NOT_INSTALLED;
        public int capability;
        public String packageName;
    }

    /**
     * @throws MalformedApkException when the app is not signed with one of the configured signatures.
     */
    @SuppressWarnings("deprecation")
    public static SsoServiceInfo getServiceInfo(Context context) throws MalformedApkException {
        SsoServiceInfo info = new SsoServiceInfo();
        info.packageName = ConfigRegistry.getConfig().getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(info.packageName,
                    PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return info;
        }
        // A missing applicationInfo counts as enabled. A disabled app is reported before its
        // signatures are checked, so it never throws MalformedApkException.
        if (packageInfo.applicationInfo != null && !packageInfo.applicationInfo.enabled) {
            info.installStatus = InstallStatus.INSTALLED_DISABLED;
            return info;
        }
        // Signatures are checked only for an enabled app, and a mismatch throws rather than
        // returning a status.
        if (!isSignedWith(packageInfo.signatures, ConfigRegistry.getConfig().getSignatures())) {
            throw new MalformedApkException(info.packageName);
        }
        Bundle metaData = packageInfo.applicationInfo == null ? null : packageInfo.applicationInfo.metaData;
        if (metaData != null) {
            // Missing keys fall back to capability 0 and reusable false, the same values as when
            // the app has no meta-data at all.
            info.capability = metaData.getInt(META_CAPABILITY, 0);
            info.reusable = metaData.getBoolean(META_REUSABLE, false);
        }
        info.installStatus = InstallStatus.INSTALLED_AVAILABLE;
        return info;
    }

    /**
     * Every signature of the package must match some expected entry. With two signatures, one
     * known and one not, the result is false, and having no signatures also gives false.
     */
    private static boolean isSignedWith(Signature[] signatures, Set<String> expected) {
        if (signatures == null || signatures.length == 0) {
            return false;
        }
        try {
            for (Signature signature : signatures) {
                // Takes the SHA-1 of each signature's bytes as upper-cased hex and compares it
                // without regard to case, so the configured set may hold either case.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
                String hex = Hex.toHex(digest).toUpperCase(Locale.US);
                boolean found = false;
                for (String e : expected) {
                    found |= hex.equalsIgnoreCase(e);
                }
                if (!found) {
                    return false;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1 no signature can be verified, so the package is treated as not signed
            // with an expected signature.
            return false;
        }
        return true;
    }
}
