/*
 * Callback that receives an integer event code with an untyped data payload.
 */
package com.ralverio.companionutil;

interface EventListener {
    void onEvent(int event, Object data);
}
