/*
 * Checked exception that records a set of missing item names; a null array leaves the set empty,
 * and duplicate names collapse into one entry.
 */
package com.ralverio.companionutil;

import java.util.Arrays;
import java.util.HashSet;

public class MissingItemsException extends Exception {
  private HashSet<String> missingItems = new HashSet<String>();

  public MissingItemsException(String[] missedItems) {
    if (missedItems != null) {
      missingItems = new HashSet<String>(Arrays.asList(missedItems));
    }
  }
}
