/*
 * Forwards a received broadcast to AccountChangeWatchService in this app's own package, reusing
 * the same intent with its action and extras.
 */
package com.ralverio.mobile2ndscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralverio.companionutil.AccountChangeWatchService;
import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.mobile2ndscreen.log.DebugLog;

public class AccountChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "AccountChangeReceiver";

    private void startWatchService(Context context, Intent intent) {
        Bundle bundle = intent == null ? null : intent.getExtras();
        // Broadcasts with no intent, or with extras that AuthManager.isValidExtras rejects, are
        // dropped without starting the service.
        if (intent == null || !AuthManager.isValidExtras(bundle)) {
            return;
        }
        try {
            // Setting the component makes the intent explicit; failures from startService are
            // logged rather than thrown out of onReceive.
            intent.setComponent(new ComponentName(
                    context.getPackageName(),
                    AccountChangeWatchService.class.getName()));
            context.startService(intent);
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startWatchService(context, intent);
    }
}
