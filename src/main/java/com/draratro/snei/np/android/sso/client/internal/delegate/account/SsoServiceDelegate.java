package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.ClientInfo;
import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.InstallStatus;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpecException;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.LoginOptions;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.util.List;

/**
 * Sign In Delegate using SSO Service
 */
public final class SsoServiceDelegate extends DelegateDescriptor {
	private static final String TAG = "c";

	/**
	 * Set by isServiceCompatible, which runs through isAvailable; createDelegate relies on it
	 * having run first.
	 */
	private LoginOptions.SsoServiceInfo info = null;

    public SsoServiceDelegate(Context context, ClientInfo config) {
    	// No activity class list is needed, because this path drives the service rather than its
    	// own activities.
    	super(config, null);	// activityClassList is not required.
		if (config.getType() != ClientType.SSO_SERVICE) {
			throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
		}
	}

	@Override
	public boolean hasSubtype() {
		return true;
	}

	@Override
	protected boolean isAvailable(Context context) throws SsoSpecException, MalformedApkException {
		return isServiceCompatible(context);
	}

    @Override
    protected SsoDelegate createDelegate(Context context, List<DelegateDescriptor> descriptors, int index, DelegateCallback callback) {
    	assert info != null;
        return new SignInDelegate(context, descriptors, index, callback, info);
    }

    /**
     * Checks that the implementation type of the service is compatible with the library version.
     *
     * @param context
     *          The context.
     * @return
     *          true if the service is installed and compatible.
     * @throws SsoSpecException
     *          When incompatible service has been detected.
     * @throws MalformedApkException
     *          When a malformed service APK has been detected.
     */
    private boolean isServiceCompatible(Context context) throws SsoSpecException, MalformedApkException {
        try {
        	info = LoginOptions.getServiceInfo(context);
        } catch (MalformedApkException e) {
        	Logger.debug(TAG, "Malformed SSO Service APK has been detected.", e);
        	throw e;
        }

        // A missing service or one that is not installed and available makes this path unavailable
        // without any error.
        if (info == null) {
        	return false;
        } else if (!InstallStatus.INSTALLED_AVAILABLE.equals(info.installStatus)) {
			Logger.infoFormat(TAG, "SSO service APK not installed. (status=%s)", info.installStatus);
			return false;
		}
        final int version = getConfig().getVersion();

        // If protocol version is not awared.
        if (version == 0) {
        	return true;
        }

		// Check capability
		if ( ((version > 5) && (info.capability >= 5)) ||
			 (version <= info.capability) ) {
			// Services at capability 5 or higher reject required versions from 1 to 4. For
			// example, required 3 with capability 6 throws.
			if ( (info.capability >= 5) && (1 <= version &&  version < 5) ) {
				Logger.infoFormat(TAG, "No longer compatible with previous version. (required=%d)",
						version);
				throw new SsoSpecException(info.packageName, ClientType.SSO_SERVICE);
			}
		} else {
			// the provider is incompatible.
			Logger.infoFormat(TAG, "Capability version is low. (required=%d, actual=%d)",
					version, info.capability);
			throw new SsoSpecException(info.packageName, ClientType.SSO_SERVICE);
		}

		return true;
    }
}
