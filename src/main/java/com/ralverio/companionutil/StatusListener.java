/*
 * Receives connection progress as ConnectionStatus values and sign-outs as SignoutReason values
 * through two onStatus overloads, each with untyped data; the two enum types keep the overloads
 * distinct at compile time.
 */
package com.ralverio.companionutil;

interface StatusListener {
    enum ConnectionStatus {
        NO_WIFI,
        NO_ORBIS,
        ORBIS_FOUND,
        NOT_FOUND,
        AUTO_CONNECT,
        CONNECTING,
        CONNECTED,
        CONNECT_FAILED,
        SOCKET_CLOSE,
        SEARCHING,
        EXECUTING_POWER_OFF,
        POWER_OFF_FAILED,
        DISPLAY_PIN,
        DISPLAY_PASSCODE,
        EXECUTING_LOGOUT,
        LOGOUT_FINISHED
    }

    enum SignoutReason {
        SIGNOUT,
        SIGNOUT_FOR_ACCOUNT_UPDATED
    }

    void onStatus(ConnectionStatus status, Object data);
    void onStatus(SignoutReason reason, Object data);
}
