/*
 * Callback that AppFinishReceiver invokes when the local app-finish broadcast arrives.
 */
package com.ralverio.mobile2ndscreen.image;

public interface AppFinishListener {
	void onAppFinish();
}
