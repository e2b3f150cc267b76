/*
 * Checked exception subtype that passes its error code, optional detail code and message straight
 * to CompanionUtilException.
 */
package com.ralverio.companionutil;

public class CompanionUtilDetailedException extends CompanionUtilException {
  public CompanionUtilDetailedException(int errorCode, int detailCode, String message) {
    super(errorCode, detailCode, message);
  }

  public CompanionUtilDetailedException(int errorCode, String message) {
    super(errorCode, message);
  }
}
