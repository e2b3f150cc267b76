package com.ralverio.companionutil;

/**
 * S2S のための認証情報.<br>
 */
public class S2sAuthInfo {

    private String accessToken = null;
    private String scope = null;

    /**
     * アクセストークンの取得.<br>
     *
     * @return アクセストークン
     */
    public final String getAccessToken() {
        return accessToken;
    }

    /**
     * スコープの取得.<br>
     * 追加のスコープがあれば "psn:s2s" の後にカンマ区切りで付ける。
     *
     * @return スコープ
     */
    public final String getAuthScope() {
        // Extra scopes follow the fixed one: scope "a,b" gives "psn:s2s,a,b". Null and empty both
        // give "psn:s2s".
        if (scope == null || scope.isEmpty()) {
            return "psn:s2s";
        }
        return "psn:s2s," + scope;
    }
}
