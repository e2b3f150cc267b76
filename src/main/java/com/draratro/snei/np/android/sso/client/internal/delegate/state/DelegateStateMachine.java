package com.draratro.snei.np.android.sso.client.internal.delegate.state;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;

/**
 * Holds the state of a delegate and reports each change to its callback.
 */
public class DelegateStateMachine {
    private final DelegateCallback callback;
    private DelegateStateId state;

    public DelegateStateMachine(DelegateStateId initialState, DelegateCallback callback) {
        this.state = initialState;
        this.callback = callback;
    }

    public synchronized DelegateStateId getState() {
        return state;
    }

    /**
     * Moves to the given state; the callback hears of it when the state changes.
     */
    public void setState(DelegateStateId newState, Bundle extras) {
        DelegateStateId oldState;
        // Only the swap is locked. The callback runs outside the lock, so it can call getState or
        // setState without deadlock.
        synchronized (this) {
            oldState = state;
            state = newState;
        }
        // Setting the same state again is silent, and its extras are dropped.
        if (oldState != newState && callback != null) {
            callback.onStateChanged(oldState, newState, extras);
        }
    }
}
