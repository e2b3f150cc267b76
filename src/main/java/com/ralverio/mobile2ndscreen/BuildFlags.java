/*
 * Two static switches, each parsed from the string "false" when the class loads, so both are off.
 */
package com.ralverio.mobile2ndscreen;

/**
 * Build flags.
 */
public final class BuildFlags {
    public static final boolean debug = Boolean.parseBoolean("false");
    public static final boolean traceEnabled = Boolean.parseBoolean("false");
}
