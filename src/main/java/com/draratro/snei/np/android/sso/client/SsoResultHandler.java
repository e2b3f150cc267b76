package com.draratro.snei.np.android.sso.client;

import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.session.account.AccountSession;

/**
 * Hands a sign-in result that the app received over to the library's tracking: it is recorded as
 * one finished sign-in flow (success, cancel, or failure with its result code "9qz"), as the
 * library records its own flows.
 */
public class SsoResultHandler {

    private final AccountSession session;

    public SsoResultHandler(Context context) {
        // dryRun is false, so the flow events are sent and not only logged.
        session = AccountSession.create(context, false);
    }

    public void handle(Bundle result) {
        // These three calls run in this order to drive one whole flow, from start to end, with the
        // given result.
        session.authorize();
        session.start();
        session.endFlow(result);
    }
}
