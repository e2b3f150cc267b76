/*
 * Command-driven termination API: listeners register, and queryInfo takes a TerminateCommand with
 * optional data and returns strings.
 */
package com.ralverio.companionutil;

interface TerminateController {
    enum TerminateCommand {
        TERMINATE
    }

    void addListener(TerminateListener listener);
    void removeListener(TerminateListener listener);
    String[] queryInfo(TerminateCommand action, Object data);
}
