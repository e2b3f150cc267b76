package com.draratro.snei.np.android.sso.client;

/**
 * Base of the exceptions that the single sign-on client throws to its caller.
 */
public class SsoException extends Exception {
    /**
     * A message-less form for subclasses that carry no detail.
     */
    public SsoException() {
    }

    public SsoException(String message) {
        super(message);
    }
}
