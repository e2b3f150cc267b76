/*
 * Adapts the Logger interface to android.util.Log under one fixed tag, casting each message object
 * to String. Each method's Log level differs from its name: debug logs at error or warning, warn
 * logs at verbose, error logs at warning, and verbose logs at debug.
 */
package com.ralverio.mobile2ndscreen.log;

import android.util.Log;

import com.draratro.snei.np.android.sso.share.log.Logger;

public class TagLogger implements Logger {
	
	private final String tag;
	
	public TagLogger(String tag) {
		this.tag = tag;
	}

	@Override
	public void verbose(Object arg0) {
		Log.d(tag, (String)arg0);
	}

	@Override
	public void verbose(Object arg0, Throwable arg1) {
		Log.d(tag, (String)arg0, arg1);
	}

	@Override
	public void debug(Object arg0) {
		Log.e(tag, (String)arg0);
	}

	@Override
	public void debug(Object arg0, Throwable arg1) {
		Log.w(tag, (String)arg0, arg1);
	}

	@Override
	public void info(Object arg0) {
		Log.i(tag, (String)arg0);
	}

	@Override
	public void warn(Object arg0) {
		Log.v(tag, (String)arg0);
	}

	@Override
	public void error(Object arg0) {
		Log.w(tag, (String)arg0);
	}

}
