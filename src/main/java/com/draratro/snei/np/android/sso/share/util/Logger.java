/*
 * Routes library log messages to a single static delegate sink, and drops them when none is set.
 * The plain level methods prefix each message with [tag]. The *Format and verboseFor methods first
 * find the calling frame on the stack and derive a tag from it when none is given. They then
 * prepend the caller's line number and method name, apply String.format, and pass the result
 * through a LogWriter to the matching plain level method.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.text.TextUtils;

/**
 * A <b>thin</b> wrapper of the logging classes.
 */
public class Logger {

    /**
     * Lets emit stay independent of the log level: each writer forwards to one of the plain level
     * methods.
     */
    private interface LogWriter {

        void write(String tag, String message);
    }

    private static final Logger.LogWriter verboseWriter = new LogWriter() {

        public void write(String tag, String message) {
            verbose(tag, message);
        }
    };

    private static final Logger.LogWriter debugWriter = new LogWriter() {

        public void write(String tag, String message) {
            debug(tag, message);
        }
    };

    private static final Logger.LogWriter infoWriter = new LogWriter() {

        public void write(String tag, String message) {
            info(tag, message);
        }
    };

    @SuppressWarnings("unused")
    private static final Logger.LogWriter warnWriter = new LogWriter() {

        public void write(String tag, String message) {
            warn(tag, message);
        }
    };

    @SuppressWarnings("unused")
    private static final Logger.LogWriter errorWriter = new LogWriter() {

        public void write(String tag, String message) {
            error(tag, message);
        }
    };

    private Logger() {}

    /**
     * Skips frames until the first Logger frame, then returns the first later frame from another
     * class, that is, the code that called Logger. Example: getStackTrace, callerElement,
     * infoFormat, isNotExpired yields the isNotExpired frame. Returns null if no such frame
     * exists.
     */
    private static StackTraceElement callerElement() {
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if(trace == null) {
            return null;
        }
        final String loggerClassName = Logger.class.getName();
        boolean starting = false;
        for(int i = 0; i < trace.length; i++) {
            StackTraceElement element = trace[i];
            final String className = element.getClassName();
            if(starting) {
                if(!loggerClassName.equals(className)) {
                    return element;
                }
            } else {
                // find the first Logger class.
                if(loggerClassName.equals(className)) {
                    starting = true;
                }
            }
        }
        return null;
    }

    /**
     * Tag precedence: a String is used as is, a Class gives its simple name, and any other
     * non-null object gives its class's simple name. A null tag falls back to the caller's class,
     * or to an empty string when there is no frame.
     */
    private static String tagOf(Object ownerTag, StackTraceElement element) {
        if(ownerTag instanceof String) {
            return (String) ownerTag;
        } else if(ownerTag instanceof Class) {
            return ((Class<?>) ownerTag).getSimpleName();
        } else if(ownerTag != null) {
            return ownerTag.getClass().getSimpleName();
        }
        if(element == null) {
            return "";
        }
        return simpleClassName(element.getClassName());
    }

    private static String locationPrefix(StackTraceElement element) {
        if(element == null) {
            return "";
        } else {
            return new StringBuilder().append("[L").append(element.getLineNumber()).append("] ")
                                      .append(element.getMethodName()).append(": ").toString();
        }
    }

    /**
     * Example: a.b.C gives C; a name without dots is returned whole.
     */
    private static String simpleClassName(String className) {
        if(className == null) {
            return null;
        }
        int pos = className.lastIndexOf(".");
        if(pos < 0) {
            pos = 0;
        } else {
            pos += 1;
        }
        return className.substring(pos);
    }

    public static String format(String message, Object... args) {
        return String.format(message, args);
    }

    /**
     * A null message logs only the location prefix. A call with no extra arguments passes an empty
     * array, not null, so the message still goes through String.format and a literal % must be
     * escaped.
     */
    private static void emit(LogWriter writer, Object ownerTag, StackTraceElement element, String message, Object... args) {
        final String tag = tagOf(ownerTag, element);

        String msg;
        if(message == null) {
            msg = locationPrefix(element);
        } else if(args == null) {
            msg = locationPrefix(element) + message;
        } else {
            msg = locationPrefix(element) + String.format(message, args);
        }

        writer.write(tag, msg);
    }

    public static void verboseFor(Object ownerTag, String message, Object... args) {
        emit(verboseWriter, ownerTag, callerElement(), message, args);
    }

    /**
     * Static and shared by every caller in the process; null until setDelegate is called.
     */
    private static com.draratro.snei.np.android.sso.share.log.Logger delegate;

    /**
     * Sets the sink that receives the library's log, or null to drop it.
     */
    public static void setDelegate(com.draratro.snei.np.android.sso.share.log.Logger logger) {
        delegate = logger;
    }

    /**
     * tag can be null.
     */
    public static void verbose(String tag, String msg) {
        if(delegate != null) {
            delegate.verbose(formatMessage(tag, msg));
        }
    }

    public static void verbose(String tag, String msg, Throwable t) {
        if(delegate != null) {
            delegate.verbose(formatMessage(tag, msg), t);
        }
    }

    public static void verboseFormat(String tag, String message, Object... args) {
        emit(verboseWriter, tag, callerElement(), message, args);
    }

    public static void debug(String tag, String msg) {
        if(delegate != null) {
            delegate.debug(formatMessage(tag, msg));
        }
    }

    public static void debug(String tag, String msg, Throwable t) {
        if(delegate != null) {
            delegate.debug(formatMessage(tag, msg), t);
        }
    }

    public static void debugFormat(String tag, String message, Object... args) {
        emit(debugWriter, tag, callerElement(), message, args);
    }

    public static void info(String tag, String msg) {
        if(delegate != null) {
            delegate.info(formatMessage(tag, msg));
        }
    }

    public static void infoFormat(String tag, String message, Object... args) {
        emit(infoWriter, tag, callerElement(), message, args);
    }

    public static void warn(String tag, String msg) {
        if(delegate != null) {
            delegate.warn(formatMessage(tag, msg));
        }
    }

    public static void error(String tag, String msg) {
        if(delegate != null) {
            delegate.error(formatMessage(tag, msg));
        }
    }

    /**
     * Example: tag d and msg hello give [d] hello; an empty or null tag gives [] hello.
     */
    private static String formatMessage(String tag, String msg) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");
        if(!TextUtils.isEmpty(tag)) {
            buf.append(tag);
        }
        buf.append("] ").append(msg);
        return buf.toString();
    }
}
