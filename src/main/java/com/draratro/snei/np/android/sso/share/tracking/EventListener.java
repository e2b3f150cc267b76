/*
 * Receiver of tracking events: onState when a flow is entered, and onAction for the start, error
 * and finish actions.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import java.util.HashMap;

public abstract interface EventListener {

	public abstract void onState(String name, HashMap<String, Object> contextData);

	public abstract void onAction(String name, HashMap<String, Object> contextData);
}
