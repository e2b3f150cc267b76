/*
 * Gives one access point over seven separate singleton stores: getInstance creates the manager and
 * copies each store's instance into a static field on its first call, and each setter and getter
 * then goes through one of those fields, directly or via getActiveSession. Setters pass values
 * straight through. Most String getters turn a stored null into an empty string so callers can
 * skip null checks, while getCountryCode, getActiveSession and the int and boolean getters return
 * the store's value as is. Instances exist only through getInstance, since the constructor is
 * private.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.api.AccountInfo;
import com.ralverio.companionutil.api.UserInfo;

/**
 * 各種設定・状態ストアへのアクセスをまとめるシングルトン.
 */
public class AccountManager {
    private static AccountManager mInstance;
    /**
     * This and the six store fields below are static and assigned only inside getInstance's
     * first-call branch, so they stay null until getInstance has run once.
     */
    private static AuthConfigManager userStore;
    private static CompanionSessionState serverStore;
    private static TokenStore sessionStore;
    private static ConnectionSettings settingsStore;
    private static IntBoolStore cacheStore;
    private static KeyValueCache configStore;
    private static PairFlagStore statusStore;

    private AccountManager() {
    }

    /**
     * インスタンスを取得する. 初回呼び出し時に各ストアを初期化する.
     *
     * @return 自身のインスタンス
     */
    public static AccountManager getInstance() {
        // Only the first call builds the manager and captures the store instances; later calls
        // return the same object without fetching the stores again.
        if (mInstance == null) {
            mInstance = new AccountManager();
            userStore = AuthConfigManager.getInstance();
            serverStore = CompanionSessionState.getInstance();
            sessionStore = TokenStore.getInstance();
            settingsStore = ConnectionSettings.getInstance();
            cacheStore = IntBoolStore.getInstance();
            configStore = KeyValueCache.getInstance();
            statusStore = PairFlagStore.getInstance();
        }
        return mInstance;
    }

    // --------------Set用
    /**
     * サーバー情報のセッター.
     *
     * @param userInfo サーバー情報
     */
    public void setServerParam(UserInfo userInfo) {
        serverStore.setInfo(userInfo);
    }

    /**
     * アカウント情報のセッター.
     *
     * @param accountInfo アカウント情報
     */
    public void setActiveSession(AccountInfo accountInfo) {
        sessionStore.setToken(accountInfo);
    }

    /**
     * 初期化情報のセッター.
     *
     * @param initialInfo 初期化情報
     */
    public void setUserProfile(CompanionUtilInitialInfo initialInfo) {
        userStore.setServiceConfig(initialInfo);
    }

    /**
     * 設定の使用可/不可のセッター.
     *
     * @param enabled 設定の使用可/不可の設定値
     */
    public void setSettingsEnabled(boolean enabled) {
        settingsStore.setEnabled(enabled);
    }

    // -------------Get用
    /**
     * サインインしたユーザーのオンラインIDのゲッター.
     *
     * @return オンラインID、未設定なら空文字
     */
    public String getOnlineId() {
        // A null from the store becomes an empty string. The other String getters use the same
        // pattern, except getCountryCode, which passes null through.
        String onlineId = serverStore.getOnlineId();
        if (onlineId == null) {
            return "";
        } else {
            return onlineId;
        }
    }

    /**
     * サインインしたユーザーの国・地域コードのゲッター.
     *
     * @return 国・地域コード、未設定なら null
     */
    public String getCountryCode() {
        return serverStore.getRegion();
    }

    /**
     * サービス名のゲッター.
     *
     * @return サービス名、未設定なら空文字
     */
    public String getUserName() {
        // The value comes from the initialization store's service name rather than from a user
        // record, and getUserId likewise returns the service URL.
        String name = userStore.getServiceName();
        if (name == null) {
            return "";
        } else {
            return name;
        }
    }

    /**
     * サービスURLのゲッター.
     *
     * @return サービスURL、未設定なら空文字
     */
    public String getUserId() {
        String id = userStore.getServiceUrl();
        if (id == null) {
            return "";
        } else {
            return id;
        }
    }

    /**
     * サーバーのモデル名のゲッター.
     *
     * @return モデル名、未設定なら空文字
     */
    public String getServerHost() {
        String host = serverStore.getModelName();
        if (host == null) {
            return "";
        } else {
            return host;
        }
    }

    /**
     * サーバーのホスト名のゲッター.
     *
     * @return ホスト名、未設定なら空文字
     */
    public String getServerAddress() {
        String address = serverStore.getHostName();
        if (address == null) {
            return "";
        } else {
            return address;
        }
    }

    /**
     * サーバーURLのゲッター.
     *
     * @return サーバーURL、未設定なら空文字
     */
    public String getServerToken() {
        String token = serverStore.getServerUrl();
        if (token == null) {
            return "";
        } else {
            return token;
        }
    }

    /**
     * 保持しているアカウントデータのゲッター.
     *
     * @return アカウント情報
     */
    public AccountInfo getActiveSession() {
        return sessionStore.getToken();
    }

    /**
     * 保持しているアクセストークンのゲッター.
     *
     * @return アクセストークン、未設定なら空文字
     */
    public String getSessionId() {
        String accessToken = sessionStore.getAccessToken();
        if (accessToken == null) {
            return "";
        } else {
            return accessToken;
        }
    }

    /**
     * トークンを保持しているかを返す.
     *
     * @return トークンを保持していれば true
     */
    public boolean isSessionActive() {
        return sessionStore.hasToken();
    }

    /**
     * アカウント種別のゲッター.
     *
     * @return getActiveSession().accountType、取得できなければ空文字
     */
    public String getSessionName() {
        // Both a missing account and an account without a type give an empty string, so a caller
        // cannot tell the two cases apart from the result.
        AccountInfo info = getActiveSession();
        String type;
        if (info != null && info.accountType != null) {
            type = info.accountType;
        } else {
            type = "";
        }
        return type;
    }

    /**
     * アカウント情報の有効期限のゲッター.
     *
     * @return 有効期限
     */
    public long getSessionTimestamp() {
        // Unlike getSessionName there is no null fallback here, so getActiveSession must return a
        // non-null account before this is called.
        AccountInfo info = getActiveSession();
        return info.expiry;
    }

    /**
     * 設定の使用可/不可のゲッター.
     *
     * @return 設定の使用可/不可値
     */
    public boolean isSettingsEnabled() {
        // This is the flag written by setSettingsEnabled; CompanionController.setSettingEnabled
        // reads it here to detect a change before it writes the new value.
        return settingsStore.getEnabled();
    }

    /**
     * 接続設定のリトライ回数のゲッター.
     *
     * @return リトライ回数
     */
    public int getSettingMode() {
        // Method names and values differ from here on: this returns the retry count, and each
        // following int getter returns the connection setting its Javadoc names, so choose by the
        // store getter, not by the method name.
        return settingsStore.getRetryCount();
    }

    /**
     * 接続設定のポート番号のゲッター.
     *
     * @return ポート番号
     */
    public int getSettingLevel() {
        return settingsStore.getPort();
    }

    /**
     * 接続設定のタイムアウト値のゲッター.
     *
     * @return タイムアウト値
     */
    public int getSettingCount() {
        return settingsStore.getTimeoutMs();
    }

    /**
     * 接続設定の SSL 使用有無のゲッター.
     *
     * @return SSL を使用するなら true
     */
    public boolean isSettingFlagEnabled() {
        return settingsStore.getUseSsl();
    }

    /**
     * 接続設定のインターバルのゲッター.
     *
     * @return インターバル
     */
    public int getSettingIndex() {
        return settingsStore.getInterval();
    }

    /**
     * 接続設定の最大試行回数のゲッター.
     *
     * @return 最大試行回数
     */
    public int getSettingStatus() {
        return settingsStore.getMaxAttempts();
    }

    /**
     * 接続設定のバッファーサイズのゲッター.
     *
     * @return バッファーサイズ
     */
    public int getSettingTimeout() {
        return settingsStore.getBufferSize();
    }

    /**
     * 接続設定の優先度のゲッター.
     *
     * @return 優先度
     */
    public int getSettingRetries() {
        return settingsStore.getPriority();
    }

    /**
     * 接続設定のモードのゲッター.
     *
     * @return モード
     */
    public int getSettingLimit() {
        return settingsStore.getMode();
    }

    /**
     * 接続設定のデバッグ有無のゲッター.
     *
     * @return デバッグ有無
     */
    public boolean isSettingActive() {
        return settingsStore.getDebug();
    }

    /**
     * キャッシュのフラグのゲッター.
     *
     * @return フラグ
     */
    public boolean isCacheReady() {
        // cacheStore and statusStore are only read in this class; nothing here writes them.
        return cacheStore.getFlag();
    }

    /**
     * 状態ストアの1つ目のフラグのゲッター.
     *
     * @return フラグ
     */
    public boolean isConfigReady() {
        return statusStore.getFlagA();
    }

    /**
     * 状態ストアの2つ目のフラグのゲッター.
     *
     * @return フラグ
     */
    public boolean isStatusValid() {
        return statusStore.getFlagB();
    }
}
