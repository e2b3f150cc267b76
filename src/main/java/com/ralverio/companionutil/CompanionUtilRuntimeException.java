/*
 * Unchecked exception that carries only a message string.
 */
package com.ralverio.companionutil;

public class CompanionUtilRuntimeException extends RuntimeException {
  public CompanionUtilRuntimeException(String message) {
    super(message);
  }
}
