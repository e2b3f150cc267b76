/*
 * Receives notices as servers are discovered, removed or updated, and supplies a host string
 * through getHost.
 */
package com.ralverio.companionutil;

public interface ServerListener {
    void onServerDiscovered(CompanionUtilServerData serverData);
    void onServerRemoved(CompanionUtilServerData serverData);
    void onServerUpdated(CompanionUtilServerData serverData);
    String getHost();
}
