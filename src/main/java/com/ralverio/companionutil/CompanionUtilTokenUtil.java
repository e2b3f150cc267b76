/*
 * Loads the native library once, on first use of the class, and passes each token string to its
 * native sceInvert routine, logging after every call.
 */
package com.ralverio.companionutil;

public class CompanionUtilTokenUtil {
    private static final String TAG = CompanionUtilTokenUtil.class.getSimpleName();

    static {
        System.loadLibrary("scecompanionutil");
    }

    public static native String sceInvert(String input);

    public static String invert(String token) {
        String response = sceInvert(token);
        CompanionLog.warning(TAG + ":invert", "done");
        return response;
    }
}
