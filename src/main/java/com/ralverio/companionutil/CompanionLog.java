/*
 * Static logging calls, one for each severity level, each taking a tag and a message text.
 */
package com.ralverio.companionutil;

public class CompanionLog {

  public static void info(String tag, String msg) {
  }

  public static void debug(String tag, String msg) {
  }

  public static void warning(String tag, String msg) {
  }

  public static void notice(String tag, String msg) {
  }

  public static void error(String tag, String msg) {
  }
}
