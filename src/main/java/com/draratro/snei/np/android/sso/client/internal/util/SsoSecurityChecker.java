/*
 * Holds one process-wide checker whose application context is set by initialize and read by check
 * before each operation. check throws IllegalStateException until initialize has run, and a
 * protocol exception while the device blocks account modification.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.Context;

import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.util.AccountRestrictions;

/**
 * Checked before every operation: the client is initialized, and the device lets this user modify
 * accounts.
 */
public class SsoSecurityChecker {
    private static final SsoSecurityChecker instance = new SsoSecurityChecker();

    private Context context;

    private SsoSecurityChecker() {
    }

    public static SsoSecurityChecker getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    public void check() throws SsoProtocolException {
        Context c;
        // Only the read of the shared field is locked; the restriction lookup runs outside the
        // lock.
        synchronized (this) {
            c = context;
        }
        if (c == null) {
            throw new IllegalStateException("SsoClient is not initialized.");
        }
        if (AccountRestrictions.isAccountModificationBlocked(c)) {
            throw new SsoProtocolException(-2131755007, "account modification is blocked");
        }
    }
}
