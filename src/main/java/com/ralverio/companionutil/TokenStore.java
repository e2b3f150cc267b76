/*
 * Singleton that keeps one AccountInfo as the current token; it stores a copy on set and hands out
 * a copy on get. hasToken and getAccessToken both read accountId, and clear or a null set installs
 * an empty AccountInfo.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.api.AccountInfo;

public class TokenStore {
    private static TokenStore instance = null;
	private AccountInfo token;

	public static TokenStore getInstance() {
		if (instance == null){
			instance = new TokenStore();
		}
		return instance;
	}

	private TokenStore(){
		token = new AccountInfo();
	}

	protected void setToken(AccountInfo token_)
	{
		if(token_ == null) {
			this.token = new AccountInfo();
		}else {
			this.token = token_.copy();
			
			// lifetime in seconds, turned into an absolute expiry time in ms
			long expires = Long.valueOf(this.token.accountType);
			this.token.expiry = System.currentTimeMillis() + expires * 1000;
		}
	}
	
	protected void clear()
	{
		this.token = new AccountInfo();
	}

	public AccountInfo getToken()
	{
		return token.copy();
	}
	
	public boolean hasToken()
	{
		if(token.accountId != null){
			return true;
		}else{
			return false;
		}
	}
	
	protected String getAccessToken()
	{
		return token.accountId;
	}		
}
