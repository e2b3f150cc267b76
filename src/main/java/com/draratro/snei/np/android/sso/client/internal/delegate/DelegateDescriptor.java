/*
 * Describes one sign-on delegate option: its client info, its activity dependencies and how a
 * subclass builds the delegate. DelegateManager first asks checkAvailable, then gathers
 * getRequiredPermissions, and finally calls createAndLog on the chosen descriptor. Subclasses
 * supply the actual delegate construction, the availability test and, optionally, extra
 * permissions.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.ClientInfo;
import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpecException;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.util.List;

public abstract class DelegateDescriptor {

	private static final String logTag = "e";

	private final ClientInfo config;
	private final ActivityDependencies dependencies;

	public DelegateDescriptor(ClientInfo config,
			ActivityDependencies dependencies) {
		this.config = config;
		this.dependencies = dependencies;
	}

	/**
	 * Creates a Delegate object from this descriptor.
	 * 
	 * @param context
	 * @param config
	 * @param selected
	 * @param callback
	 * @return
	 */
	protected abstract SsoDelegate createDelegate(Context context,
			List<DelegateDescriptor> config, int selected,
			DelegateCallback callback);

	/**
	 * When true, getTypeName appends the client version to the type.
	 */
	public abstract boolean hasSubtype();

	protected abstract boolean isAvailable(Context context)
			throws SsoSpecException, MalformedApkException;

	/**
	 * Wraps createDelegate so that every creation is logged with the type name.
	 */
	public SsoDelegate createAndLog(Context context,
			List<DelegateDescriptor> config, int selected,
			DelegateCallback callback) {
		SsoDelegate d = createDelegate(context, config, selected,
				callback);
		Logger.infoFormat(logTag,
				"SSO delegate created. type=%s", new Object[]{getTypeName()});
		return d;
	}

	public ClientInfo getConfig() {
		return config;
	}

	/**
	 * このDelegateのAndroidManifest.xmlに定義されるべき権限を戻します。
	 * 
	 * @param context
	 * @return 必須文字列権限名
	 */
	public String[] getRequiredPermissions(Context context) {
		return computePermissions(context);
	}

	public ClientType getClientType() {
		return config.getType();
	}

	public boolean checkAvailable(Context context)
			throws SsoSpecException, MalformedApkException {
		ActivityDependencies d = getDependencies();
		// A null dependency set counts as satisfied; because of short-circuiting, isAvailable is
		// skipped when an activity is missing.
		boolean isAvailable = (d == null ? true : d.hasAllDependencies())
				&& isAvailable(context);
		if (isAvailable) {
			Logger.infoFormat(logTag,
					"Delegate is available. type=%s",
					new Object[]{getTypeName()});
		} else {
			Logger.infoFormat(logTag,
					"Delegate is not available. type=%s",
					new Object[]{getTypeName()});
		}
		return isAvailable;
	}

	/**
	 * Builds the type's string form, plus a dot and the config version only for descriptors with a
	 * subtype.
	 */
	public String getTypeName() {
		StringBuilder builder = new StringBuilder();
		builder.append(config.getType());
		if (hasSubtype()) {
			builder.append('.').append(config.getVersion());
		}
		return builder.toString();
	}

	/**
	 * このDelegateのAndroidManifest.xmlに定義されるべき権限を戻します。
	 * 
	 * @param context
	 * @return 必須文字列権限名
	 */
	protected String[] computePermissions(Context context) {
		// Default of null means no extra permissions; DelegateManager skips null arrays.
		return null;
	}

	/**
	 * Gets dependencies of this SSO delegate.
	 * 
	 * @return Activity dependencies of this descriptor.
	 */
	public ActivityDependencies getDependencies() {
		return dependencies;
	}
}
