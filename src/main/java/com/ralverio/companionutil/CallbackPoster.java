package com.ralverio.companionutil;

import android.os.Handler;

// Posts a result to the listener through a handler
class CallbackPoster {

    /**
     * <p>
     * Initializes the poster with a handler on the current thread
     * </p>
     *
     * @param listener The listener
     */
    CallbackPoster(ResultCallback listener) {
        this.listener = listener;
        // The Handler binds to the looper of the constructing thread, so that thread must have a
        // Looper and it is where callbacks run.
        this.handler = new Handler();
    }

    /**
     * <p>
     * Posts the result to the listener through the handler
     * </p>
     *
     * @param result The result
     */
    void notifyListener(final int result) {
        // With a null listener the result is dropped and nothing is posted.
        if (this.listener != null) {
            final CallbackPoster poster = this;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    poster.listener.onResult(result);
                }
            });
        }
    }

    private final ResultCallback listener;
    private final Handler handler;
}
