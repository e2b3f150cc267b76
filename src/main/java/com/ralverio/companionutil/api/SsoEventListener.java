/*
 * Receives each SsoEvent from SsoAccountManager together with the bundle that came with it.
 */
package com.ralverio.companionutil.api;

import android.os.Bundle;

public interface SsoEventListener {
	void onEvent(SsoAccountManager.SsoEvent action, Bundle bundle);
}
