package com.ralverio.companionutil;

/**
 * <p>Represents callback listener for error event
 * </p>
 *
 */
public interface ErrorCallback {
    /**
     * <p>Gets error event
     * </p>
     *
     */
    void onError(Exception e);
}
