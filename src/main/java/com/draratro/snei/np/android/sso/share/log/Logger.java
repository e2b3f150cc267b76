/*
 * Logging interface with verbose, debug, info, warn and error levels. Only verbose and debug
 * accept a Throwable.
 */
package com.draratro.snei.np.android.sso.share.log;

public interface Logger {
    public void verbose(Object value);

    public void verbose(Object value, Throwable e);

    public void debug(Object value);

    public void debug(Object value, Throwable e);


    public void info(Object value);

    public void warn(Object value);

    public void error(Object value);
}
