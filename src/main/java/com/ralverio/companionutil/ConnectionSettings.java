/*
 * Holds connection tuning values in one static Settings2 object behind a lazily created singleton.
 * getInstance creates that object on first use, each accessor reads or writes it directly, and
 * reset swaps in a fresh one. Until a setter runs, booleans read as false and numbers as 0,
 * because Settings2 sets no initial values.
 */
package com.ralverio.companionutil;

public class ConnectionSettings {
    /**
     * Plain mutable record with no initializers, so a new instance holds only Java defaults.
     */
    static final class Settings2
    {
        public boolean enabled;
        public boolean debug;
        public int mode;
        public boolean useSsl;
        public int priority;
        public int bufferSize;
        public int interval;
        public int timeoutMs;
        public int maxAttempts;
        public int retryCount;
        public int port;
    }
    /**
     * Static, so all callers share it; it is reached only through the instance accessors below.
     */
    private static Settings2 settings;
    
    private static ConnectionSettings instance = null;

    public static ConnectionSettings getInstance() {
		if (instance == null) {
			instance = new ConnectionSettings();
			// With false, an existing settings object is kept and only a missing one is created.
			ensureSettings(false);
		}
		return instance;
	}

    /// @param clear デフォルト設定に戻す場合はtrue
    private static void ensureSettings(boolean clear)
    {
        // A true clear forces a new object and drops every stored value; otherwise an object is
        // created only when none exists yet.
        if (clear || settings == null)
        {
        	settings = new Settings2();
        }
    }

    private ConnectionSettings()
    {
    }

	protected void setInterval(int interval_) {
		settings.interval = interval_;
	}

	protected int getInterval() {
		return settings.interval;
	}

	protected void setTimeoutMs(int timeoutMs_) {
		settings.timeoutMs = timeoutMs_;
	}

	protected int getTimeoutMs() {
		return settings.timeoutMs;
	}

	protected void setMaxAttempts(int max_attempts_) {
		settings.maxAttempts = max_attempts_;
	}

	protected int getMaxAttempts() {
		return settings.maxAttempts;
	}

	protected void setEnabled(boolean flag_) {
		settings.enabled = flag_;
	}

	protected boolean getEnabled() {
		return settings.enabled;
	}

	protected void setDebug(boolean flag_) {
		settings.debug = flag_;
	}

	protected boolean getDebug() {
		return settings.debug;
	}

	protected void setMode(int mode_) {
		settings.mode = mode_;
	}

	protected int getMode() {
		return settings.mode;
	}

	protected void setUseSsl(boolean flag_) {
		settings.useSsl = flag_;
	}

	protected boolean getUseSsl() {
		return settings.useSsl;
	}

	protected void setBufferSize(int size_) {
		settings.bufferSize = size_;
	}

	protected int getBufferSize() {
		return settings.bufferSize;
	}

	protected void setRetryCount(int count_) {
		settings.retryCount = count_;
	}

	protected int getRetryCount() {
		return settings.retryCount;
	}

	protected void setPriority(int priority_) {
		settings.priority = priority_;
	}

	protected int getPriority() {
		return settings.priority;
	}

	protected void setPort(int port_) {
		settings.port = port_;
	}

	protected int getPort() {
		return settings.port;
	}

	protected void reset() 
	{
		ensureSettings(true);
	}
}
