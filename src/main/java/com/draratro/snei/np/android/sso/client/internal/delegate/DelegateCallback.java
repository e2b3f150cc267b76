package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.os.Bundle;

/**
 * Told of every state change of a delegate.
 */
public interface DelegateCallback {
    /**
     * @param oldState the state left.
     * @param newState the state entered.
     * @param extras details of the change, or null.
     */
    void onStateChanged(DelegateStateId oldState, DelegateStateId newState, Bundle extras);
}
