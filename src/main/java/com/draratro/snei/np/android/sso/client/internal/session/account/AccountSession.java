package com.draratro.snei.np.android.sso.client.internal.session.account;

import android.content.Context;

import com.draratro.snei.np.android.sso.share.tracking.AuthFlow;
import com.draratro.snei.np.android.sso.share.tracking.EventListener;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.util.HashMap;

/**
 * Tracks the flows of the SSO service delegate; the events go to the library log.
 */
public class AccountSession extends AuthFlow {

    /**
     * Static and shared by every session. It logs each state and action under the tag "AA".
     */
    private static final EventListener logListener = new EventListener() {
        @Override
        public void onState(String name, HashMap<String, Object> contextData) {
            Logger.info("AA", "state " + name + " " + contextData);
        }

        @Override
        public void onAction(String name, HashMap<String, Object> contextData) {
            Logger.info("AA", "action " + name + " " + contextData);
        }
    };

    /**
     * Private, so instances come only through create.
     */
    private AccountSession(Context context, boolean dryRun) {
        super(context, dryRun, context.getPackageName());
    }

    /**
     * @param dryRun true to only log the flow states, without sending events.
     */
    public static AccountSession create(Context context, boolean dryRun) {
        return new AccountSession(context, dryRun);
    }

    @Override
    protected EventListener getCallback() {
        // Every session reports to the same log listener.
        return logListener;
    }
}
