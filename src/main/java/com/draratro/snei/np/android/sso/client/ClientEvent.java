package com.draratro.snei.np.android.sso.client;

/**
 * Events that a {@link SsoClient} reports to its {@link ClientEventListener}.
 */
public final class ClientEvent {
    public enum Type {
        /**
         * The client can no longer be used (for example a preferred client type became available);
         * create a new one.
         */
        INSTANCE_INVALIDATED,
        /**
         * The signed-in account was signed out, by the user or because the account changed.
         */
        ACCOUNT_SIGNED_OUT
    }

    /**
     * Holds only the Type enum and is never instantiated.
     */
    private ClientEvent() {
    }
}
