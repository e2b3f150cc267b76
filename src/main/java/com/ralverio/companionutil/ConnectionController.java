/*
 * Declares the command-driven connection API: callers register StatusListener objects, send a
 * ControllerCommand with optional data through queryInfo, which returns strings, and read the
 * current ConnectionStateMachine state.
 */
package com.ralverio.companionutil;

interface ConnectionController {
    enum ControllerCommand {
        DISCOVERY,
        STARTUP_CONNECT,
        CONNECT,
        GET_ORBIS_INFO,
        DISCONNECT,
        POWER_OFF,
        RESUME,
        PAUSE,
        PIN_PASS_RESULT,
        LOGOUT,
        DISCONNECT_AUTO,
        SIGNOUT,
        SIGNOUT_FOR_ACCOUNT_UPDATED
    }

    void addListener(StatusListener targetActivity);
    void removeListener(StatusListener targetActivity);
    String[] queryInfo(ControllerCommand action, Object data);
    ConnectionStateMachine.ConnectionState getState();
}
