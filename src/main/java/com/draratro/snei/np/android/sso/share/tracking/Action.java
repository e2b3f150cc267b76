/*
 * Tracking event for a named action within an auth flow. It copies the given context data, stamps
 * the copy with the flow state's storefront and, when sent, passes the name and a map of that data
 * to the listener's onAction.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

class Action extends Event {
	private final String name;
	private final Bundle contextData;

	/**
	 * The Bundle copy constructor copies the mappings, so later changes to the caller's bundle do
	 * not reach this event.
	 */
	public Action(Context context, State state, String name, Bundle contextData) {
		this.name = name;
		Bundle buf = new Bundle(contextData);
		addStorefront(buf, context, state);
		this.contextData = buf;
	}

	private void addStorefront(Bundle bundle, Context context, State state) {
		// A storefront already present in the supplied data wins over the state's value.
		if (bundle.containsKey("page.storefront")) {
			return;
		}

		bundle.putString("page.storefront", state.getStorefront());
	}

	public String getName() {
		return this.name;
	}

	@Override
	protected void dispatch(EventListener callback) {
		HashMap<String, Object> contextMap = TrackingUtils.toMap(this.contextData);
		callback.onAction(getName(), contextMap);
	}

	@Override
	public String toString() {
		return String.format("Action [name=%s, contextData=%s]", new Object[] {this.name, this.contextData});
	}
}
