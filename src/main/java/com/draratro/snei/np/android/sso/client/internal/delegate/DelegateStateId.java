package com.draratro.snei.np.android.sso.client.internal.delegate;

/**
 * States of a delegate. Invalidated and Disposed are final.
 */
public enum DelegateStateId {
    SignedOut,
    SignedIn,
    /**
     * Reported to SsoClient listeners as INSTANCE_INVALIDATED.
     */
    Invalidated,
    Disposed
}
