/*
 * Declares a named authentication provider and a factory that reports a provider's names,
 * availability and installation, and creates it from a Context.
 */
package com.draratro.snei.np.android.sso.share.auth;

import android.content.Context;

public interface AuthProvider {
    String getName();

    public static interface ProviderFactory {
        String[] getSupportedNames();

        boolean isEnabled(Context context);

        boolean isInstalled(Context context);

        AuthProvider createProvider(Context context);
    }

}
