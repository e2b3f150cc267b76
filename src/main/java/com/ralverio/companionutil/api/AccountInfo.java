/*
 * Holds one account's id, name, type, token and expiry in public fields, and makes shallow copies
 * through Object.clone.
 */
package com.ralverio.companionutil.api;

public class AccountInfo implements Cloneable {

	public String accountId;
	public String accountName;
	public String accountType;
	public String token;
	public long expiry;

	public AccountInfo copy() {
		try {
			return (AccountInfo)super.clone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
    public Object clone() {
		return this.copy();
	}
}
