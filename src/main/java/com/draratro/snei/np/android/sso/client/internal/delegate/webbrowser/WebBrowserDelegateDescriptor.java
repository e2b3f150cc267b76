/*
 * Describes the web-browser sign-in type: the constructor rejects a ClientInfo whose type is not
 * WEB_BROWSER and passes the parent an ActivityClassList built from the client context. It reports
 * no subtype and creates a WebBrowserDelegate for its index in the descriptor list.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webbrowser;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.ClientInfo;
import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ClientContext;

import java.util.List;

public final class WebBrowserDelegateDescriptor extends DelegateDescriptor {

	public WebBrowserDelegateDescriptor(Context context, ClientInfo config, ClientContext clientContext) {
		super(config, new ActivityClassList(clientContext));
		if (config.getType() != ClientType.WEB_BROWSER) {
			throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
		}
	}

	@Override
	public boolean hasSubtype() {
		return false;
	}

	@Override
	protected boolean isAvailable(Context context) {
		// No installation or version check is made, so this type is always offered as available.
		return true;
	}

	@Override
	protected SsoDelegate createDelegate(Context context, List<DelegateDescriptor> descriptors, int index, DelegateCallback callback) {
		return new WebBrowserDelegate(context, descriptors, index, callback);
	}

}
