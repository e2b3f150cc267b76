package com.draratro.snei.np.android.sso.share.auth;

import android.Manifest;
import android.content.Context;

/**
 * The provider used when the app installs none: the app itself, identified by its package name.
 */
public class DefaultProviders {

    public static class DefaultProviderFactory implements AuthProvider.ProviderFactory {
        public DefaultProviderFactory() {
        }

        /**
         * The sign-in server is reached over the network.
         */
        @Override
        public String[] getSupportedNames() {
            return new String[] { Manifest.permission.INTERNET };
        }

        @Override
        public boolean isEnabled(Context context) {
            // Always enabled and installed, because the provider is the app itself and there is
            // nothing to look for on the device.
            return true;
        }

        @Override
        public boolean isInstalled(Context context) {
            return true;
        }

        @Override
        public AuthProvider createProvider(Context context) {
            // The package name is read once when the provider is made, and getName returns it
            // every time.
            final String packageName = context.getPackageName();
            return new AuthProvider() {
                @Override
                public String getName() {
                    return packageName;
                }
            };
        }
    }
}
