/*
 * Lazily created singleton holding two shared booleans, flagA and flagB, in one static Flags
 * object. Each accessor works on that object directly; both flags start false, and reset returns
 * them to false by replacing it.
 */
package com.ralverio.companionutil;

public class PairFlagStore {
    static final class Flags
    {
        public boolean flagA;
        public boolean flagB;
    }
    private static Flags flags;
    
    private static PairFlagStore instance = null;

    public static PairFlagStore getInstance() {
		if (instance == null) {
			instance = new PairFlagStore();
			ensureFlags(false);
		}
		return instance;
	}

    /// @param clear デフォルト設定に戻す場合はtrue
    private static void ensureFlags(boolean clear)
    {
        // Passing true discards the current object even when one exists.
        if (clear || flags == null)
        {
        	flags = new Flags();
        }
    }

    private PairFlagStore()
    {
    }

	protected void setFlagA(boolean b) {
		flags.flagA = b;
	}

	protected void setFlagB(boolean b) {
		flags.flagB = b;
	}

	protected boolean getFlagA() {
		return flags.flagA;
	}

	protected boolean getFlagB() {
		return flags.flagB;
	}

	protected void reset()
	{
		ensureFlags(true);
	}
}
