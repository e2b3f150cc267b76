/*
 * Wraps android.util.Log in static helpers, one per level. Each helper does nothing and returns 0
 * unless the trace build flag is on. Otherwise it prefixes the message with the calling method's
 * name in brackets, which it reads from a fresh stack trace.
 */
package com.ralverio.mobile2ndscreen.log;

import android.util.Log;

import com.ralverio.mobile2ndscreen.BuildFlags;

public class DebugLog {

	/**
	 * Read from BuildFlags once, when the class loads. Every log helper below checks this flag
	 * first.
	 */
	public final static boolean debugEnabled = BuildFlags.traceEnabled;
	public final static boolean reportEnabled = BuildFlags.debug;


	public static int logAssertion(String tag, AssertionError e) {
		if (!debugEnabled)
			return 0;
		return Log.e(tag, callerTag() + e.getClass().getSimpleName() + ":" + e.getMessage());
	}

	public static int logException(String tag, Exception e) {
		if (!debugEnabled)
			return 0;
		// Logs the same text as logError, but at warning level instead of error level.
		return Log.w(tag, callerTag() + e.getClass().getSimpleName() + ":" + e.getMessage());
	}

	public static int logVerbose(String tag, String arg) {
		if (!debugEnabled)
			return 0;
		return Log.v(tag, callerTag() + arg);
	}

	/**
	 * Index 0 is callerTag itself, index 1 is the public helper that called it, and index 2 is the
	 * method that called that helper. Calling this from any other depth would report the wrong
	 * method name.
	 */
	private static String callerTag() {
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		return "[" + stackTrace[2].getMethodName() + "] ";
	}

	public static int logError(String tag, Exception e) {
		if (!debugEnabled)
			return 0;
		return Log.e(tag, callerTag() + e.getClass().getSimpleName() + ":" + e.getMessage());
	}

	public static int logDebug(String tag, String arg) {
		if (!debugEnabled)
			return 0;
		return Log.d(tag, callerTag() + arg);
	}

	public static int logInfo(String tag, String arg) {
		if (!debugEnabled)
			return 0;
		return Log.i(tag, callerTag() + arg);
	}

	public static int logWarning(String tag, String arg) {
		if (!debugEnabled)
			return 0;
		return Log.w(tag, callerTag() + arg);
	}

	public static int logErrorText(String tag, String arg) {
		if (!debugEnabled)
			return 0;
		return Log.e(tag, callerTag() + arg);
	}

}
