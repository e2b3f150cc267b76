/*
 * Singleton holding two shared booleans, enabled and verbose, in a static Flags object that
 * getInstance creates on first use. Both start false, and reset replaces the object, which returns
 * them to false.
 */
package com.ralverio.companionutil;

public class FlagStore {
    static final class Flags
    {
        public boolean enabled = false;
        public boolean verbose = false;
    }
    private static Flags flags;
    
    private static FlagStore instance = null;

    public static FlagStore getInstance() {
		if (instance == null) {
			instance = new FlagStore();
			ensureFlags(false);
		}
		return instance;
	}

    private static void ensureFlags(boolean clear)
    {
        // Only a true clear discards flags that already exist.
        if (clear || flags == null)
        {
        	flags = new Flags();
        }
    }

    private FlagStore()
    {
    }

	public void setEnabled(boolean b) {
		flags.enabled = b;
	}

	public void setVerbose(boolean b) {
		flags.verbose = b;
	}

	public boolean isEnabled() {
		return flags.enabled;
	}

	public boolean isVerbose() {
		return flags.verbose;
	}

	protected void reset()
	{
		ensureFlags(true);
	}
}
