package com.draratro.snei.np.android.sso.client.internal.receiver;

import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the result that a sign-in screen sends through ResultSender.
 */
public class SsoResultReceiver extends ResultReceiver {
    public SsoResultReceiver(Handler handler) {
        // Results are posted to the handler's thread. With a null handler, they run on the thread
        // that sends them.
        super(handler);
    }
}
