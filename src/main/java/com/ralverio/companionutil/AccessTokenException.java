/*
 * Unchecked exception that ConnectionChecker.openConnection throws when TokenStore holds no access
 * token.
 */
package com.ralverio.companionutil;

public class AccessTokenException extends RuntimeException {
    public AccessTokenException(String msg) {
        super(msg);
    }
}
