/*
 * A plain holder of a user's account, region, device and server fields, copied shallowly.
 */
package com.ralverio.companionutil.api;

/**
 * ユーザー情報 (users/me/info の応答).
 */
public class UserInfo implements Cloneable {

	public String accountId;
	public String mAccountId;
	public String onlineId;
	public String region;
	public String language;
	public boolean ps4Available;
	public String rawResponse;
	public String profile;
	public String hostName;
	public String deviceName;
	public String serverUrl;

	public UserInfo copy() {
		try {
			// Object.clone copies each field as it stands, so the copy shares the same String
			// objects. Because the class implements Cloneable, the catch branch is not reached.
			return (UserInfo)super.clone();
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
