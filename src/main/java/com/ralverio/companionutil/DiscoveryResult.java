/*
 * Serializable holder for a discovery outcome: an error code, a detail error, a status and a map
 * of servers keyed by GUID. Package code fills it through the setters and the add, update and
 * remove methods; from outside only the two codes can be read, and toString prints just those two.
 */
package com.ralverio.companionutil;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoveryResult implements Serializable {
  private int error = 0;

  private int detailError = 0;

  private int status = 0;

  private final ConcurrentHashMap<String, CompanionUtilServerData> servers = new ConcurrentHashMap<String, CompanionUtilServerData>();

  public int getErrorCode() {
    return error;
  }

  void setErrorCode(int error) {
    this.error = error;
  }

  /**
   * A GUID already present is overwritten, so addServer and updateServer have the same effect.
   */
  void addServer(CompanionUtilServerData data) {
    this.servers.put(data.getGuid(), data);
  }

  public int getDetailError() {
    return detailError;
  }

  void setDetailError(int detailError) {
    this.detailError = detailError;
  }

  void removeServer(CompanionUtilServerData data) {
    this.servers.remove(data.getGuid());
  }

  void setStatus(int status) {
    this.status = status;
  }

  void updateServer(CompanionUtilServerData data) {
    this.servers.put(data.getGuid(), data);
  }

  @Override
  public String toString() {
    return (new StringBuffer().append("error[" + getErrorCode() + "],").append("detailError[" + getDetailError() + "]").toString());
  }
}
