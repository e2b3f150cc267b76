/*
 * Holds a client's id, secret, platform type and scope, and derives request values from them: the
 * service URN, a redirect URI built from a name, a client-app scope string and a platform code.
 * Token values are read through the S2sAuthInfo instance the object holds.
 */
package com.ralverio.companionutil;

import java.util.LinkedHashMap;

/**
 * Client credentials and settings; copy() is shallow, so copies share the same S2sAuthInfo and
 * strings.
 */
public class CompanionUtilInitialInfo implements Cloneable {
  /**
   * Static, so one map serves every instance; it is filled once when the class loads.
   */
  private static final LinkedHashMap<String, String> serviceUrns = new LinkedHashMap<String, String>();
  static {
    serviceUrns.put("psn", "urn:" + "service-entity:" + "psn");
  }

  private String clientId = "";
  private String clientSecret = "";
  private int platformType = 0;
  private boolean enabled = false;
  private boolean active = false;
  private String scope = null;
  private final S2sAuthInfo tokenProvider = new S2sAuthInfo();

  protected String getPsnUrn() {
    return serviceUrns.get("psn");
  }

  /**
   * The argument is ignored: the result depends only on the platformType field, with 1 giving one
   * constant and any other value giving the other.
   */
  protected String getEncodedPlatform(int platform) {
    if (platformType != 1) {
      return "OiI=";
    } else {
      return "JyJ8XC0t";
    }
  }

  protected String getRedirectUri(String aName) {
    return aName + ".scecompcall://redirect";
  }

  protected String getClientId() {
    return clientId;
  }

  /**
   * Commas become spaces after the fixed prefix, so "a,b" gives "psn:clientapp a b", while null or
   * empty gives the prefix alone.
   */
  protected String buildClientAppScope(String aScope) {
    if (aScope != null && !aScope.isEmpty()) {
      return "psn:clientapp" + " " + aScope.replaceAll(",", " ");
    }
    return "psn:clientapp";
  }

  public void setPlatformType(int platformType) {
    this.platformType = platformType;
  }

  protected String getClientSecret() {
    return clientSecret;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  @Override
  public Object clone() {
    return copy();
  }

  protected String getAccessToken() {
    return tokenProvider.getAccessToken();
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  protected String getRefreshToken() {
    return tokenProvider.getAuthScope();
  }

  /**
   * Null or empty input leaves any earlier scope in place; a length of 256 is accepted and 257
   * throws.
   */
  public void setScope(String scope) {
    if (scope != null && !scope.isEmpty()) {
      if (scope.length() > 256) {
        throw new IllegalArgumentException("scope is too long.");
      }
      this.scope = scope;
    }
  }

  protected int getPlatformType() {
    return this.platformType;
  }

  protected String getScope() {
    return scope;
  }

  /**
   * super.clone copies each field one by one; the catch runs only if cloning is refused, and the
   * method then returns null.
   */
  public CompanionUtilInitialInfo copy() {
    try {
      return (CompanionUtilInitialInfo) super.clone();
    } catch (CloneNotSupportedException e) {
      DebugLog.logError("CompanionUtilInitialInfo.clone() " + e.getClass());
    }
    return null;
  }
}
