/*
 * Keeps one shared service configuration and one set of request parameters, and answers auth
 * lookups from them. Most public getters first check the request parameters for an override key
 * and fall back to the service configuration when that key is null. The constructor runs reset, so
 * both holders exist before any getter is called.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

public class AuthConfigManager {
    private static AuthConfigManager instance = null;
    private CompanionUtilInitialInfo 	serviceConfig = null;	
	private RequestParams   			authParams = null;
	
	public static AuthConfigManager getInstance() {
		if (instance == null){
			instance = new AuthConfigManager();
		}
		return instance;
	}

	private AuthConfigManager() {
		reset();
	}

	public String getRedirectedUri(String redirectUri) {

		String query = authParams.getString(RequestParams.Key.ADDITIONAL_REDIRECT_URI_PARAMS);
		if(query == null) {
			return serviceConfig.getRedirectUri(redirectUri);
		}else {
			return serviceConfig.getRedirectUri(redirectUri) + "?" + query;
		}
	}

	public void setAuthParams(RequestParams authParams){
		// Passes the caller's params to copyFrom on the held object, so the reference created by
		// reset stays in place.
		this.authParams.copyFrom(authParams);
	}
	
	protected void setServiceConfig(CompanionUtilInitialInfo serviceConfig_)
	{
		if (serviceConfig_ != null) {
			this.serviceConfig = serviceConfig_.copy();
		}
		else {
			this.serviceConfig = new CompanionUtilInitialInfo();
		}
	}

	protected void reset() {
		this.serviceConfig = new CompanionUtilInitialInfo();
		this.authParams = new RequestParams();
		authParams.reset();
	}

	protected String getServiceName() {
		return this.serviceConfig.getClientId();
	}
	
	protected String getServiceUrl() {
		return this.serviceConfig.getClientSecret();
	}

	protected int getServiceId() {
		return this.serviceConfig.getPlatformType();
	}

	protected String getServiceScope() {
		return this.serviceConfig.getEncodedPlatform(getServiceId());
	}

	/**
	 * True when both values are non-null and at least one is non-empty: id "abc" with secret ""
	 * passes, but both "" fails.
	 */
	protected boolean hasCredentials() {
		return ((serviceConfig.getClientId() != null && serviceConfig.getClientSecret() != null) &&
				(!serviceConfig.getClientId().isEmpty() || !serviceConfig.getClientSecret().isEmpty()));
	}

	public String getEntity() {
		String entity = authParams.getString(RequestParams.Key.SERVICE_ENTITY);
		if(entity == null){
			return serviceConfig.getPsnUrn();
		}else{
			return entity;
		}
	}

	public String getScope() {
		String scope = authParams.getString(RequestParams.Key.SCOPE);
		if(scope == null){
			return this.serviceConfig.buildClientAppScope(serviceConfig.getScope());
		}else{
			return scope;
		}		
	}
	
	public String getHostUrl() {
		return this.serviceConfig.getAccessToken();
	}
	
	/**
	 * Uses the same SCOPE override as getScope, but falls back to the refresh token field instead
	 * of building a scope.
	 */
	public String getDefaultScope() {
		String scope = authParams.getString(RequestParams.Key.SCOPE);
		if(scope == null){
			return this.serviceConfig.getRefreshToken();
		}else{
			return scope;
		}
	}
	
	public Bundle getExtraQueries() {		
		Bundle bundle = authParams.getBundle(RequestParams.Key.EXTRA_QUERIES);
		// An absent EXTRA_QUERIES entry yields a fresh empty Bundle, so this getter does not
		// return null.
		if(bundle == null){
			return new Bundle();
		}else{
			return bundle;
		}
	}

}
