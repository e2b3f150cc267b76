/*
 * Lazily created singleton over a static Values object with a count and a flag, which start at 0
 * and false. Setters write the shared object directly, only the flag has a getter, and reset
 * installs a fresh Values.
 */
package com.ralverio.companionutil;

public class IntBoolStore {
    static final class Values
    {
        public int count;
        public boolean flag;
    }
    private static Values values;
    
    private static IntBoolStore instance = null;

    public static IntBoolStore getInstance() {
		if (instance == null) {
			instance = new IntBoolStore();
			ensureValues(false);
		}
		return instance;
	}

    private static void ensureValues(boolean clear)
    {
        // With clear false, an existing Values object is left untouched.
        if (clear || values == null)
        {
        	values = new Values();
        }
    }

    private IntBoolStore()
    {
    }

	protected void setCount(int count_) {
		values.count = count_;
	}

	protected void setFlag(boolean f_) {
		values.flag = f_;
	}

	protected boolean getFlag() {
		return values.flag;
	}

	protected void reset()
	{
		ensureValues(true);
	}
}
