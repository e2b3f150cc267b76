package com.valdelia.android.core.util;

import android.util.Log;

/**
 * Sends info messages to the Android log under one fixed tag and drops debug messages.
 */
public final class KitLog {
    private static final String TAG = "TrustKit";

    // Debug messages are discarded
    public static void debug(String message) {}

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
