/*
 * Holds the base URL that BaseUrlClient parses from the JSON "url" field.
 */
package com.ralverio.companionutil.api;

public class BaseUrlResult {
    public String url;

    public BaseUrlResult() {
    }
}
