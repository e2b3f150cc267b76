/*
 * Pairs an integer command code with an untyped payload; both are set once in the constructor and
 * only read afterwards.
 */
package com.ralverio.companionutil;

final class Command {
  private int code;
  private Object payload;

  public Command(int code, Object payload) {
    this.code = code;
    this.payload = payload;
  }

  public final Object getPayload() {
    return this.payload;
  }

  public final int getCode() {
    return this.code;
  }

}
