/*
 * Sends and listens for an in-process broadcast signalling that the app should finish. The static
 * sender and the receiver each build the action from the package name plus a fixed suffix, so both
 * sides must derive it identically. start registers a receiver that forwards matching intents to
 * an AppFinishListener, and stop unregisters it.
 */
package com.ralverio.mobile2ndscreen.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralverio.mobile2ndscreen.log.DebugLog;

public class AppFinishReceiver {

	private static final String logTag = "b";

	private BroadcastReceiver appFinishReceiver;

	public static void sendAppFinishBroadcast(Context context) {
		final String BROADCAST_ACTION = context.getPackageName()
				+ "APP_FINISH_BROADCAST_ACTION";

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void registerAppFinishReceiver(Context context,
			final AppFinishListener listener) {
		final String BROADCAST_ACTION = context.getPackageName()
				+ "APP_FINISH_BROADCAST_ACTION";

		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_ACTION);

		// A null listener leaves the receiver registered, but every broadcast is then only logged.
		this.appFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DebugLog.logDebug(logTag, intent.getAction());
				if (listener == null) {
					return;
				}
				if (intent.getAction().equals(BROADCAST_ACTION)) {
					listener.onAppFinish();
				}
			}
		};

		LocalBroadcastManager.getInstance(context).registerReceiver(this.appFinishReceiver,
				filter);
	}

	private void unregisterAppFinishReceiver(Context context) {
		if (this.appFinishReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					this.appFinishReceiver);
			this.appFinishReceiver = null;
		}
	}

	/**
	 * Does nothing if no receiver is registered, so repeated calls are harmless.
	 */
	public void stop(Context context) {
		unregisterAppFinishReceiver(context);
	}

	public void start(Context context, AppFinishListener listener) {
		// Unregistering first keeps at most one receiver per instance when start is called again.
		unregisterAppFinishReceiver(context);

		registerAppFinishReceiver(context, listener);
	}
}
