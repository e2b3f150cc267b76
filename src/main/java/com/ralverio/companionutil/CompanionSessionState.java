/*
 * Process-wide holder for the signed-in user's profile, user id and access token, created lazily
 * on the first getInstance call. setInfo stores a copy of the profile, or an empty one on null.
 * reset returns every field to an empty profile and empty strings.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.api.UserInfo;

public class CompanionSessionState {
	private static CompanionSessionState instance = null;
    private UserInfo info = new UserInfo();
    private String userId = "";
    private String accessToken = "";
    
    private CompanionSessionState() {
    }

	public static CompanionSessionState getInstance() {
		if(instance == null) {
			instance = new CompanionSessionState();
		}
		return instance;
	}

	protected void setInfo(UserInfo userinfo){
		if (userinfo != null){
			// Stores the result of copy() rather than the caller's object; a null argument gets an
			// empty UserInfo instead.
			this.info = userinfo.copy();
		} else {
			this.info = new UserInfo();
		}
	}

	protected void setUserId(String userId){
		this.userId = userId;
	}

	protected void reset(){
		info = new UserInfo();
		userId = "";
		accessToken = "";
	}

	protected void setAccessToken(String accessToken){
		this.accessToken = accessToken;
	}

	public String getHostName() {
		return info.hostName;
	}
	protected String getDeviceName() {
		return info.deviceName;
	}
	protected String getModelName() {
		// The account id that UserInfoClient fills; the login request sends it as the account ID.
		return info.accountId;
	}
	public String getServerUrl() {
		return info.serverUrl;
	}	
	protected String getRegion() {
		return info.region;
	}
	protected String getOnlineId() {
		return info.onlineId;
	}
	protected String getUserId() {
		return userId;
	}
	protected String getAccessToken() {
		return accessToken;
	}
}
