/*
 * Hands the base ActivityDependencies a list holding BrowserActivity and BrowserRedirectActivity
 * for the given ClientContext. The list is static and filled once when the class loads, so every
 * instance passes the same list object to the base.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webbrowser;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.BrowserRedirectActivity;
import com.draratro.snei.np.android.sso.client.internal.delegate.ActivityDependencies;
import com.draratro.snei.np.android.sso.client.internal.util.ClientContext;

import java.util.ArrayList;
import java.util.List;

final class ActivityClassList extends ActivityDependencies {

	private final static List<Class<? extends Activity>> browserActivityClasses = new ArrayList<Class<? extends Activity>>();

	static {
		// The two classes are added in this order, BrowserActivity first, and the list is never
		// changed after this block.
		browserActivityClasses.add(BrowserActivity.class);
		browserActivityClasses.add(BrowserRedirectActivity.class);
	}

	public ActivityClassList(ClientContext context) {
		super(context, browserActivityClasses);
	}
}
