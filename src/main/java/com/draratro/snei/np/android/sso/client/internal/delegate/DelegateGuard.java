/*
 * Re-checks the ordered client types whenever a package is added, changed, replaced or removed,
 * and tells the listener to invalidate its delegate once the type at index is no longer the first
 * available one. The check runs on the main thread of the application context's receiver. start
 * registers the receiver and stop unregisters it, so stop belongs after start, once.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpecException;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.util.List;

/**
 * Watches installed packages while a delegate lives: when a client type of higher priority becomes
 * available, or the delegate's own one stops being available, the delegate is invalidated.
 */
public class DelegateGuard {

    private static final String logTag = "g";

    public interface Listener {
        boolean isAlive();

        void onInvalidated();
    }

    private final Context context;
    private final List<DelegateDescriptor> descriptors;
    private final int index;
    private final Listener listener;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A listener that reports it is no longer alive gets no call, so a delegate that has
            // ended hears nothing more from the guard.
            if (listener.isAlive() && !isStillPreferred()) {
                Logger.infoFormat(logTag, "Delegate invalidated. action=%s", intent.getAction());
                listener.onInvalidated();
            }
        }
    };

    public DelegateGuard(Context context, List<DelegateDescriptor> descriptors, int index, Listener listener) {
        // The application context outlives the activity that may have created the guard, so the
        // registered receiver holds no screen.
        this.context = context.getApplicationContext();
        this.descriptors = descriptors;
        this.index = index;
        this.listener = listener;
    }

    private boolean isStillPreferred() {
        // Every type before index must be unavailable and the type at index available; types after
        // it are never checked. Example with index 1: type 0 becoming available, or type 1
        // stopping being available, returns false.
        for (int i = 0; i <= index; i++) {
            boolean available;
            try {
                available = descriptors.get(i).checkAvailable(context);
            } catch (SsoSpecException | MalformedApkException e) {
                available = false;
            }
            if (available != (i == index)) {
                return false;
            }
        }
        return true;
    }

    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    public void stop() {
        context.unregisterReceiver(packageReceiver);
    }
}
