/*
 * Exposes server data, EventListener registration and an integer-keyed queryStrings call that
 * returns strings.
 */
package com.ralverio.companionutil;

interface ServerRegistry {
    CompanionUtilServerData getServerData();
    void removeListener(EventListener listener);
    void addListener(EventListener listener);
    String[] queryStrings(int action, Object data);
}
