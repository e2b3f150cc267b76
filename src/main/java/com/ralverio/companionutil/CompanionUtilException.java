/*
 * IOException that carries an integer error code and a detail code alongside the message; either
 * code reads -1 when it is not supplied, and the two-argument constructor sets the detail code to
 * -1.
 */
package com.ralverio.companionutil;

import java.io.IOException;

public class CompanionUtilException extends IOException {
  private int errorCode = -1;

  private int detailCode = -1;

  public CompanionUtilException(int errorCode, int detailCode, String message) {
    super(message);
    this.errorCode = errorCode;
    this.detailCode = detailCode;
  }

  public CompanionUtilException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
    this.detailCode = -1;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getDetailCode() {
    return detailCode;
  }

}
