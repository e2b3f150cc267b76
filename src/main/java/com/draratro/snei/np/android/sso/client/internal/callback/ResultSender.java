package com.draratro.snei.np.android.sso.client.internal.callback;

import android.app.Activity;
import android.os.Bundle;
import com.draratro.snei.np.android.sso.client.internal.receiver.SsoResultReceiver;

/**
 * Sends result.
 *
 */
public final class ResultSender {
    /**
     * Created lazily under the class lock, so all threads share one sender.
     */
    private static ResultSender instance = null;

    /**
     * At most one receiver at a time; each send clears it, so each receiver gets one result.
     */
    private SsoResultReceiver receiver = null;

    public static synchronized ResultSender getInstance() {
        if (instance == null) {
            instance = new ResultSender();
        }
        return instance;
    }

    /**
     * Sends the result data as {@link Activity#RESULT_OK}.
     *
     * Reset receiver after sending.
     *
     * @param resultData
     */
    public synchronized void sendSuccess(Bundle resultData) {
        if(receiver != null) {
            receiver.send(Activity.RESULT_OK, resultData);
            receiver = null;
        }

    }

    public synchronized void setReceiver(SsoResultReceiver customReceiver) {
        if(customReceiver != null) {
            // a previous receiver gets an empty canceled result first
            sendError(new Bundle());
            receiver = customReceiver;
        }
    }

    /**
     * Drops the receiver without notifying it.
     */
    public synchronized void clearReceiver() {
        if(receiver != null) {
            receiver = null;
        }
    }

    /**
     * Sends the result data as {@link Activity#RESULT_CANCELED}.
     *
     * Reset receiver after sending.
     *
     * @param resultData
     */
    public synchronized void sendError(Bundle resultData) {
        // With no receiver the result is silently dropped.
        if(receiver != null) {
            receiver.send(Activity.RESULT_CANCELED, resultData);
            receiver = null;
        }
    }

    /**
     * Determines whether receiver exists.
     *
     * @return <code>true</code> if receiver was specified.
     */
    public synchronized boolean hasReceiver() {
        return receiver != null;
    }

}
