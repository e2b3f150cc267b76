package com.ralverio.companionutil;

/**
 * Receives scan results for servers found, changed or gone.
 */
public interface ServerListener {
    void onServerDiscovered(CompanionUtilServerData serverData);
    void onServerUpdated(CompanionUtilServerData serverData);
    void onServerRemoved(CompanionUtilServerData serverData);
    String getHost();
}
