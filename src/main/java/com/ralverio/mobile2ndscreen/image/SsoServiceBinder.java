/*
 * Binds to a service in another package, addressed by explicit component name and action, and
 * tracks the connection state. bindSso requests the binding with BIND_AUTO_CREATE and returns
 * whether the request was accepted; unbindSso releases it through the same connection object.
 */
package com.ralverio.mobile2ndscreen.image;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralverio.companionutil.ConnectManager;
import com.ralverio.mobile2ndscreen.log.DebugLog;

/**
 * Binds to the SSO service of the PlayStation app.
 */
public class SsoServiceBinder {
    /**
     * The log tag is the simple name of ConnectManager, not of this class.
     */
    private static final String logTag = ConnectManager.class.getSimpleName();
    private Context context;

    public SsoServiceBinder(Context context) {
        this.context = context;
    }

    private Intent createSsoIntent() {
        final String PAKG_PSXAPP = "com.scee.psxandroid";
        final String SSO_SERVICE_NAME = "com.draratro.snei.np.android.sso.service.SsoService";
        final String SSO_INTENT_ACTION = "com.draratro.snei.np.android.sso.service.ACTION_SERVICE";

        Intent intent = new Intent(SSO_INTENT_ACTION);
        intent.setComponent(new ComponentName(PAKG_PSXAPP, SSO_SERVICE_NAME));
        return intent;
    }

    public final ServiceConnection connection = new ServiceConnection() {
        // Written under lock by the callbacks, which then wake any thread waiting on lock.
        boolean connected = false;
        private Object lock = new Object();

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.logInfo(logTag, "called");
            synchronized (lock) {
                this.connected = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.logInfo(logTag, "called");
            synchronized (lock) {
                this.connected = false;
                lock.notifyAll();
            }
        }
    };

    public boolean bindSso() {
        return context.bindService(createSsoIntent(), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindSso() {
        // Call only after a successful bindSso; unbindService throws IllegalArgumentException for
        // a connection that is not bound.
        context.unbindService(connection);
    }
}
