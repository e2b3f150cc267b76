/*
 * A started service that watches account events: onStartCommand hands each intent's action and
 * extras to dispatchAction, which clears the signed-in flag in SignInUserStore. Account added or
 * changed events are ignored when isOwnCaller finds they came from this app's own uid, while
 * removal always clears the flag. Each start is stopped again right after its single synchronous
 * dispatch.
 */
package com.ralverio.companionutil;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ralverio.mobile2ndscreen.support.SignInUserStore;
import com.ralverio.mobile2ndscreen.log.DebugLog;

public class AccountChangeWatchService extends Service {
    private static final String TAG = "AccountChangeWatchService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.logDebug(TAG, "called");
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "called");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logDebug(TAG, "" + startId);

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                dispatchAction(getApplicationContext(), action, intent.getExtras());
            }
        }

        // Stops the service only if startId is the most recent start, so a newer pending intent
        // keeps it alive.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    private void dispatchAction(Context applicationContext, String action, Bundle extras) {
        switch (action) {
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED":
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED":
                // Skips changes this app made itself, so its own sign-in is not undone.
                if (isOwnCaller(extras)) return;
                new SignInUserStore(applicationContext).setSignedIn(false);
                break;

            // Removal clears the flag whoever caused it, with no caller check.
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED":
                new SignInUserStore(applicationContext).setSignedIn(false);
                break;
        }
    }

    private boolean isOwnCaller(Bundle extras) {
        try {
            int callerUid = extras.getInt("callerUid", -1);
            int myUid = getApplicationInfo().uid;
            DebugLog.logDebug(TAG, "callerUid:" + callerUid + " myUid:" + myUid);
            // The -1 default marks a missing callerUid extra, and that case is never treated as
            // this app's own call.
            return (callerUid == myUid) && (callerUid != -1);
        } catch (Exception e) {
            // Null extras throw here, and the event then counts as foreign, so the flag is
            // cleared.
            DebugLog.logError(TAG, e);
            return false;
        }
    }

}
