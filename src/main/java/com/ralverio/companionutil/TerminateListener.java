/*
 * Receives termination progress as one of two steps, TERMINATE or END_OF_TERMINATE, with untyped
 * data.
 */
package com.ralverio.companionutil;

interface TerminateListener {

    enum TerminateStep {
        TERMINATE,
        END_OF_TERMINATE
    }
    void onTerminate(TerminateStep status, Object data);
}
