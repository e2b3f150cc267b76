package com.draratro.snei.np.android.sso.share.protocol.client;

import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.util.BundleUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-call values of a sign-in request: app id, client secret, the configured server
 * parameters, the caller's options (extra query parameters under "3OC"), and the state sent with
 * the authorize request.
 */
public class SsoRequestParams {
    private String appId;
    private String clientId;
    private String clientSecret;
    private String state;
    /**
     * Never null: setConfig ignores null, so getQueryParameters can copy this map directly.
     */
    private Map<String, String> config = new HashMap<String, String>();
    private Bundle options;

    public SsoRequestParams() {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * The map is kept, not copied, so later changes by the caller show up in the next query.
     */
    public void setConfig(Map<String, String> config) {
        if (config != null) {
            this.config = config;
        }
    }

    public void setOptions(Bundle options) {
        this.options = options;
    }

    /**
     * The configured server parameters, then the caller's extra query parameters.
     */
    public Map<String, String> getQueryParameters() {
        // Caller options go in last, so on a shared key they replace the configured value.
        Map<String, String> query = new HashMap<String, String>(config);
        query.putAll(BundleUtils.toMap(options == null ? null : options.getBundle("3OC")));
        return query;
    }

    /**
     * True when the caller's extra query parameters hold key with this value.
     */
    public boolean hasParameter(String key, String value) {
        // Null or empty never matches. The lookup is in the merged map, so a configured parameter
        // counts too.
        return !TextUtils.isEmpty(value) && value.equals(getQueryParameters().get(key));
    }
}
