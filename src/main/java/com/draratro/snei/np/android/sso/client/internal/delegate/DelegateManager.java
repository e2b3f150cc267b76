/*
 * Chooses and builds the sign-on delegate from a list of client options. createDelegates turns
 * each supported option into a descriptor, in order, skipping unknown types. createDelegate takes
 * the first descriptor that reports itself available, checks that the app holds the common and
 * delegate permissions, and builds the delegate. collectPermissions computes the same permission
 * set without building anything.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;

import android.support.v4.content.PermissionChecker;

import com.draratro.snei.np.android.sso.client.AuthorizationCodeData;
import com.draratro.snei.np.android.sso.client.ClientInfo;
import com.draratro.snei.np.android.sso.client.ErrorCallback;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpecException;
import com.draratro.snei.np.android.sso.client.internal.delegate.account.SsoServiceDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.webbrowser.WebBrowserDelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.webview.InAppWebViewDelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.util.ClientContext;
import com.draratro.snei.np.android.sso.share.auth.AuthProviderLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

public class DelegateManager {

	public DelegateManager() {
	}

	/**
	 * Unsupported types are dropped, so a descriptor's list index can differ from its position in
	 * options; the index passed on refers to this list.
	 */
	private static List<DelegateDescriptor> createDelegates(Context context,
			List<ClientInfo> options) {
		// Prepares supported SSO delegates.
		ClientContext clientContext = new ClientContext(context);
		List<DelegateDescriptor> config = new ArrayList<DelegateDescriptor>(
				options.size());

		for (ClientInfo o : options) {
			DelegateDescriptor d = null;
			switch (o.getType()) {
			case WEB_BROWSER:
				d = new WebBrowserDelegateDescriptor(context, o, clientContext);
				break;
			case INAPP_WEBVIEW:
				d = new InAppWebViewDelegateDescriptor(context, o, clientContext);
				break;
			case SSO_SERVICE:
				d = new SsoServiceDelegate(context, o);
				break;
			default:
				continue;
			}
			config.add(d);
		}
		return config;
	}

	public static Set<String> collectPermissions(Context context,
			List<ClientInfo> options, boolean skipCheckInstall) {

		// permissions common to all authenticators
		Set<String> permissions = new HashSet<String>();
		addCommonPermissions(context, permissions);

		List<DelegateDescriptor> config = createDelegates(context, options);

		// With the install check skipped, the union of every delegate's permissions is returned.
		if (skipCheckInstall) {
			// skip checking whether SSO service is available
			for (DelegateDescriptor d : config) {
				addDelegatePermissions(context, permissions, d);
			}
		} else {
			// get permissions of available SSO service
			for (DelegateDescriptor d : config) {
				try {
					if (d.checkAvailable(context)) {
						addDelegatePermissions(context, permissions, d);
						// Only the first available delegate contributes, matching the choice
						// createDelegate makes.
						break;
					}
				} catch (MalformedApkException e) {
					// A malformed package is passed over in favour of the next option.
					continue;
				} catch (SsoSpecException e) {
					// A spec error still adds this delegate's permissions and ends the search.
					addDelegatePermissions(context, permissions, d);
					break;
				}
			}
		}

		return permissions;
	}

	private static Set<String> addCommonPermissions(Context context,
			Set<String> permissions) {

		Set<String> ssoAuthPermissions = AuthProviderLocator.getSupportedNames(context);
		permissions.addAll(ssoAuthPermissions);

		return permissions;
	}

	private static Set<String> addDelegatePermissions(Context context,
			Set<String> permissions, DelegateDescriptor delegate) {

		if (delegate != null) {
			String[] delegatePermissions = delegate
					.getRequiredPermissions(context);
			if (delegatePermissions != null) {
				permissions.addAll(Arrays.asList(delegatePermissions));
			}
		}
		return permissions;
	}

	/**
	 * Lombok's SneakyThrows lets the checked AuthorizationCodeData escape without a throws clause.
	 */
	@SneakyThrows
	private static void checkPermissions(Context context,
			Set<String> requiredPermissions) {
		Set<String> missingPermissions = new HashSet<String>();
		for (String name : requiredPermissions) {
			if (PermissionChecker.checkSelfPermission(context, name) !=
					PermissionChecker.PERMISSION_GRANTED) {
				missingPermissions.add(name);
			}
		}
		// The thrown object carries every missing permission, not just the first.
		if (missingPermissions.size() > 0) {
			throw new AuthorizationCodeData(missingPermissions);

		}
	}

	public SsoDelegate createDelegate(Context context, DelegateCallback callback,
			List<ClientInfo> options) throws SsoSpecException, ErrorCallback {

		// A null option list falls through to the final throw.
		if (options != null) {
			Set<String> permissions = new HashSet<String>();
			addCommonPermissions(context, permissions);
			List<DelegateDescriptor> config = createDelegates(context, options);

			for (int index = 0; index < config.size(); ++index) {
				DelegateDescriptor candidate = config.get(index);
				try {
					// Check the authenticator if SSO Service is available.
					if (candidate.checkAvailable(context)) {
						// A fresh copy for each candidate keeps the common set unchanged.
						Set<String> all = new HashSet<String>(permissions);
						addDelegatePermissions(context, all, candidate);
						// Permissions are checked only after availability, and a missing one
						// aborts creation instead of trying the next candidate.
						checkPermissions(context, all);
						return candidate.createAndLog(context, config, index,
								callback);
					}

				} catch (MalformedApkException e) {
					// A malformed package moves on to the next option; a spec error propagates to
					// the caller.
					continue;
				}
			}
		}

		// Reached when no option is supported and available.
		throw new ErrorCallback();
	}
}
