/*
 * Single-method callback that hands an untyped result object to its receiver.
 */
package com.ralverio.companionutil;

public interface ResultCallback {
    void onResult(Object result);
}
