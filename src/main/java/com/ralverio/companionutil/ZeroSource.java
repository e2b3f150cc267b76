/*
 * A single-instance enum whose static zero method always returns 0.
 */
package com.ralverio.companionutil;

public enum ZeroSource {
	INSTANCE;
	public static int zero() {return 0;}
}
