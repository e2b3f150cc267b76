/*
 * Describes the in-app WebView client type to the delegate manager. Its required screens are
 * AuthWebActivity alone, its own availability check always passes and it has no subtype. For its
 * place in the ordered descriptor list it builds an InAppWebViewDelegate.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

import android.app.Activity;
import android.content.Context;

import com.draratro.snei.np.android.sso.client.AuthWebActivity;
import com.draratro.snei.np.android.sso.client.ClientInfo;
import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.internal.delegate.ActivityDependencies;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ClientContext;

import java.util.Collections;
import java.util.List;

/**
 * Descriptor for the in-app WebView sign-in path. It is available when the app declares a sign-in
 * screen that extends {@link AuthWebActivity}, and has no subtype.
 */
public final class InAppWebViewDelegateDescriptor extends DelegateDescriptor {

	private static final class WebViewActivityList extends ActivityDependencies {
		WebViewActivityList(ClientContext context) {
			// Only AuthWebActivity is listed as a screen this type depends on.
			super(context, Collections.<Class<? extends Activity>>singletonList(AuthWebActivity.class));
		}
	}

	public InAppWebViewDelegateDescriptor(Context context, ClientInfo config, ClientContext clientContext) {
		super(config, new WebViewActivityList(clientContext));
		// The type is checked after super has run, so a config of another type is refused with
		// IllegalArgumentException only after the activity list was built.
		if (config.getType() != ClientType.INAPP_WEBVIEW) {
			throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
		}
	}

	@Override
	public boolean hasSubtype() {
		return false;
	}

	@Override
	protected boolean isAvailable(Context context) {
		// No package or install check applies to this path; the result does not depend on the
		// context.
		return true;
	}

	@Override
	protected SsoDelegate createDelegate(Context context, List<DelegateDescriptor> descriptors, int index, DelegateCallback callback) {
		// The whole ordered list and this type's position in it are passed on unchanged, as
		// DelegateGuard takes them.
		return new InAppWebViewDelegate(context, descriptors, index, callback);
	}

}
