/*
 * Holds one immutable name and value pair of an HTTP message; neither is checked, so either may be
 * null.
 */
package com.draratro.snei.np.android.sso.share.http;

/**
 * One header of an HTTP message.
 */
public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
