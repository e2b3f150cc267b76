/*
 * Stores one result's code and bundle and wakes the threads waiting on a lock it shares with them.
 * Until a result arrives, getCode gives RESULT_CANCELED and getBundle an empty bundle.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.receiver.SsoResultReceiver;

/**
 * Keeps the result of an activity and wakes the thread waiting on the lock.
 */
public class ActivityResultReceiver extends SsoResultReceiver {
    private final Object lock;
    private int code = android.app.Activity.RESULT_CANCELED;
    private Bundle bundle = new Bundle();

    public ActivityResultReceiver(Handler handler, Object lock) {
        super(handler);
        this.lock = lock;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Both values are written under the shared lock before notifyAll, so a thread woken from
        // lock.wait() sees them together.
        synchronized (lock) {
            code = resultCode;
            // A null result becomes an empty bundle, so getBundle never returns null.
            bundle = resultData == null ? new Bundle() : resultData;
            lock.notifyAll();
        }
    }

    public int getCode() {
        return code;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
