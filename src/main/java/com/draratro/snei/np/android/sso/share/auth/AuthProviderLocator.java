/*
 * Chooses authentication providers from a fixed, ordered array of factories. Supported names come
 * from the first factory that reports itself enabled. The provider comes from the first factory
 * that reports itself installed. The two lookups use different checks, so they can pick different
 * factories. The created provider is kept in a static field shared by all callers and Contexts.
 */
package com.draratro.snei.np.android.sso.share.auth;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AuthProviderLocator {
    private static final AuthProvider.ProviderFactory[] providers = new AuthProvider.ProviderFactory[]{
            new DefaultProviders.DefaultProviderFactory()
    };

    /**
     * Holds the first non-null provider ever created. Later calls return it even when passed a
     * different Context.
     */
    private static AuthProvider cachedProvider;

    public static Set<String> getSupportedNames(Context context) {
        Set<String> names = new HashSet<String>();
        for (AuthProvider.ProviderFactory providerFactory : providers) {
            if (!providerFactory.isEnabled(context)) {
                continue;
            }
            String[] providerNames = providerFactory.getSupportedNames();
            if (providerNames != null) {
                names.addAll(Arrays.asList(providerNames));
            }
            // Stops after the first enabled factory, so names from later factories are never
            // merged in. The set is empty if no factory is enabled or the enabled one returns
            // null.
            break;
        }
        return names;
    }

    public static AuthProvider getProvider(Context context) {
        if (cachedProvider != null) {
            return cachedProvider;
        }
        for (AuthProvider.ProviderFactory providerFactory : providers) {
            if (!providerFactory.isInstalled(context)) {
                continue;
            }
            // If createProvider returns null, null is cached and returned, and the next call
            // searches the factories again.
            cachedProvider = providerFactory.createProvider(context);
            return cachedProvider;

        }
        return null;
    }
}
