/*
 * Hosts the app's main page in a WebView and connects it to native services. On create it binds
 * the connection manager, probes the SSO service and starts JsonFetchTask. That task reads a
 * version document, or a fresh copy cached in preferences, and then restarts into an update or
 * unsupported screen, requests permissions, or loads the bundled home page. The page sends
 * commands as alert messages that NativeCommandBridge handles, and native code answers by posting
 * javascript: strings to MessageHandler, which runs them on the main thread. Sign-in results from
 * SignInTask arrive in onTaskResult and become page replies, followed by an account-id fetch and
 * an account-level check. Flags in HomeActivityData coordinate these flows, and one
 * SharedPreferences file holds cached versions, privacy choices and report records.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.AuthConfigManager;
import com.ralverio.companionutil.CompatUtil;
import com.ralverio.companionutil.ConnectManager;
import com.ralverio.companionutil.ConnectionStateMachine;
import com.ralverio.companionutil.RequestParams;
import com.ralverio.companionutil.ConnectionChecker;
import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.companionutil.api.SsoAccountManager;
import com.ralverio.mobile2ndscreen.ApplicationGlobal;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.UriCommandChromeClient;
import com.ralverio.mobile2ndscreen.WebViewActivity;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.lib.core.AccountLevelChecker;
import com.ralverio.mobile2ndscreen.image.BearerWebViewClient;
import com.ralverio.mobile2ndscreen.lib.core.HttpRequester;
import com.ralverio.mobile2ndscreen.lib.core.ImageFetcher;
import com.ralverio.mobile2ndscreen.image.OrientationMonitor;
import com.ralverio.mobile2ndscreen.image.RotationListener;
import com.ralverio.mobile2ndscreen.image.SsoServiceBinder;
import com.ralverio.mobile2ndscreen.signin.task.SignInTask;
import com.ralverio.mobile2ndscreen.signin.task.TaskResultListener;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;
import com.ralverio.mobile2ndscreen.support.ActivityRouter;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.support.IntentFactory;
import com.ralverio.mobile2ndscreen.support.PermissionHelper;
import com.ralverio.mobile2ndscreen.support.SignInUserStore;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.datatheorem.android.trustkit.TrustKit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission callback so that browser-permission requests, made from the version
 * gate, from sign-in code 17 or from the permission dialog, all land in
 * onRequestPermissionsResult. Implements TaskResultListener so that SignInTask reports back
 * through onTaskResult with task id 1.
 */
public class HomeActivity extends WebViewActivity implements ActivityCompat.OnRequestPermissionsResultCallback, TaskResultListener {
    private static final String TAG = "HomeActivity";
    /**
     * Country codes that resolveRegion compares with the device locale's country. A match marks
     * the user as in the target region (1), but only while no data-handling value is stored. The
     * comparison is exact and case-sensitive, so the locale must report upper-case two-letter
     * codes for a match.
     */
    private static final String[] TARGET_COUNTRIES = {"GB", "FR", "IT", "DE", "ES", "PT", "AT", "BE", "BG", "CZ", "DK", "EE", "GR", "IE", "HR",
            "CY", "FI", "HU", "LV", "LU", "MT", "NL", "PL", "RO", "SK", "SI", "SE", "LT", "AU", "CH", "IS", "IL",
            "IN", "NO", "NZ", "RU", "TR", "UA", "OM", "SA", "QA", "KW", "BH", "LB", "AE", "ZA", "AL", "DZ", "AD",
            "AO", "AM", "AZ", "BY", "BA", "BW", "CM", "DJ", "EG", "BD", "ET", "FJ", "GE", "GH", "GI", "JO", "KZ",
            "KE", "XK", "KG", "LI", "MK", "MG", "MW", "MU", "MD", "MC", "ME", "MA", "MZ", "NA", "NG", "PK", "PG",
            "SM", "SN", "SO", "SZ", "TJ", "TZ", "TN", "TM", "UG", "UZ", "VA", "YE", "CD", "ZM", "ZW"};

    /**
     * Message codes for messageHandler. ConnectManager is given this handler in onCreate, so it
     * can post to it too. handleMessage treats MSG_CONNECT_NATIVE_COMMAND and MSG_NATIVE_COMMAND
     * alike: both carry a javascript string to run in the page. Each code is removed again in
     * releaseResources.
     */
    private static final int MSG_CONNECT_NATIVE_COMMAND = 1;
    private static final int MSG_PAGE_FINISHED = 2;
    private static final int MSG_SIGNOUT_IF_SIGNIN = 3;
    private static final int MSG_REQUEST_SIGNIN_DELAYED = 4;
    private static final int MSG_DISCOVERY_IF_READY = 5;
    private static final int MSG_NATIVE_COMMAND = 101;
    private static final int MSG_INDICATE_FILTER = 102;
    private static final int MSG_DISPLAY_LOAD_URL = 103;
    private static final int MSG_PAGE_FINISH_CHECK = 104;
    private static final int MSG_SSO_CHECK_TIMEOUT = 105;
    private static final int MSG_ACCOUNT_ID_IMAGE_REQUEST = 106;
    private static final int MSG_ACCOUNT_LEVEL_CHECK = 107;
    private static final int MSG_HIDE_SCREEN_SHOT = 108;
    private static final int MSG_DISABLE_EVENT_SEND = 109;

    /**
     * Delays in milliseconds. 30 s before a page that has not signalled startApplication is
     * stopped; 5 s before the startup connect runs without waiting for the page's info query; 500
     * ms during which a repeated bridge URI is ignored; 1 s before the saved screenshot is hidden;
     * 1 s during which a repeated app event is dropped.
     */
    private static final long PAGE_FINISH_CHECK_TIMEOUT = 30000L;
    private static final long SSO_CHECK_TIMEOUT = 5000L;
    private static final long INDICATE_FILTER_INTERVAL = 500L;
    private static final long SCREEN_SHOT_HIDE_DELAY = 1000L;
    private static final long MULTIPLE_EVENT_FILTER_INTERVAL = 1000L;
    /**
     * Connect and read timeouts for the version-document request, 30 s each, in the int
     * milliseconds that HttpsURLConnection takes.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Default freshness window for the cached version info: 5,400,000 ms, which is 90 minutes. It
     * is used when KEY_JSON_CHECK_INTERVAL is not stored. A stored interval of 0 or less makes
     * isCacheFresh always return false, so each launch fetches again.
     */
    private static final long JSON_CHECK_INTERVAL = 5400000L;
    /**
     * Minimum gap in minutes between privacy reports. shouldShowPrivacyPrompt compares it with the
     * whole minutes elapsed since the saved send time.
     */
    private static final long PRIVACY_POLICY_UPDATE_INTERVAL = 30L;
    /**
     * Single request code for every permission request in this class; onRequestPermissionsResult
     * reacts only to this code.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_BROWSER = 101;

    /**
     * Preference keys for the cached version info. hasCachedVersion requires the five keys other
     * than the interval to be present. saveDefaultVersions, saveVersionInfo and clearCachedVersion
     * write or remove these five together, so the cache is never left half written by this class.
     */
    private static final String KEY_JSON_MAX_NATIVE_VERSION = "KEY_JSON_MAX_NATIVE_VERSION";
    private static final String KEY_JSON_MIN_NATIVE_VERSION = "KEY_JSON_MIN_NATIVE_VERSION";
    private static final String KEY_JSON_SUPPORT_SYS_VERSION = "KEY_JSON_SUPPORT_SYS_VERSION";
    private static final String KEY_JSON_UPDATE_DATE = "KEY_JSON_UPDATE_DATE";
    private static final String KEY_JSON_UPDATE_APP_VERSION_CODE = "KEY_JSON_UPDATE_APP_VERSION_CODE";
    private static final String KEY_JSON_CHECK_INTERVAL = "KEY_JSON_CHECK_INTERVAL";
    /**
     * Holds the account id of the last account that passed the server account-level check.
     * checkAccountLevel compares the current id with it to decide whether a server call is needed.
     */
    private static final String KEY_PS4_ACCOUNT_LEVEL_CHIHIRO_ACOUNT_ID = "KEY_PS4_ACCOUNT_LEVEL_CHIHIRO_ACOUNT_ID";
    /**
     * Privacy preference keys. The three send-data keys are prefixes: the record index is
     * appended, so record 0 is stored under KEY_PP_SEND_DATA_FLAG0, KEY_PP_SEND_DATA_TIME0 and
     * KEY_PP_SEND_DATA0. Whether KEY_PP_DATA_HANDLING_SETTING is present decides whether
     * resolveRegion recomputes the region from the locale or reads the stored one.
     */
    private static final String KEY_PP_DATA_HANDLING_SETTING = "KEY_PP_DATA_HANDLING_SETTING";
    private static final String KEY_PP_SEND_DATA_FLAG = "KEY_PP_SEND_DATA_FLAG";
    private static final String KEY_PP_SEND_DATA_TIME = "KEY_PP_SEND_DATA_TIME";
    private static final String KEY_PP_SEND_DATA = "KEY_PP_SEND_DATA";
    private static final String KEY_PP_TARGET_REGION = "KEY_PP_TARGET_REGION";
    private static final String KEY_PP_TARGET_LOCALE = "KEY_PP_TARGET_LOCALE";
    /**
     * Optional stored override for the version-document URL; loadTopJson uses TOP_JSON when this
     * key is absent.
     */
    private static final String KEY_TOP_JSON_URL = "KEY_TOP_JSON_URL";
    /**
     * Discovery filter name. onCreate reads it only when DeviceUtil.isUnsupported() is true, and
     * copies it into ConnectManager.companionTag only if it is non-empty.
     */
    private static final String KEY_DISCOVERY_FILTER_NAME = "KEY_DISCOVERY_FILTER_NAME";
    /**
     * Names of two SharedPreferences files. The first holds everything this class and
     * JsonFetchTask store; the second is wiped by clearPartyPrefs whenever the sign-in state is
     * cleared.
     */
    private static final String KEY_PREFER_HOME_INFO = "prefer_home_info";
    private static final String KEY_PREFER_PARTY = "prefer_party";
    private static final String TOP_JSON = "https://start.example/2ndscreen/top.json";
    private static final String HOME_PAGE = "file:///android_asset/2ndScreenAppWeb/index.html";
    /**
     * Path variants for the privacy report. requestPrivacyInfo picks the first for CompatUtil
     * platform versions 0 and 1 and the second for any other value, and always sends over https to
     * URL_HOST_ANALYTICS.
     */
    private static final String URL_PATH_GLOBAL = "/b/ss/REPORT_SUITE_ID/5/ppi/s";
    private static final String URL_PATH_DEV = "/b/ss/REPORT_SUITE_ID_DEV/5/ppi/s";
    private static final String URL_HOST_ANALYTICS = "tracking.example";

    /**
     * Preferences file shared with JsonFetchTask; assigned in onCreate before loadTopJson and
     * before any privacy method reads it.
     */
    private SharedPreferences prefs;
    private WebView webView;
    /**
     * Running version fetch, kept so cancelPendingTasks can cancel it during teardown.
     */
    private JsonFetchTask jsonFetchTask;
    private ConnectManager connectManager;
    /**
     * Sign-in and account-level flags for this session. The account id itself is not a field here:
     * it lives in AppState's route, so anything that reads that route sees the same value.
     */
    private AccountState accountState;
    /**
     * Flags shared by the bridge, sign-in and launch handling. It is created in onCreate after the
     * duplicate-launch check and after the connection setup, but before handleLaunchIntent and
     * loadTopJson, which both write to it.
     */
    private HomeActivityData data;
    private AlertDialog permissionDialog;

    // SSO
    private boolean ssoAvailable = false;
    /**
     * Used by initSso for a short probe: it binds, reads availability, and unbinds in the same
     * call. The result goes into ssoAvailable, which SignInTask and SignInUserStore receive.
     */
    private SsoServiceBinder ssoBinder;

    // Account
    private SignInTask signInTask;

    // TextView(ローケル情報のデバッグ用)
    private TextView localeDebugView;
    /**
     * Debug-only timer that clears the locale text 7 s after onCreate. The null check in onCreate
     * means it is scheduled at most once per instance.
     */
    Timer localeDebugTimer = null;
    /**
     * Main-thread handler for LocaleDebugTask. Timer runs its task on its own thread, and views
     * may only be changed on the UI thread.
     */
    Handler uiHandler = new Handler();

    private OrientationMonitor orientationMonitor;
    private Context appContext;
    private AlertDialog errorDialog;
    /**
     * Copy of the page taken just before the second screen is launched on API below 24. onStart
     * lays it over the page, and MSG_HIDE_SCREEN_SHOT or a tap clears it.
     */
    private Bitmap screenShot = null;
    /**
     * Main-thread dispatcher for every deferred action. It holds the activity weakly and ignores
     * messages once the activity is finishing.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);
    private LinearLayout backgroundImage;
    /**
     * Set in onCreate after the duplicate check; logBootTime reports the time from that point to
     * the home page load.
     */
    private long bootTimeMillis = 0;

    /**
     * Forwards each rotation change to the page as notifyRotationChanged with a query-string
     * value. For example, a change from 0 to 90 sends previousRotation=0&currentRotation=90.
     */
    private RotationListener rotationListener = new RotationListener() {
        @Override
        public void onRotationChanged(final int previousRotation, final int currentRotation) {
            DebugLog.logDebug(TAG, "previousRotation:" + previousRotation);
            DebugLog.logDebug(TAG, "currentRotation:" + currentRotation);
            String value = "previousRotation=" + previousRotation + "&currentRotation=" + currentRotation;
            sendNativeCommand("notifyRotationChanged", value);
        }
    };

    /**
     * Receives the account id, either fetched by ImageFetcher or passed in directly when one is
     * already stored. It records the id, reports sign-in to analytics while connected, and moves
     * on to the account-level check. The finishing check stops a late network result from changing
     * a closing activity.
     */
    private final ImageFetcher.Callback imageCallback = new ImageFetcher.Callback() {
        @Override
        public void onResult(String value) {
            DebugLog.logDebug(TAG, "value:" + value);
            if (!isFinishing()) {
                if (accountState != null) {
                    accountState.setAccountId(value);
                }
                if (connectManager.isReady()) {
                    Analytics.INSTANCE.sendSignIn(appContext);
                }

                // PS4アカウントレベルチェック判定へ
                checkAccountLevel();
            }
        }
    };

    /**
     * Handles the server's account-level answer; only a successful answer changes state. An empty
     * missingElements list stores the id and sets the flag. A non-empty list clears the flag and
     * opens the upgrade screen, unless the companion package reports a collaboration version of 5
     * or lower, in which case nothing changes. A failed check leaves the flag as it was, so the
     * next resume asks again.
     */
    private final AccountLevelChecker.Callback accountLevelCallback = new AccountLevelChecker.Callback() {
        @Override
        public void onResult(final AccountLevelChecker.Result result) {
            DebugLog.logDebug(TAG, "success:" + result.success + " statusCode:" + result.statusCode
                    + " errorCode:" + result.errorCode + " missingElements:" + result.missingElements.toString());
            if (!isFinishing()) {
                if (result.success) {
                    // OKの場合
                    if (result.missingElements.isEmpty()) {
                        DebugLog.logDebug(TAG, "PS4-Account Level");
                        // Storing the id lets later resumes match it in checkAccountLevel and skip
                        // the server call.
                        storeChihiroAccountId(accountState.getAccountId());
                        // PS4アカウントレベルがOKの場合は、画面表示フラグを更新
                        accountState.setPs4AccountLevel(true);
                    } else {
                        DebugLog.logDebug(TAG, "Not PS4-Account Level");
                        // If the package lookup fails, appInfo stays null, the metadata test is
                        // skipped, and the flow goes straight to the upgrade screen.
                        PackageManager pm = getPackageManager();
                        int metaData = 0;
                        ApplicationInfo appInfo = null;
                        try {
                            appInfo = pm.getApplicationInfo("com.scee.psxandroid", PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        if (appInfo != null) {
                            // Bundle.getInt returns 0 for a missing key, and 0 also takes the
                            // early return below.
                            metaData = appInfo.metaData.getInt("com.ralverio.mobilepsapp.collaboration.version");
                            DebugLog.logDebug(TAG, "MetaData:" + metaData);
                            // With the companion installed and a version of 5 or lower, this
                            // returns before the flag is cleared, so no upgrade screen opens.
                            if (metaData <= 5) {
                                return;
                            }
                        }
                        // PS4アカウントでないので、適切な遷移先Activiyにリダイレクトする
                        accountState.setPs4AccountLevel(false);
                        ActivityLauncher.launchUpgradeAccount(HomeActivity.this, connectManager.getHostId(), AccountManager.getInstance().getSessionId(), result.missingElements);
                    }
                }
            }
        }
    };

    /**
     * State of the latest privacy report handed to HttpRequester. sendCallback saves
     * pendingUrlData and pendingTimestamp again when the request returns.
     */
    private int pendingType = 0;
    private String pendingUrlData = null;
    private long pendingTimestamp = 0;
    /**
     * Runs when the privacy report request returns. It ignores the status value and rewrites send
     * record 0 with the same data and timestamp that were saved before sending.
     */
    private final HttpRequester.Callback sendCallback = new HttpRequester.Callback() {
        @Override
        public void onResult(int value) {
            DebugLog.logDebug(TAG, "value:" + value);
            if (!isFinishing()) {
                DebugLog.logDebug(TAG, "isFinishing:");
                saveUrlState(pendingUrlData, pendingTimestamp);
                DebugLog.logDebug(TAG, "urlSt-save:" + pendingUrlData);
            }
        }
    };

    /**
     * Version limits parsed from the version document or read back from preferences. The field
     * defaults are also what saveDefaultVersions seeds. An updateDate of 0 or an updateAppVersion
     * of 0 marks an entry that was never fetched, and hasCachedVersion rejects it.
     */
    private static class VersionInfo {
        private static final Long UNSET_DATE = 0L;
        String minNativeVersion = "1.0";
        String maxNativeVersion = "1.0";
        String supportSysVersion = "4.1.0";
        Long updateDate = UNSET_DATE;
        int updateAppVersion = 0;
    }

    /**
     * Options for startSignIn, which copies them into the task bundle. The shorter constructors
     * set forceAuth and signinAsAnotherUser to false.
     */
    private static class SignInRequest {
        boolean signOut;
        boolean launchBrowser;
        boolean forceAuth;
        boolean signinAsAnotherUser;

        SignInRequest(boolean signOut, boolean launchBrowser) {
            this.signOut = signOut;
            this.launchBrowser = launchBrowser;
            this.forceAuth = false;
            this.signinAsAnotherUser = false;
        }

        SignInRequest(boolean signOut, boolean launchBrowser, boolean forceAuth) {
            this.signOut = signOut;
            this.launchBrowser = launchBrowser;
            this.forceAuth = forceAuth;
            this.signinAsAnotherUser = false;
        }

        SignInRequest(boolean signOut, boolean launchBrowser, boolean forceAuth, boolean signinAsAnotherUser) {
            this.signOut = signOut;
            this.launchBrowser = launchBrowser;
            this.forceAuth = forceAuth;
            this.signinAsAnotherUser = signinAsAnotherUser;
        }
    }

    /**
     * Supplies the null default used by getStoredChihiroAccountId when no id is stored.
     */
    private static class AccountStore {
        String value = null;
    }

    /**
     * One saved privacy-report record: a flag, the send time in epoch milliseconds, and the
     * comma-separated report text. Records are keyed by an index suffix.
     */
    private static class SendDataInfo {
        int flag = 0;
        long time = 0;
        String data = null;
    }

    /**
     * Defaults for the privacy preferences. 9 is the data-handling value used when no choice is
     * stored, and applyDataHandling treats it like an absent setting; region 0 means the locale
     * country is not in TARGET_COUNTRIES.
     */
    private static class PrivacySettings {
        int dataHandlingSetting = 9;
        int targetRegion = 0;
        String targetLocale = null;
    }

    /**
     * Fields of one privacy report line. buildPrivacyUrl fills timestamp, dateText and the two
     * info strings and joins all fields in a fixed order.
     */
    private static class PrivacyInfo {
        int itemType = 1;
        int channel = 1;
        long timestamp = 0;
        String dateText = null;
        String extra = null;
        String event = "event999";
        String biInfoV2 = null;
        String biInfoV74 = null;
        int flag = 1;
    }

    /**
     * Static, so a queued message does not hold the activity strongly. Every case reads state
     * through the weak reference after the early return, so delayed messages that were posted
     * before destruction do nothing.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<HomeActivity> activityRef;

        public MessageHandler(HomeActivity activity) {
            activityRef = new WeakReference<HomeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Script messages are frequent, so only the other codes get this trace line.
            if (msg.what != MSG_CONNECT_NATIVE_COMMAND && msg.what != MSG_NATIVE_COMMAND) {
                DebugLog.logDebug(TAG, "what[" + msg.what + "]");
            }
            final HomeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_CONNECT_NATIVE_COMMAND:
                case MSG_NATIVE_COMMAND:
                    // Long scripts, such as user profiles, are logged as their first 200
                    // characters followed by the total length.
                    int msgLength = ((String) msg.obj).length();
                    if (msgLength > 200) {
                        DebugLog.logDebug(TAG, "MSG_NATIVE_COMMAND[" + ((String) msg.obj).substring(0, 200) + "...(" + msgLength + "Byte)]");
                    } else {
                        DebugLog.logDebug(TAG, "MSG_NATIVE_COMMAND[" + msg.obj.toString() + "]");
                    }
                    if (activity.webView != null) {
                        // From API 19 the script runs through evaluateJavascript with a null
                        // callback, so any return value from the page is dropped. If that throws
                        // IllegalStateException, or on older API levels, the javascript: URL goes
                        // through loadUrl instead.
                        if (Build.VERSION.SDK_INT >= 19) {
                            try {
                                activity.webView.evaluateJavascript(msg.obj.toString(), null);
                            } catch (IllegalStateException e) {
                                DebugLog.logException(TAG, e);
                                activity.webView.loadUrl(msg.obj.toString());
                            }
                        } else {
                            activity.webView.loadUrl(msg.obj.toString());
                        }
                    }
                    break;
                case MSG_SIGNOUT_IF_SIGNIN:
                    activity.handleAccountChanged(msg.obj);
                    break;
                case MSG_REQUEST_SIGNIN_DELAYED:
                    activity.startSignInFlow();
                    break;
                // These two codes are accepted and take no action.
                case MSG_PAGE_FINISHED:
                case MSG_DISCOVERY_IF_READY:
                    break;
                // Loads the page and arms a 30 s watchdog. If startApplication does not remove
                // MSG_PAGE_FINISH_CHECK in time, loading is stopped. Each load also reports boot
                // time.
                case MSG_DISPLAY_LOAD_URL:
                    if (activity.webView != null) {
                        String url = (String) msg.obj;
                        DebugLog.logDebug(TAG, "MSG_DISPLAY_LOAD_URL:" + url);
                        activity.logBootTime();
                        activity.webView.loadUrl(url);
                        activity.messageHandler.removeMessages(MSG_PAGE_FINISH_CHECK);
                        activity.messageHandler.sendMessageDelayed(activity.messageHandler.obtainMessage(MSG_PAGE_FINISH_CHECK), PAGE_FINISH_CHECK_TIMEOUT);
                    }
                    break;
                // Watchdog fired: stops the load but shows no dialog and changes no flags.
                case MSG_PAGE_FINISH_CHECK:
                    if (activity.webView != null) {
                        activity.webView.stopLoading();
                    }
                    break;
                // Fallback for the startup connect. It runs only if the page's info query has not
                // already taken the pending flag, so the startup connect happens once either way.
                case MSG_SSO_CHECK_TIMEOUT:
                    if (activity.data.pendingSsoCheck) {
                        activity.data.pendingSsoCheck = false;
                        activity.connectManager.startupConnect();
                    }
                    break;
                // Needs a ready connection. With no stored account id it fetches one through
                // ImageFetcher, using the session id and host id. Otherwise it calls imageCallback
                // directly with the stored id, which leads to the same account-level check.
                case MSG_ACCOUNT_ID_IMAGE_REQUEST: {
                    if (activity.connectManager == null || !activity.connectManager.isReady()) {
                        break;
                    }
                    String value = activity.accountState.getAccountId();
                    if (value == null) {
                        String npName = activity.connectManager.getHostId();
                        String accessToken = AccountManager.getInstance().getSessionId();
                        ImageFetcher.INSTANCE.fetch(accessToken, npName, activity.imageCallback);
                    } else {
                        // 保存されたアカウントIDを使用する
                        activity.imageCallback.onResult(value);
                    }
                    break;
                }
                // Asks the server for the account level, passing the current signed-in flag; the
                // answer comes back in accountLevelCallback.
                case MSG_ACCOUNT_LEVEL_CHECK: {
                    if (activity.connectManager == null || !activity.connectManager.isReady()) {
                        break;
                    }
                    String npName = activity.connectManager.getHostId();
                    String accessToken = AccountManager.getInstance().getSessionId();
                    AccountLevelChecker.INSTANCE.check(accessToken, npName, activity.accountState.isSignedIn(), activity.accountLevelCallback);
                    break;
                }
                // Hides the screenshot overlay and drops the bitmap so onStart does not show it
                // again.
                case MSG_HIDE_SCREEN_SHOT:
                    final ImageView shot = (ImageView) activity.findViewById(R.id.webview_screen_shot);
                    shot.setVisibility(View.INVISIBLE);
                    activity.screenShot = null;
                    break;
            }
        }
    }

    /**
     * アカウントレベル状態保持クラス
     */
    private static class AccountState {
        /**
         * Context that setAccountId passes to Analytics along with the id.
         */
        private Context context;
        /**
         * サインインフラグ
         */
        private boolean signedIn;

        /**
         * PS4アカウントレベルフラグ
         */
        private boolean ps4AccountLevel;

        /**
         * コンストラクタ
         */
        AccountState(Context c) {
            // reset touches only AppState and the two flags, so it can run before context is
            // assigned.
            reset();
            context = c;
        }

        /**
         * チヒロアカウントIDを設定する
         *
         * @param accountId
         *            チヒロアカウントIDもしくはnull
         */
        public void setAccountId(String accountId) {
            // The id goes to AppState's route rather than a field, so getAccountId, and onResume's
            // route check, read this same value.
            AppState.setRoute(accountId);
            Analytics.INSTANCE.setOnlineId(context, accountId);
        }

        /**
         * サインイン状態を設定する
         *
         * @param signIn
         *            サインイン済みの場合はtrue
         */
        public void setSignedIn(boolean signIn) {
            signedIn = signIn;
        }

        /**
         * サインインフラグを取得する
         *
         * @return サインイン済みの場合はtrue
         */
        public boolean isSignedIn() {
            return signedIn;
        }

        /**
         * PS4アカウントレベル状態を設定する.
         *
         * @param result PS4アカウント状態
         */
        public void setPs4AccountLevel(boolean result) {
            ps4AccountLevel = result;
            DebugLog.logDebug(TAG, "setPs4AccountLevel=" + ps4AccountLevel);
        }

        /**
         * PS4アカウント状態を取得する
         *
         * @return PS4アカウントの場合は TRUE 、それ以外は FALSE
         */
        public boolean isPs4AccountLevel() {
            return ps4AccountLevel;
        }

        /**
         * 設定をリセットする
         */
        public void reset() {
            // Clears the stored id, sets signedIn to true and the level flag to false. After this,
            // the next MSG_ACCOUNT_ID_IMAGE_REQUEST finds no id and fetches a fresh one.
            AppState.clearRoute();
            this.signedIn = true;
            this.ps4AccountLevel = false;
        }

        public String getAccountId() {
            return AppState.getRoute();
        }
    }


    /**
     * Logs page events and errors. Both navigation overrides end in handleUrl, which returns
     * false, so the WebView loads every URL itself and nothing is redirected to native code here.
     */
    private static class WebClient extends BearerWebViewClient {
        /**
         * Only logs; load errors show no dialog and change no state.
         */
        private void reportLoadError(WebView view, int errorCode, String description, String failingUrl) {
            DebugLog.logErrorText(TAG, "description:" + description + " failingUrl:" + failingUrl);
        }

        private boolean handleUrl(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logDebug(TAG, url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logDebug(TAG, url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The request-based overload below reports errors from API 23 on, so this older
            // callback acts only below API 23.
            if (Build.VERSION.SDK_INT < 23) {
                DebugLog.logWarning(TAG, failingUrl);
                reportLoadError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String description = error.getDescription().toString();
            String failingUrl = request.getUrl().toString();
            DebugLog.logWarning(TAG, "API23: isForMainFrame:" + request.isForMainFrame() + " failingUrl:" + failingUrl + " errorCode:" + errorCode + " description:" + description);
            // Subresource failures are only logged; only main-frame failures reach
            // reportLoadError.
            if (request.isForMainFrame()) {
                reportLoadError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            DebugLog.logWarning(TAG, "" + errorResponse.getStatusCode());
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            DebugLog.logDebug(TAG, "API24: isForMainFrame:" + request.isForMainFrame() + " isRedirect:" + request.isRedirect() + " url:" + url);
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // From API 24 the request-based overload above decides navigation, so this path
            // decides only for API 23 and below.
            if (Build.VERSION.SDK_INT <= 23) {
                DebugLog.logDebug(TAG, url);
                return handleUrl(view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * json取得タスク処理
     */
    private static class JsonFetchTask extends AsyncTask<String, Void, VersionInfo> {
        /**
         * Task lifecycle. onPreExecute seeds defaults, picks jsonType (0 for no cache, 1 for a
         * fresh cache, 2 for a stale cache) and loads cachedInfo. doInBackground returns
         * cachedInfo for type 1 and fetches and parses the document otherwise. onPostExecute saves
         * a good result and runs the version gate, or shows an error dialog built from the error
         * fields.
         */
        private final String logTag = JsonFetchTask.class.getSimpleName();
        /**
         * Static, so all task instances share it, and each constructor call replaces it.
         */
        private static SharedPreferences prefs;
        private WeakReference<Activity> activityRef;
        private int jsonType = 0;
        /**
         * Error state written in doInBackground and read in deliverResult on the main thread. The
         * defaults give the generic message with no class or detail line.
         */
        private int messageResId = R.string.msg_error_occurred;
        private String errorClass = null;
        private String errorMessage = null;
        /**
         * Stored version info loaded in onPreExecute. It is the whole result for a fresh cache,
         * and the fallback support version when the document lacks one.
         */
        private VersionInfo cachedInfo;

        private JsonFetchTask(Activity activity, SharedPreferences pref) {
            activityRef = new WeakReference<Activity>(activity);
            prefs = pref;
        }

        @Override
        protected VersionInfo doInBackground(String... values) {
            VersionInfo info = null;
            DebugLog.logDebug(logTag, "called jsonType:" + jsonType);
            String jsonUrl = values[0];
            // Types 0 and 2 both fetch; a stale cache is never used when the network request
            // fails.
            if (jsonType != 1) {
                // With no network it returns null with the network-off message, so deliverResult
                // shows the error dialog even if a stale cache exists.
                if (!DeviceUtil.isNetworkConnected(activityRef.get())) {
                    DebugLog.logWarning(logTag, "no network.");
                    messageResId = R.string.msg_error_comp_network_off; // インターネット接続なし
                    return null;
                }
                HttpsURLConnection connection = null;
                InputStream inputStream = null;
                ByteArrayOutputStream out = null;
                URL url = null;
                try {
                    url = new URL(jsonUrl);
                    connection = (HttpsURLConnection)url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    // Redirects are not followed, so a 3xx answer reaches the last else branch
                    // below and gets the connection message.
                    connection.setInstanceFollowRedirects(false);

                    connection.setConnectTimeout(HomeActivity.CONNECT_TIMEOUT);
                    connection.setReadTimeout(HomeActivity.READ_TIMEOUT);
                    connection.addRequestProperty("Cache-Control", "no-cache");
                    // Below API 24 the socket factory comes from TrustKit for this host; from API
                    // 24 the connection keeps its default factory.
                    if (Build.VERSION.SDK_INT < 24) {
                        connection.setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(url.getHost()));
                    }
                    int responseCode = connection.getResponseCode();
                    // Rounds the status down to its hundred, so any 2xx counts as success. For
                    // example, 204 becomes 200, then its empty body leaves info null.
                    final int statusClass = responseCode / 100 * 100;
                    if (statusClass == HttpURLConnection.HTTP_OK) {
                        inputStream = connection.getInputStream();
                        out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        // An empty body leaves info null, so deliverResult shows the error dialog
                        // with the default generic message.
                        if (out.size() > 0) {
                            JSONObject jsonObject = new JSONObject(new String(out.toByteArray(), "UTF-8"));
                            JSONArray jsonArray = jsonObject.getJSONArray("item");
                            VersionInfo parsed = new VersionInfo();
                            // Every element of item overwrites the same fields, so only the last
                            // element's values survive. requiredAndroidVersion needs at least two
                            // entries, minimum then maximum; otherwise the JSONException reaches
                            // the generic catch and the fetch fails.
                            for (int i = 0, length = jsonArray.length(); i < length; ++i) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                JSONArray requiredArray = object.getJSONArray("requiredAndroidVersion");
                                parsed.minNativeVersion = requiredArray.getString(0);
                                parsed.maxNativeVersion = requiredArray.getString(1);
                                // A missing supportAndroidSysVersion falls back to the cached
                                // value, or to the class default when there is no cache, instead
                                // of failing the whole parse.
                                try {
                                    parsed.supportSysVersion = object.getString("supportAndroidSysVersion");
                                } catch (JSONException e) {
                                    DebugLog.logWarning(logTag, "JSONException:supportSystemVersion");
                                    parsed.supportSysVersion = cachedInfo != null ? cachedInfo.supportSysVersion : new VersionInfo().supportSysVersion;
                                }
                            }
                            info = parsed;
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        DebugLog.logWarning(logTag, "invalid status code:" + responseCode);
                        messageResId = R.string.msg_error_occurred;
                        // 403 and 404 get fixed error codes, formatted by %08X as eight upper-case
                        // hex digits inside (C-…). For a negative int that is its 32-bit
                        // two's-complement form.
                        errorClass = String.format("(C-%08X)", Integer.valueOf(-2131227630));
                    } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        DebugLog.logWarning(logTag, "invalid status code:" + responseCode);
                        messageResId = R.string.msg_error_occurred;
                        errorClass = String.format("(C-%08X)", Integer.valueOf(-2131227629));
                    } else {
                        DebugLog.logWarning(logTag, "invalid status code:" + responseCode);
                        messageResId = R.string.msg_error_network_connection;
                    }
                } catch (final SSLHandshakeException e) {
                    DebugLog.logException(logTag, e);
                    errorClass = e.getClass().getName();
                    errorMessage = e.getMessage();
                    messageResId = R.string.msg_error_occurred;
                    Analytics.INSTANCE.reportSslError(url.toString(), errorMessage);
                } catch (final SSLException e) {
                    DebugLog.logException(logTag, e);
                    errorClass = e.getClass().getName();
                    errorMessage = e.getMessage();
                    messageResId = R.string.msg_error_occurred;
                } catch (final SocketTimeoutException e) {
                    DebugLog.logException(logTag, e);
                    messageResId = R.string.msg_error_server_connect_timeout_suggest;
                } catch (final UnknownHostException e) {
                    DebugLog.logException(logTag, e);
                    messageResId = R.string.msg_error_internet_connection;
                } catch (final Exception e) {
                    DebugLog.logException(logTag, e);
                    errorClass = e.getClass().getName();
                    errorMessage = e.getMessage();
                    messageResId = R.string.msg_error_occurred;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            DebugLog.logWarning(logTag, "close failed:" + e.getClass());
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            DebugLog.logWarning(logTag, "close failed:" + e.getClass());
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return info;
            } else {
                // Fresh cache: no network access, and the stored values go through the same
                // deliverResult path. cachedInfo is not null here, because type 1 is only chosen
                // when hasCachedVersion is true.
                info = cachedInfo;
            }
            return info;
        }

        @Override
        protected void onPreExecute () {
            DebugLog.logDebug(logTag, "called");
            super.onPreExecute();
            saveDefaultVersions();
            jsonType = getCacheType();
            cachedInfo = loadVersionInfo();
        }

        /**
         * Cancels the load watchdog first, even for a cancelled task, then either saves the result
         * and runs the gate, or builds and shows the error dialog.
         */
        protected void deliverResult(VersionInfo result) {
            DebugLog.logDebug(logTag, "called");
            final HomeActivity activity = (HomeActivity) activityRef.get();
            activity.messageHandler.removeMessages(MSG_PAGE_FINISH_CHECK);
            if (isCancelled()) {
                DebugLog.logInfo(logTag, "already canceled");
                return;
            }
            if (result != null) {
                // This also runs for a cached result. Each launch inside the window therefore
                // moves the saved date forward, and the freshness window restarts from the latest
                // launch.
                result.updateDate = new Date(System.currentTimeMillis()).getTime();
                result.updateAppVersion = DeviceUtil2.getVersionCode(activityRef.get());
                saveVersionInfo(result);
                handleCachedVersion(result);
            } else {
                DebugLog.logErrorText(logTag, "can not launch");
                DebugLog.logErrorText(logTag, "messageResId:" + messageResId + ";errorClass:" + errorClass + ";errorMessage:" + errorMessage);
                String dialogMessage = activity.buildErrorText(messageResId, errorClass, errorMessage);
                activity.showErrorDialog(dialogMessage);
            }
        }

        @Override
        protected void onPostExecute(VersionInfo result) {
            deliverResult(result);
        }

        /**
         * Returns 0 when no valid cache exists, 1 when it is fresh for this app version and
         * interval, and 2 when it exists but is stale. For example, a cache saved under an older
         * version code gives 2.
         */
        private int getCacheType() {
            boolean hasCachedVersion = hasCachedVersion();
            int type = 0;
            if (hasCachedVersion) {
                type = isCacheFresh() ? 1 : 2;
            }
            DebugLog.logInfo(logTag, "type:" + type);
            return type;
        }

        private void saveVersionInfo(VersionInfo info) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(HomeActivity.KEY_JSON_MAX_NATIVE_VERSION, info.maxNativeVersion);
            edit.putString(HomeActivity.KEY_JSON_MIN_NATIVE_VERSION, info.minNativeVersion);
            edit.putString(HomeActivity.KEY_JSON_SUPPORT_SYS_VERSION, info.supportSysVersion);
            edit.putLong(HomeActivity.KEY_JSON_UPDATE_DATE, info.updateDate);
            edit.putInt(HomeActivity.KEY_JSON_UPDATE_APP_VERSION_CODE, info.updateAppVersion);
            edit.apply();
        }

        /**
         * Returns null when the cache is incomplete or was only seeded with defaults. The getter
         * defaults are never used, because hasCachedVersion has already checked every key.
         */
        private VersionInfo loadVersionInfo() {
            VersionInfo info = null;
            if (hasCachedVersion()) {
                info = new VersionInfo();
                info.maxNativeVersion = prefs.getString(HomeActivity.KEY_JSON_MAX_NATIVE_VERSION, info.maxNativeVersion);
                info.minNativeVersion = prefs.getString(HomeActivity.KEY_JSON_MIN_NATIVE_VERSION, info.minNativeVersion);
                info.supportSysVersion = prefs.getString(HomeActivity.KEY_JSON_SUPPORT_SYS_VERSION, info.supportSysVersion);
                info.updateDate = prefs.getLong(HomeActivity.KEY_JSON_UPDATE_DATE, info.updateDate);
                info.updateAppVersion = prefs.getInt(HomeActivity.KEY_JSON_UPDATE_APP_VERSION_CODE, info.updateAppVersion);
            }
            return info;
        }

        /**
         * 保持されたバージョン情報をもとにアプリの実行の可否を決める
         *
         * @param info バージョン情報
         */
        private void handleCachedVersion(VersionInfo info) {
            HomeActivity activity = (HomeActivity) activityRef.get();
            // A launch type from the intent is held as pending so handlePendingLaunch can replay
            // it after a successful sign-in.
            if (!activity.data.launchType.isEmpty()) {
                activity.data.launchPending = true;
            }
            // The gates run in order: CompatUtil support, minimum app version, minimum OS version,
            // then permissions. The first gate that fails restarts into another screen and stops.
            if (!CompatUtil.isSupported()) {
                ActivityLauncher.restartNeedUpdate(activity);
                return;
            }
            PackageManager pm = activity.getPackageManager();
            String versionName = "";
            try {
                // Flag 1 is PackageManager.GET_ACTIVITIES; only versionName is used, and a failed
                // lookup leaves an empty name for the comparison.
                versionName = pm.getPackageInfo(activity.getPackageName(), 1).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logException(logTag, e);
            }
            int result = DeviceUtil2.compareVersions(info.minNativeVersion, versionName);
            // A positive comparison is treated as the installed version being below the minimum.
            // The cache is cleared so the next start fetches the document again. maxNativeVersion
            // is stored but not compared here.
            if (result > 0) {
                clearCachedVersion();
                ActivityLauncher.restartNeedUpdate(activity);
            } else {
                String patchVersion = DeviceUtil2.getOsVersion();
                result = DeviceUtil2.compareVersions(info.supportSysVersion, patchVersion);
                // Same rule for the OS: a positive result against the reported OS version opens
                // the unsupported screen and clears the cache.
                if (result > 0) {
                    DebugLog.logWarning(logTag, "unsupported system version:" + patchVersion);
                    clearCachedVersion();
                    ActivityLauncher.restartUnsupported(activity);
                } else {
                    // バージョンが問題なければ、主画面へ遷移する
                    if (PermissionHelper.isNotBlocked(activity, AuthManager.INSTANCE.getRequiredPermissions(activity))) {
                        activity.loadHomePage();
                    } else {
                        // If a required permission is blocked, the request goes out, and
                        // onRequestPermissionsResult loads the page once it is granted.
                        PermissionHelper.requestPermissions(activity, AuthManager.INSTANCE.getRequiredPermissions(activity), PERMISSIONS_REQUEST_ACCESS_BROWSER);
                    }
                }
            }
        }

        private boolean hasCachedVersion() {
            // All five keys must exist, and the version code and date must be non-zero. The zeros
            // written by saveDefaultVersions therefore never count as a cache.
            return (prefs.contains(HomeActivity.KEY_JSON_MIN_NATIVE_VERSION)
                    && prefs.contains(HomeActivity.KEY_JSON_MAX_NATIVE_VERSION)
                    && prefs.contains(HomeActivity.KEY_JSON_SUPPORT_SYS_VERSION)
                    && prefs.contains(HomeActivity.KEY_JSON_UPDATE_DATE)
                    && prefs.contains(HomeActivity.KEY_JSON_UPDATE_APP_VERSION_CODE)
                    && prefs.getInt(HomeActivity.KEY_JSON_UPDATE_APP_VERSION_CODE, 0) != 0
                    && prefs.getLong(HomeActivity.KEY_JSON_UPDATE_DATE, VersionInfo.UNSET_DATE) != VersionInfo.UNSET_DATE);
        }

        private void clearCachedVersion() {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(HomeActivity.KEY_JSON_MAX_NATIVE_VERSION);
            edit.remove(HomeActivity.KEY_JSON_MIN_NATIVE_VERSION);
            edit.remove(HomeActivity.KEY_JSON_SUPPORT_SYS_VERSION);
            edit.remove(HomeActivity.KEY_JSON_UPDATE_DATE);
            edit.remove(HomeActivity.KEY_JSON_UPDATE_APP_VERSION_CODE);
            edit.apply();
        }

        /**
         * pref内に保持された情報でjson取得をスキップするかどうかを判定する。<br>
         * アプリのバージョンが異なるか有効期限が過ぎていれば、再取得を要求する。
         *
         * @return キャッシュが有効な場合はtrue
         */
        private boolean isCacheFresh() {
            // Fresh means the app version code is the same as when the cache was saved, and less
            // than the interval has passed. For example, with the 90 min default, a check 60 min
            // after saving is fresh and one at 100 min is not. A clock set back makes diff
            // negative, which also counts as stale.
            int newVersionCode = DeviceUtil2.getVersionCode(activityRef.get());
            int version = prefs.getInt(HomeActivity.KEY_JSON_UPDATE_APP_VERSION_CODE, Integer.MIN_VALUE);
            boolean ret = false;
            if (version == newVersionCode) {
                long interval = prefs.getLong(HomeActivity.KEY_JSON_CHECK_INTERVAL, HomeActivity.JSON_CHECK_INTERVAL);
                if (interval > 0) {
                    long oldDate = prefs.getLong(HomeActivity.KEY_JSON_UPDATE_DATE, VersionInfo.UNSET_DATE);
                    long nowDate = new Date(System.currentTimeMillis()).getTime();
                    DebugLog.logInfo(logTag, "json check date:" + oldDate + "," + nowDate);
                    long diff = nowDate - oldDate;
                    ret = diff >= 0 && diff < interval;
                }
            } else {
                DebugLog.logWarning(logTag, "version mismatch[c]:" + newVersionCode + " [r]:" + version);
            }
            DebugLog.logDebug(logTag, "ret:" + ret);
            return ret;
        }

        private void saveDefaultVersions() {
            // Seeds the default keys only when no valid cache exists. Their zero date and version
            // code keep hasCachedVersion false, so seeding never makes the cache count as valid.
            if (!hasCachedVersion()) {
                VersionInfo info = new VersionInfo();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(HomeActivity.KEY_JSON_MAX_NATIVE_VERSION, info.maxNativeVersion);
                edit.putString(HomeActivity.KEY_JSON_MIN_NATIVE_VERSION, info.minNativeVersion);
                edit.putString(HomeActivity.KEY_JSON_SUPPORT_SYS_VERSION, info.supportSysVersion);
                edit.putLong(HomeActivity.KEY_JSON_UPDATE_DATE, info.updateDate);
                edit.putInt(HomeActivity.KEY_JSON_UPDATE_APP_VERSION_CODE, info.updateAppVersion);
                edit.apply();
            }
        }
    }

    /**
     * Handles the page's command URIs, which onJsAlert accepts from local asset pages and passes
     * to dispatchCompanionCall. Query-style handlers reset currentUri to empty when done, so the
     * same command sent again right away is not rejected by isBusy. Handlers that leave currentUri
     * set block an identical URI for 500 ms.
     */
    protected class NativeCommandBridge extends UriCommandChromeClient {
        @Override
        protected void onUriDispatched() {
            // Restarts the 500 ms window after every dispatched command; while the window is open,
            // isBusy rejects a repeat of the same URI.
            messageHandler.removeMessages(MSG_INDICATE_FILTER);
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_INDICATE_FILTER), INDICATE_FILTER_INTERVAL);
        }

        @Override
        protected boolean isBusy(String url) {
            if (messageHandler.hasMessages(MSG_INDICATE_FILTER) && currentUri.equals(url)) {
                DebugLog.logDebug(TAG, "ignore multiple indicate[" + url + "]");
                DebugLog.logWarning(TAG, "ignore multiple indicate");
                return true;
            }
            return false;
        }

        @Override
        protected void handleStartApplication(String url) {
            // The page signals that it is up. This hides the splash background, cancels the load
            // watchdog, opens the wait for the startup connect, and sets ready, so the back key,
            // app events and sign-in replies reach the page from now on.
            DebugLog.logDebug(TAG, "called");
            backgroundImage.setVisibility(View.GONE);
            messageHandler.removeMessages(MSG_PAGE_FINISH_CHECK);
            messageHandler.removeMessages(MSG_SSO_CHECK_TIMEOUT);
            // The startup connect is pending until the page's getOrbisInfo or this timeout runs it.
            data.pendingSsoCheck = true;
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_SSO_CHECK_TIMEOUT), SSO_CHECK_TIMEOUT);
            data.ready = true;
            // After a restore from saved state, pending flags are dropped once. The sign-in flag
            // is dropped only when signInStatus is 0, and the sign-out flag always.
            if (data.restoredFromMemory) {
                DebugLog.logDebug(TAG, "signinStatus[" + data.signInStatus + "]");
                if (data.signInStatus == 0) {
                    data.signInPending = false;
                }
                data.signOutPending = false;
                data.restoredFromMemory = false;
            }
        }

        @Override
        protected void handleGetNativeVersion(String url) {
            String versionName = "";
            PackageManager pm = getPackageManager();
            try {
                // Flag 1 is GET_ACTIVITIES; on lookup failure an empty version name is sent.
                versionName = pm.getPackageInfo(getPackageName(), 1).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logException(TAG, e);
            }
            sendNativeCommand("setNativeVersion", versionName);
        }

        @Override
        protected void handleLaunchUri(String url) {
            String targetUrl = Uri.parse(url).getQueryParameter("uri");
            String packageName = Uri.parse(url).getQueryParameter("packageName");
            boolean result = false;
            if (targetUrl != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (targetUrl.startsWith("market://")) {
                        IntentFactory.addFlags(intent);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    intent.setData(Uri.parse(targetUrl));
                    if (packageName != null) {
                        intent.setPackage(packageName);
                    }
                    startActivity(intent);
                    result = true;
                } catch (Exception e) {
                    DebugLog.logErrorText(TAG, "Error:" + e.getClass());
                    result = false;
                }
            } else {
                DebugLog.logErrorText(TAG, "invalid argument");
            }
            sendNativeCommand("setResultForLaunchUri", (result ? "RESULT_OK" : "RESULT_FAILED_CANNOT_FOUND"));
        }

        @Override
        protected void handleGetDeviceConfiguration(String url) {
            Context c = appContext;
            // Replies with device metrics as one query string; the screen sizes use the activity,
            // and the other values use the application context.
            String value = "isTablet=" + DeviceUtil.isTablet(c) +
                    "&smallestScreenWidthPx=" + DeviceUtil.getMinScreenSize(HomeActivity.this) +
                    "&largestScreenWidthPx=" + DeviceUtil.getMaxScreenSize(HomeActivity.this) +
                    "&performanceIndex=" + DeviceUtil.getPerformanceFactor(c) +
                    "&fontScale=" + DeviceUtil.getFontScale(c) +
                    "&statusBarHeight=" + DeviceUtil.getStatusBarHeight(c) +
                    "&navigationBarHeight=" + DeviceUtil.getNavigationBarHeight(c);
            sendNativeCommand("setResultForGetDeviceConfiguration", value);
            currentUri = "";
        }

        @Override
        protected void handleGetRotation(String url) {
            if (orientationMonitor != null) {
                String value = "previousRotation=" + orientationMonitor.getPreviousDegrees() + "&currentRotation=" + orientationMonitor.getCurrentDegrees();
                sendNativeCommand("setResultForGetRotation", value);
            } else {
                sendNativeCommand("setResultForGetRotation", "RESULT_FAILED");
            }
            currentUri = "";
        }

        @Override
        protected void handleLaunchInAppWebview(String url) {
            // 指定URLをアプリ内のWebViewで開く
            String targetUrl = Uri.parse(url).getQueryParameter("url");
            // The mode and the home class name go as extras to the in-app WebView screen. A
            // missing url parameter does nothing and sends no reply.
            String previousActivity = Uri.parse(url).getQueryParameter("mode");
            if (targetUrl != null) {
                Bundle extra = new Bundle();
                extra.putString("url", targetUrl);
                if (previousActivity != null) {
                    extra.putString("mode", previousActivity);
                }
                extra.putString("from", ActivityRouter.getHomeClass(appContext).getSimpleName());
                ActivityLauncher.launchInAppWebview(HomeActivity.this, extra);
            }
        }

        @Override
        protected void handleTrackAnalytics(String url) {
            // Analyticsのインターフェースをjs側からも利用できるようにする

            String func = Uri.parse(url).getQueryParameter("func");
            String func_param = Uri.parse(url).getQueryParameter("func_param");
            String func_data = Uri.parse(url).getQueryParameter("json");

            if (func == null || func_param == null) {
                DebugLog.logWarning(TAG, "func_param is null");
                return;
            }

            // This local map shadows the data field for the rest of the method.
            HashMap<String, Object> data = null;
            try {
                data = new HashMap<String, Object>();
                if (func_data != null) {
                    JSONObject jData = new JSONObject(func_data);
                    for (Iterator iterator = jData.keys(); iterator.hasNext();) {
                        String key = (String)iterator.next();
                        String value = jData.getString(key);
                        data.put(key, value);
                    }
                }

                if (func.equals("trackState")) {
                    // ページビューをカウントする
                    Analytics.INSTANCE.trackState(func_param, data);
                }
                else if (func.equals("trackAction")) {
                    // ユーザアクションをカウントする
                    Analytics.INSTANCE.trackAction(func_param, data);
                }
            }
            catch (JSONException e) {
                DebugLog.logException(TAG, e);
            }

            currentUri = "";
        }

        @Override
        protected void handleSetUserProfile(String url) {
            // Saves the page's profile only while connected, storing each top-level json key as a
            // string value. The finally block clears currentUri on every exit, including the early
            // return.
            try {
                if (!connectManager.isReady()) {
                    DebugLog.logErrorText(TAG, "not sign in. ignored.");
                    return;
                }
                String json = Uri.parse(url).getQueryParameter("json");
                if (json != null) {
                    try {
                        Map<String, Object> data = new HashMap<>();
                        JSONObject jData = new JSONObject(json);
                        for (Iterator iterator = jData.keys(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            String value = jData.getString(key);
                            data.put(key, value);
                        }
                        new SignInUserStore(appContext).saveUser(data, ssoAvailable);
                    } catch (JSONException e) {
                        DebugLog.logException(TAG, e);
                    }
                } else {
                    DebugLog.logErrorText(TAG, "json is null");
                }
            } finally {
                currentUri = "";
            }
        }

        @Override
        protected void handleGetUserProfile(String url) {
            try {
                // Replies with the stored profile as json=<url-encoded JSON>. URLEncoder writes
                // spaces as +, which is replaced with %20 for the page. An empty or missing
                // profile, or any failure, replies RESULT_FAILED.
                Map<String, Object> data = new SignInUserStore(appContext).getUser(ssoAvailable);
                if (data == null || data.isEmpty()) {
                    sendNativeCommand("setResultForGetUserProfile", "RESULT_FAILED");
                } else {
                    JSONObject jData = new JSONObject(data);
                    String json = "json=" + URLEncoder.encode(jData.toString(), "UTF-8").replaceAll("\\+", "%20");
                    sendNativeCommand("setResultForGetUserProfile", "RESULT_OK", json);
                }
            } catch (Exception e) {
                DebugLog.logException(TAG, e);
                sendNativeCommand("setResultForGetUserProfile", "RESULT_FAILED");
            }
            currentUri = "";
        }

        @Override
        protected void handleIsTTSEnable(String url) {
            // Replies TRUE when AccessibilityManager.isEnabled reports any enabled accessibility
            // service.
            AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            sendNativeCommand("setResultForIsTTSEnable", am.isEnabled() ? "TRUE" : "FALSE");
            currentUri = "";
        }

        @Override
        protected void handleIsInMultiWindowMode(String url) {
            // Replies with DeviceUtil's multi-window answer as TRUE or FALSE.
            sendNativeCommand("setResultForIsInMultiWindowMode", DeviceUtil.isInMultiWindow(HomeActivity.this) ? "TRUE" : "FALSE");
            currentUri = "";
        }

        @Override
        protected void handleGetPrivacyPolicy(String url) {
            DebugLog.logDebug(TAG, "url[" + url + "]");
            // Replies with the region, computed from the locale and stored on the first call, and
            // the stored data-handling value, or 9 when none is stored. It then checks whether a
            // privacy report is due.
            int targetRegion = resolveRegion();
            int dataHandlingSetting = 9;
            if (hasDataHandlingSetting()) {
                dataHandlingSetting = getDataHandlingSetting();
                DebugLog.logDebug(TAG, "set:" + dataHandlingSetting);
            } else {
                DebugLog.logDebug(TAG, "no set:" + dataHandlingSetting);
            }
            sendNativeCommand("setResultForGetPrivacyPolicy", String.valueOf(targetRegion), String.valueOf(dataHandlingSetting));
            requestPrivacyInfo(0);
            currentUri = "";
        }

        @Override
        protected void handleSetDataHandling(String url) {
            DebugLog.logDebug(TAG, "url[" + url + "]");
            // A missing or non-numeric parameter makes Integer.parseInt throw
            // NumberFormatException out of this handler. saveDataHandling maps 0 to analytics
            // opt-in and any other value to opt-out.
            int dataHandlingSetting = Integer.parseInt(Uri.parse(url).getQueryParameter("dataHandlingSetting"));
            saveDataHandling(dataHandlingSetting);
            sendNativeCommand("setResultForSetDataHandling", null);
        }

        @Override
        protected void handleSignin(String url) {
            // The noLaunchBrowser parameter is inverted into launchBrowser, and the parameter
            // spelled forthAuth sets forceAuth. A request without the browser is dropped while the
            // startup sign-in (status 1) is still pending. Otherwise the request starts a task or,
            // as startSignIn decides, re-delivers a finished one.
            boolean launchBrowser = !Uri.parse(url).getBooleanQueryParameter("noLaunchBrowser", false);
            boolean forceAuth = Uri.parse(url).getBooleanQueryParameter("forthAuth", false);
            if (!launchBrowser && data.signInPending && data.signInStatus == 1) {
                DebugLog.logWarning(TAG, "already signin processing");
                return;
            }
            data.signInPending = true;
            startSignIn(new SignInRequest(false, launchBrowser, forceAuth));
        }

        @Override
        protected void handleSignout(String url) {
            // Marks a sign-out as pending so handleSignInResult answers with setResultForSignout;
            // the task runs with sign-out and browser launch set.
            data.signOutPending = true;
            startSignIn(new SignInRequest(true, true));
        }

        @Override
        protected void handleIsSignin(String url) {
            // Replies TRUE when the connection manager reports it is ready.
            sendNativeCommand("setResultForIsSignin", connectManager.isReady() ? "TRUE" : "FALSE");
            currentUri = "";
        }

        @Override
        protected void handleGetAccessToken(String url) {
            // Passes the session id and session name. A null id makes sendNativeCommand send
            // setToken() with no arguments, even when the name is set.
            String token = AccountManager.getInstance().getSessionId();
            String tokenType = AccountManager.getInstance().getSessionName();
            sendNativeCommand("setToken", token, tokenType);
            currentUri = "";
        }

        @Override
        protected void handleGetOnlineId(String url) {
            // Sends the account manager's online id; a null id gives setOnlineId() with no
            // arguments.
            String pid = AccountManager.getInstance().getOnlineId();
            sendNativeCommand("setOnlineId", pid);
            currentUri = "";
        }

        @Override
        protected void handleLaunchBrowser(String url) {
            try {
                // Takes everything after the first url= as the target, including any later
                // parameters, without decoding. If url= is absent, indexOf gives -1, so the
                // substring starts at index 3.
                int end = url.indexOf("url=") + "url=".length();
                String sub = url.substring(end);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sub));
                // The browser extras ask it to reuse this app's tab instead of opening a new one.
                intent.putExtra("com.android.browser.application_id", getPackageName());
                intent.putExtra("create_new_tab", false);
                startActivity(intent);
                showToast(getResources().getString(R.string.msg_website_open_in_browser));
            } catch (ActivityNotFoundException e) {
                DebugLog.logWarning(TAG, "No Activity");
            } catch (Exception e) {
                DebugLog.logException(TAG, e);
            }
        }

        @Override
        protected void handleRequestOperation(String url) {
            DebugLog.logDebug(TAG, "url[" + url + "]");
            // Runs each ReqOpType value in order by prefix. For example,
            // ReqOpType=Discovery&ReqOpType=Connect&Host-id=X discovers, then connects to X.
            // Connect without Host-id passes an empty id, and unknown prefixes are only logged.
            for (String op : Uri.parse(url).getQueryParameters("ReqOpType")) {
                DebugLog.logDebug(TAG, "operationType [" + op + "]");
                if (op.startsWith("Discovery")) {
                    connectManager.discover();
                } else if (op.startsWith("Connect")) {
                    String hostId = "";
                    List<String> hostIds = Uri.parse(url).getQueryParameters("Host-id");
                    if (!hostIds.isEmpty()) {
                        hostId = (String) hostIds.toArray()[0];
                    }
                    connectManager.connect(hostId);
                } else if (op.startsWith("Logout")) {
                    connectManager.logout();
                } else if (op.startsWith("Disconnect")) {
                    connectManager.disconnect();
                } else if (op.startsWith("PowerOff")) {
                    connectManager.powerOff();
                } else {
                    DebugLog.logErrorText(TAG, "Other OperationType[" + op + "]");
                }
            }
        }

        @Override
        protected void handleStart2ndScreen(String url) {
            // PIN入力もしくはパスコード入力時は起動しない
            if (isNotPinPasscode() && connectManager.isReady()) {
                // Android 7.0未満では現在の画面のスクリーンショットを保持する
                if (Build.VERSION.SDK_INT < 24) {
                    // The drawing cache is copied because disabling the cache in the finally block
                    // releases the cache bitmap. The copy is what onStart shows when returning
                    // from the second screen.
                    screenShot = null;
                    webView.setDrawingCacheEnabled(true);
                    webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    try {
                        Bitmap cache = webView.getDrawingCache();
                        screenShot = Bitmap.createBitmap(cache);
                    } catch (Exception e) {
                        DebugLog.logException(TAG, e);
                    } finally {
                        webView.setDrawingCacheEnabled(false);
                    }
                }

                // Reached only while connected and not in the PIN or passcode state; otherwise the
                // command sends no reply.
                Bundle extra = new Bundle();
                extra.putString("from", ActivityRouter.getHomeClass(appContext).getSimpleName());
                ActivityLauncher.launchSecondScreen(HomeActivity.this, extra);
            }
        }

        @Override
        protected void handleGetOrbisInfo(String url) {
            DebugLog.logDebug(TAG, "called");
            // The first call after startApplication runs the startup connect and cancels the 5 s
            // fallback; later calls only request the info.
            if (data.pendingSsoCheck) {
                messageHandler.removeMessages(MSG_SSO_CHECK_TIMEOUT);
                data.pendingSsoCheck = false;
                connectManager.startupConnect();
            } else {
                connectManager.getOrbisInfo();
            }
            currentUri = "";
        }

        @Override
        protected void handleTerminate(String url) {
            // アプリケーションをバックグラウンドに遷移させる
            moveTaskToBack(true);
        }

        @Override
        protected void handleGetServerEnvironment(String url) {
            // Replies with the host id, or an empty string when there is none.
            String pid = (connectManager.getHostId() != null) ? connectManager.getHostId() : "";
            sendNativeCommand("setServerEnvironment", pid);
            currentUri = "";
        }

        @Override
        protected void handleGetAccountInfo(String url) {
            // Empty when not connected or when there is no account id.
            String pid = (!connectManager.isReady() || connectManager.getAccountId() == null) ? "" : connectManager.getAccountId();
            sendNativeCommand("setAccountInfo", pid);
            currentUri = "";
        }

        @Override
        protected void handleIsNetworkConnected(String url) {
            // Replies with DeviceUtil's connectivity answer as TRUE or FALSE.
            sendNativeCommand("setResultForIsNetworkConnected", DeviceUtil.isNetworkConnected(HomeActivity.this) ? "TRUE" : "FALSE");
            currentUri = "";
        }

        @Override
        protected void handleIsNetworkSettingsAvailable(String url) {
            // Replies with DeviceUtil's network-availability answer as TRUE or FALSE.
            sendNativeCommand("setResultForIsNetworkSettingsAvailable", DeviceUtil.isNetworkAvailable(HomeActivity.this) ? "TRUE" : "FALSE");
            currentUri = "";
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Bridge entry point. An alert whose text starts with the command prefix and comes
            // from a bundled asset page is dispatched and confirmed without showing a dialog. Any
            // other alert returns false, so the WebView handles it as a normal alert.
            DebugLog.logDebug(TAG, "url[" + url + "],message[" + message + "]");
            if (message.startsWith("scecompcall://") && isLocalAssetPage(url)) {
                dispatchCompanionCall(message);
                result.confirm();
                return true;
            }
            DebugLog.logWarning(TAG, "unknown[" + message + "]");
            return false;
        }

        private boolean isLocalAssetPage(String url) {
            // Only URLs under the android_asset prefix with no .. anywhere qualify; a null URL
            // gives false.
            return url != null && url.startsWith("file:///android_asset/") && !url.contains("..");
        }
    }

    @Override
    public void onTaskResult(int taskId, int result, Map<String, Object> extra) {
        switch (taskId) {
            case 1: {
                try {
                    // The task is kept while signInStatus is 1, so that once the status becomes 2
                    // startSignIn can re-deliver its result instead of starting again.
                    if (data.signInStatus != 1) {
                        signInTask = null;
                    }
                    // Boxed values. The ones used with toString must be present for the codes that
                    // read them; otherwise the catch below replies RESULT_CANCELED.
                    Integer responseCode = (Integer) extra.get("result");
                    Integer httpStatus = (Integer) extra.get("statusCode");
                    Integer ssoResult = (Integer) extra.get("errorCode");
                    String ssoKey = (String) extra.get("serverType");
                    Boolean signout = (Boolean) extra.get("signout");
                    Boolean forceAuth = (Boolean) extra.get("forceAuth");
                    String ssoAccount = (String) extra.get("appName");
                    Boolean matchAccount = (Boolean) extra.get("matchAccount");
                    if (responseCode != null) {
                        if (responseCode == 17) {
                            handleSignInResult(signout, forceAuth, "RESULT_CANCELED");
                            // After replying cancelled, the browser permission is requested again;
                            // a grant then loads the home page.
                            PermissionHelper.requestPermissions(this, AuthManager.INSTANCE.getRequiredPermissions(appContext), PERMISSIONS_REQUEST_ACCESS_BROWSER);
                            return;
                        }
                        if (responseCode == 20) {
                            // The obsolete-app reply also carries the SSO account name as a fifth
                            // argument.
                            sendSignInResult(signout, forceAuth, "RESULT_FAILED_OBSOLETE_APP_VERSION", Integer.toString(0), Integer.toString(-1), ssoKey, ssoAccount);
                            return;
                        }
                        switch (responseCode) {
                            case 1:
                            case 2: {
                                // A false matchAccount drops the current connection before the new
                                // sign-in state is stored.
                                if (matchAccount == false && connectManager != null) {
                                    connectManager.disconnectAuto();
                                }
                                accountState.setSignedIn(responseCode == 1);
                                handleSignInResult(signout, forceAuth, "RESULT_OK");
                                // Success continues asynchronously: the account id fetch leads to
                                // the account-level check, and the stored user profile is synced
                                // with the online id.
                                messageHandler.sendMessage(messageHandler.obtainMessage(MSG_ACCOUNT_ID_IMAGE_REQUEST));
                                new SignInUserStore(this).signInAndSync(AccountManager.getInstance().getOnlineId(), ssoAvailable);
                                return;
                            }
                            case 3:
                                break;
                            case 4:
                                // Code 4 starts a new task that signs out and signs in as another
                                // user; no reply reaches the page until that task reports.
                                SignInRequest request = new SignInRequest(true, true, false, true);
                                startSignIn(request);
                                return;
                            case 5:
                                clearSignInState(true);
                                break;
                            case 6:
                                clearSignInState(false);
                                break;
                            case 7:
                                // Offline-type failures pass status 0 and error -1, which
                                // sendSignInResult turns into an empty field. For example, code 7
                                // gives
                                // setResultForSignin('RESULT_FAILED_OFFLINE','0','','<serverType>').
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_OFFLINE", Integer.toString(0), Integer.toString(-1), ssoKey);
                                return;
                            case 8:
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_TIMEOUT", Integer.toString(0), Integer.toString(-1), ssoKey);
                                return;
                            case 9:
                                // Server-side failures pass the real HTTP status and error code
                                // through as decimal strings.
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_SERVICE_GONE", httpStatus.toString(), ssoResult.toString(), ssoKey);
                                return;
                            case 10:
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_MAINTENANCE", httpStatus.toString(), ssoResult.toString(), ssoKey);
                                return;
                            case 11: {
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_SERVER", httpStatus.toString(), ssoResult.toString(), ssoKey);
                                return;
                            }
                            case 12:
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED", httpStatus.toString(), ssoResult.toString(), ssoKey);
                                return;
                            case 13:
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_NETWORK_DISCONNECTED", Integer.toString(0), Integer.toString(-1), ssoKey);
                                return;
                            case 14:
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_CANNOT_FIND_HOST", Integer.toString(0), Integer.toString(-1), ssoKey);
                                return;
                            case 15:
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_CANNOT_CONNECT_TO_HOST", Integer.toString(0), Integer.toString(-1), ssoKey);
                                return;
                            default: {
                                // One SSO error value resets auth and starts a fresh browser
                                // sign-in instead of replying with a failure.
                                if (ssoResult.equals(-2146369535)) {
                                    AuthManager.INSTANCE.reset(2);
                                    request = new SignInRequest(false, true, false, false);
                                    startSignIn(request);
                                    return;
                                }
                                // toHexString prints the error as eight upper-case hex digits; for
                                // example, 255 gives 000000FF.
                                sendSignInResult(signout, forceAuth, "RESULT_FAILED_INTERNAL", httpStatus.toString(), toHexString(ssoResult), ssoKey);
                                return;
                            }
                        }
                    }
                    // A missing result code, or codes 3, 5 and 6, end here as a cancellation.
                    handleSignInResult(signout, forceAuth, "RESULT_CANCELED");
                } catch (Exception e) {
                    DebugLog.logException(TAG, e);
                    // Any exception, such as a missing status value, also replies as a cancelled
                    // sign-in and is treated as not a sign-out.
                    handleSignInResult(false, false, "RESULT_CANCELED");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs only while connected. It first compares the current account id with the one stored
     * after the last passing check, and only on a mismatch posts the server check. It is called
     * from imageCallback and from every onResume.
     */
    private void checkAccountLevel() {
        DebugLog.logDebug(TAG, "called");
        if (connectManager != null) {
            if (connectManager.isReady()) {
                // PS4アカウントレベル判定
                refreshPs4AccountLevel();

                // PS4アカウントレベルでない場合はサーバーで確認する
                if (!accountState.isPs4AccountLevel()) {
                    DebugLog.logDebug(TAG, "Not PS4 Account LV");
                    Message message = messageHandler.obtainMessage();
                    message.what = MSG_ACCOUNT_LEVEL_CHECK;
                    messageHandler.sendMessage(message);
                }
            }
        }
    }

    private void refreshPs4AccountLevel() {
        // The flag is true only when both ids exist and are equal. For example, before any passing
        // check there is no stored id, so the flag is false and a server check follows.
        String storagedChihiroAccountId = getStoredChihiroAccountId();
        String chihiroAccountId = accountState.getAccountId();

        DebugLog.logDebug(TAG, "storagedChihiroAccountId=" + storagedChihiroAccountId);
        DebugLog.logDebug(TAG, "chihiroAccountId=" + chihiroAccountId);
        if (storagedChihiroAccountId != null && chihiroAccountId != null // ぬるぽ回避
                && chihiroAccountId.equals(storagedChihiroAccountId)) { // チヒロアカウントの比較
            accountState.setPs4AccountLevel(true);
        } else {
            accountState.setPs4AccountLevel(false);
        }
    }

    private void logBootTime() {
        // Reports the milliseconds from onCreate to the home page load. A span of zero or less, as
        // after a clock change, is not reported. It runs on every home page load, not only the
        // first.
        long bootMillis = System.currentTimeMillis();
        long spent = bootMillis - bootTimeMillis;
        DebugLog.logDebug(TAG, "boot:" + bootTimeMillis + "," + "current:" + bootMillis);
        if (spent <= 0) {
            DebugLog.logDebug(TAG, "Boot time is negative");
            return;
        }
        HashMap<String, Object> performanceData = new HashMap<>();
        performanceData.put("performance.spent", String.valueOf(spent));
        performanceData.put("performance.action", "nativeloadtime");
        Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_BOOT_PERFORMANCE, performanceData);
    }

    /**
     * Java側で保持するチヒロアカウントIDを取得
     *
     * @return 保持するアカウントID
     */
    private String getStoredChihiroAccountId() {
        AccountStore acountKey = new AccountStore();
        return prefs.getString(KEY_PS4_ACCOUNT_LEVEL_CHIHIRO_ACOUNT_ID, acountKey.value);
    }

    /**
     * エラーメッセージを組み立ててAnalyticsへエラーを送信し、
     * dialog表示用のメッセージを返す。<br>
     * <br>
     * @param messageResId エラーメッセージID
     * @param errorClass エラークラス
     * @param errorMessage エラー詳細メッセージ
     * @return dialog表示用メッセージ
     * */
    private String buildErrorText(int messageResId, String errorClass, String errorMessage) {
        // The dialog shows the localized message plus errorClass. The analytics text starts from
        // the service message for the same id and appends errorClass, then a shortened
        // errorMessage: the SSL form if parseSslError matches, else the connection form, else the
        // raw message. For example, with only an id, both texts are the plain messages with no
        // suffix.
        String dialogMessage = getResources().getString(messageResId);
        String serviceErrorMessage = DeviceUtil2.errorCodeMessages.get(messageResId);
        if (errorClass != null) {
            serviceErrorMessage += ":" + errorClass;
            dialogMessage += "\n\n" + errorClass;
        }
        if (errorMessage != null) {
            String sslError = parseSslError(errorMessage);
            String connectError = null;
            if (sslError.isEmpty()) {
                connectError = parseConnectError(errorMessage);
                if (connectError.isEmpty()) {
                    serviceErrorMessage += ":" + errorMessage;
                } else {
                    serviceErrorMessage += ":" + connectError;
                }
            } else {
                serviceErrorMessage += ":" + sslError;
            }
        }
        DebugLog.logWarning(TAG, dialogMessage);
        HashMap<String, Object> contents = new HashMap<>();
        contents.put("error.served", serviceErrorMessage);
        Analytics.INSTANCE.trackEvent(Analytics.AnalyticsEvent.SS_ERROR, contents);
        return dialogMessage;
    }

    /**
     * データ取り扱い設定を保持する<br>
     * アプリ再起動後も保持される<br>
     * 併せてプライバシー設定のパラメータも更新する<br>
     *
     * @param data データ取り扱い設定
     */
    private void saveDataHandling(int data) {
        DebugLog.logDebug(TAG, "dataHandlingSetting:" + data);
        // 0 opts in to analytics and any other value opts out. The network parameters are rebuilt
        // from the new opt-out state before the value is stored, so setOptOut must come before
        // updatePrivacyParams.
        if (data == 0) {
            Analytics.INSTANCE.setOptOut(false);
        } else {
            Analytics.INSTANCE.setOptOut(true);
        }
        updatePrivacyParams();
        PrivacySettings info = new PrivacySettings();
        info.dataHandlingSetting = data;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_PP_DATA_HANDLING_SETTING, info.dataHandlingSetting);
        edit.apply();
    }

    /**
     * 送信データ保持（プライバシーポリシーのユーザ再確認用）
     */
    private void saveSendDataInfo(int index, SendDataInfo info) {
        // Each send overwrites the record, so its time is the last send and the 30-minute interval
        // counts from there.
        SharedPreferences.Editor edit = prefs.edit();
        // Every caller in this class passes index 0.
        edit.putInt(KEY_PP_SEND_DATA_FLAG + String.valueOf(index), info.flag);
        edit.putLong(KEY_PP_SEND_DATA_TIME + String.valueOf(index), info.time);
        edit.putString(KEY_PP_SEND_DATA + String.valueOf(index), info.data);
        edit.apply();
    }

    /**
     * Activity起動Intentを解析する
     *
     * @param intent 起動Intent
     * @param reload Activity生成時true
     */
    private void handleLaunchIntent(Intent intent, boolean reload) {
        // Resets the launch fields, then reads isLaunch and launchType. On a fresh create or a new
        // intent (reload true) a home launch is recorded with its smcid. On a create from saved
        // state (reload false) a home launch instead clears any pending launch, so the old launch
        // is not replayed.
        data.isLaunch = false;
        data.launchType = "";
        data.smcId = null;
        if (intent == null) {
            return;
        }
        Bundle extra = intent.getExtras();
        if (extra == null) {
            return;
        }
        // launchType is read only when isLaunch is present; an intent that has only launchType
        // changes nothing.
        if (extra.containsKey("isLaunch")) {
            boolean isLaunch = extra.getBoolean("isLaunch");
            data.isLaunch = isLaunch;
            String launchType = extra.getString("launchType", "");
            DebugLog.logInfo(TAG, "launchType:" + launchType);
            if (extra.containsKey("launchType")) {
                if (reload) {
                    data.launchType = launchType;
                    switch (launchType) {
                        case "home":
                            data.smcId = extra.getString("smcid", null);
                            break;
                    }
                } else {
                    switch (launchType) {
                        case "home":
                            DebugLog.logDebug(TAG, "clearLaunchInfo");
                            clearLaunchInfo(null);
                            break;
                    }
                }
            }
        }
    }

    /**
     * webviewおよび、関連リソースの設定を行う。<br>
     *
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebViewClient client, WebChromeClient eventBridge) {
        // Installs the clients before any load; the chrome client is optional. File URLs may reach
        // any origin, JavaScript and DOM storage are on, and mixed content uses compatibility mode
        // from API 21. Remote debugging is turned on only when DebugLog.reportEnabled is set.
        webView.setWebViewClient(client);
        if (eventBridge != null) {
            webView.setWebChromeClient(eventBridge);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setAppCacheEnabled(true);
        DeviceUtil2.configureWebSettings(webSettings);
        String cachePath = DeviceUtil2.getDirPath(this, "cache");
        webSettings.setAppCachePath(cachePath);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabasePath(getDir("localStorage", Context.MODE_PRIVATE).getPath());
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= 19) {
            if (DebugLog.reportEnabled) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * ログイン処理を開始する
     *
     * @param request ログイン要求
     */
    private void startSignIn(SignInRequest request) {
        // Puts the request and the current connection state and host id into a Bundle named data,
        // which shadows the field, hence this.data below. A request without the browser, while a
        // finished startup task (status 2) exists, re-delivers that task's result. Otherwise a
        // sign-out first drops the connection, and a new task with id 1 replaces any running one;
        // the replacement is only logged.
        Bundle data = new Bundle(1);
        data.putBoolean("signout", request.signOut);
        data.putBoolean("signinAsAnotherUser", request.signinAsAnotherUser);
        data.putBoolean("launchBrowser", request.launchBrowser);
        data.putBoolean("forceAuth", request.forceAuth);
        data.putBoolean("isSignin", connectManager.isReady());
        data.putString("npName", connectManager.getHostId());
        if (!request.launchBrowser && signInTask != null && this.data.signInStatus == 2) {
            signInTask.deliver();
        } else {
            if (request.signOut) {
                connectManager.disconnectAuto();
            }
            if (signInTask != null) {
                DebugLog.logWarning(TAG, "multi signin request");
            }
            signInTask = SignInTask.start(this, this, 1, data, ssoAvailable);
        }
    }

    private void handleAccountChanged(Object obj) {
        // Clears the local sign-in and tells the page for any non-null event, except
        // ACCOUNT_CHANGED while a sign-in is pending. For example, ACCOUNT_CHANGED during a
        // page-started sign-in is ignored, while any other event name always clears. A null object
        // is ignored.
        if (obj != null && obj.toString().equals(SsoAccountManager.SsoEvent.ACCOUNT_CHANGED.name()) && !this.data.signInPending ||
                obj != null && !obj.toString().equals(SsoAccountManager.SsoEvent.ACCOUNT_CHANGED.name())) {
            clearSignInState(true);
            sendNativeCommand("setSignout", "true");
        }
    }

    private void clearLaunchInfo(String launchType) {
        // Clears a pending launch only when one is pending and the type matches; null matches any
        // type.
        if (data.launchPending) {
            if (launchType == null || data.launchType.equals(launchType)) {
                this.data.launchType = "";
                this.data.launchPending = false;
            }
        }
    }

    /**
     * The shorter overloads pad with null, and the five-argument form builds the script.
     */
    private synchronized void sendNativeCommand(String function, String param1) {
        sendNativeCommand(function, param1, null);
    }

    private synchronized void sendNativeCommand(String function, String param1, String param2) {
        sendNativeCommand(function, param1, param2, null);
    }

    private synchronized void sendNativeCommand(String function, String param1, String param2, String param3) {
        sendNativeCommand(function, param1, param2, param3, null);
    }

    private synchronized void sendNativeCommand(String function, String param1, String param2, String param3, String param4) {
        sendNativeCommand(function, param1, param2, param3, param4, null);
    }

    /**
     * Builds a javascript: call guarded by a check for nativeCommand, escaping each argument.
     * Arguments are used in order up to the first null. For example, (a, null, c) gives
     * nativeCommand.f('a'), and a null first argument gives f(). The script is posted, so it runs
     * later on the handler's thread; synchronized only orders the building of messages.
     */
    private synchronized void sendNativeCommand(String function, String param1, String param2, String param3, String param4, String param5) {
        Message message = messageHandler.obtainMessage();
        message.what = MSG_NATIVE_COMMAND;
        if (param1 != null && param2 != null && param3 != null && param4 != null && param5 != null) {
            message.obj = "javascript:if (nativeCommand) { nativeCommand." + function + "('" + escapeJs(param1) + "','" + escapeJs(param2) + "','" + escapeJs(param3) + "','" + escapeJs(param4) + "','" + escapeJs(param5) + "')}";
        } else if (param1 != null && param2 != null && param3 != null && param4 != null) {
            message.obj = "javascript:if (nativeCommand) { nativeCommand." + function + "('" + escapeJs(param1) + "','" + escapeJs(param2) + "','" + escapeJs(param3) + "','" + escapeJs(param4) + "')}";
        } else if (param1 != null && param2 != null && param3 != null) {
            message.obj = "javascript:if (nativeCommand) { nativeCommand." + function + "('" + escapeJs(param1) + "','" + escapeJs(param2) + "','" + escapeJs(param3) + "')}";
        } else if (param1 != null && param2 != null) {
            message.obj = "javascript:if (nativeCommand) { nativeCommand." + function + "('" + escapeJs(param1) + "','" + escapeJs(param2) + "')}";
        } else if (param1 != null) {
            message.obj = "javascript:if (nativeCommand) { nativeCommand." + function + "('" + escapeJs(param1) + "')}";
        } else {
            message.obj = "javascript:if (nativeCommand) { nativeCommand." + function + "()}";
        }
        messageHandler.sendMessage(message);
    }

    private void clearSignInState(boolean fullClear) {
        // Drops the connection, resets the account state (which clears the stored id), clears the
        // saved user and wipes the party preferences.
        if (connectManager != null) {
            connectManager.disconnectAuto();
        }
        if (accountState != null) {
            accountState.reset();
        }
        new SignInUserStore(appContext).signIn(null);
        clearPartyPrefs();
    }

    private void handleSignInResult(boolean signout, boolean forceAuth, String signInResult) {
        // Single reply path for sign-in and sign-out. signInStatus becomes 2 only when RESULT_OK
        // ends the startup sign-in (status 1), and 0 otherwise. Before the page is ready, or with
        // nothing pending, the reply is dropped and both flags are cleared.
        DebugLog.logDebug(TAG, "[" + signInResult + "][" + data.signInPending + "][" + data.signOutPending + "]");
        int prev = data.signInStatus;
        data.signInStatus = 0;
        if (signInResult.equals("RESULT_OK") && prev == 1) {
            data.signInStatus = 2;
        }
        if (!data.ready || !data.signInPending && !data.signOutPending) {
            DebugLog.logDebug(TAG, "canceled");
            data.signInPending = false;
            data.signOutPending = false;
            return;
        }
        // A sign-out result goes to setResultForSignout only when a sign-out is pending;
        // everything else is a sign-in reply. signInResult may already hold several quoted
        // arguments from sendSignInResult, which is why it is inserted without escaping.
        if (signout && data.signOutPending) {
            Message message = messageHandler.obtainMessage();
            message.what = MSG_NATIVE_COMMAND;
            message.obj = "javascript:if (nativeCommand) { nativeCommand.setResultForSignout('" + signInResult + "')}";
            messageHandler.sendMessage(message);
            data.signOutPending = false;
        } else {
            Message message = messageHandler.obtainMessage();
            message.what = MSG_NATIVE_COMMAND;
            message.obj = "javascript:if (nativeCommand) { nativeCommand.setResultForSignin('" + signInResult + "')}";
            messageHandler.sendMessage(message);
            data.signInPending = false;
        }
        // For a sign-out task, the connection manager signs out when the result is OK or the
        // connection is no longer ready.
        if (signout && (signInResult.equals("RESULT_OK") || !connectManager.isReady())) {
            connectManager.signOut();
        }
        // Success lets a launch deferred until sign-in, such as the home tab, run now.
        if (signInResult.equals("RESULT_OK")) {
            handlePendingLaunch();
        }
    }

    private void sendSignInResult(boolean signout, boolean forceAuth, String result, String statusCode, String errorCode, String serverType) {
        // Joins the fields with ',' so the single quotes that handleSignInResult adds close around
        // each one; an error code of -1 becomes an empty field.
        handleSignInResult(signout, forceAuth, result + "','" + statusCode + "','" + (errorCode != null && errorCode.equals(Integer.toString(-1)) ? "" : errorCode) + "','" + serverType);
    }

    private void sendSignInResult(boolean signout, boolean forceAuth, String result, String statusCode, String errorCode, String serverType, String ssoAccount) {
        handleSignInResult(signout, forceAuth, result + "','" + statusCode + "','" + (errorCode != null && errorCode.equals(Integer.toString(-1)) ? "" : errorCode) + "','" + serverType + "','" + ssoAccount);
    }

    // パーミッション要求の結果を受け取る
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebug(TAG, "[" + requestCode + "]");
        // If granted, the home page loads. If refused, the permission dialog opens, and whether a
        // rationale can still be shown decides what its positive button does in handleLinkAction.
        boolean granted = PermissionHelper.verifyGrantResults(grantResults);
        boolean shouldShowRationale = PermissionHelper.shouldShowAnyRationale(this, permissions);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_BROWSER: {
                if (granted) {
                    loadHomePage();
                } else {
                    showPermissionDialog(shouldShowRationale, permissions);
                }
                break;
            }
        }
    }

    @SuppressLint("InflateParams")
    private void showPermissionDialog(final boolean activateLink, String[] permissions) {
        try {
            if (!isFinishing()) {
                dismissPermissionDialog();
                final PackageManager pm = appContext.getPackageManager();
                StringBuilder sb = new StringBuilder();
                for (String permission : permissions) {
                    try {
                        if (!PermissionHelper.hasPermission(this, permission)) {
                            if (!sb.toString().equals("")) {
                                sb.append("\n");
                            }
                            String permissionName;
                            String permissionGroupName = null;
                            PermissionInfo permissionInfo = null;
                            try {
                                permissionInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                                permissionName = permissionInfo.loadLabel(pm).toString();
                            } catch (final PackageManager.NameNotFoundException e) {
                                permissionName = permission;
                                DebugLog.logException(TAG, e);
                            }
                            if (permissionInfo != null) {
                                try {
                                    PermissionGroupInfo permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                                    permissionGroupName = permissionGroupInfo.loadLabel(pm).toString();
                                } catch (final PackageManager.NameNotFoundException e) {
                                    DebugLog.logException(TAG, e);
                                }
                            }
                            DebugLog.logDebug(TAG, "permissionGroupName:" + permissionGroupName + " permissionName:" + permissionName);
                            // A permission whose group cannot be resolved shows its own label
                            // instead.
                            if (permissionGroupName == null) {
                                permissionGroupName = permissionName;
                            }
                            sb.append(permissionGroupName);
                        }
                    } catch (Exception e) {
                        // If anything fails for one permission, its raw name is added and the loop
                        // continues.
                        sb.append(permission);
                    }
                }

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeNoTitleBarTheme_DialogAlert);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.layout_common_custom_dialog_permission, null);

                TextView text = (TextView) layout.findViewById(R.id.message2_text);
                if (text != null) {
                    text.setText(sb.toString());
                }

                Button button = (Button) layout.findViewById(R.id.dialog_permission_positive);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isFinishing()) {
                                handleLinkAction(activateLink);
                            }
                        }
                    });
                }

                button = (Button) layout.findViewById(R.id.dialog_permission_negative);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isFinishing()) {
                                exitApplication();
                            }
                        }
                    });
                }
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        exitApplication();
                    }
                });
                dialogBuilder.setView(layout);
                permissionDialog = dialogBuilder.show();
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.NEED_PERMISSION);
            }
        } catch (Exception e) {
            DebugLog.logException(TAG, e);
            finish();
        }
    }

    /**
     * プライバシーポリシー情報の送信が必要かどうかを判定する
     *
     * @param date 前回送信日時
     * @return 対象地域かつ前回送信から30分以上経過し、オプトアウト状態の場合はtrue
     */
    private boolean shouldShowPrivacyPrompt(long date) {
        // Needs region 1 and a stored data-handling value of 1; a missing setting reads as 9 and
        // fails. It also needs at least 30 whole minutes since date, and analytics opted out. For
        // example, a send 29 min 59 s ago gives 29 minutes and no report; a date of 0, meaning
        // never sent, always passes the time test.
        int dataHandling = getDataHandlingSetting();
        DebugLog.logDebug(TAG, "dataHandle=" + dataHandling);
        int targetRegion = resolveRegion();
        boolean result = false;
        if (targetRegion == 1) {
            if (dataHandling == 1) {
                long date_new = System.currentTimeMillis();
                long date_old = date;
                long over_time = date_new - date_old;
                long minutes = over_time / (60 * 1000);
                DebugLog.logDebug(TAG, "date_new=" + date_new + ":date_old=" + date_old + ":dateDiff=" + minutes);
                if (minutes >= PRIVACY_POLICY_UPDATE_INTERVAL) {
                    DebugLog.logDebug(TAG, "getPrivacyStatus()=" + Analytics.INSTANCE.isOptOut());
                    if (Analytics.INSTANCE.isOptOut()) {
                        result = true;
                    } else {
                        DebugLog.logDebug(TAG, "Target and opt-in");
                    }
                }
            }
        }
        return result;
    }

    /**
     * タスク二重起動チェック<br>
     * "duplicateCheck"にfalseが設定された場合二重起動チェックはスキップされる。<br>
     */
    private boolean isDuplicateLaunch(Intent intent) {
        // Skipped when the intent carries duplicateCheck false. The task root is never a
        // duplicate. Otherwise a task based on this class counts as a duplicate, found through
        // AppTask from API 21 and through running tasks before that. Any exception means not a
        // duplicate.
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null && !extra.getBoolean("duplicateCheck", true)) {
                DebugLog.logWarning(TAG, "skip duplicate check");
                return false;
            }
        }

        if (isTaskRoot()) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return hasDuplicateAppTask();
            }
            return hasDuplicateTask();
        } catch (Exception e) {
            return false;
        }
    }

    private SendDataInfo loadSendDataInfo(int index, SendDataInfo info) {
        // Missing keys keep the values already in info, so a new SendDataInfo gives time 0 when
        // nothing has been sent.
        info.time = prefs.getLong(KEY_PP_SEND_DATA_TIME + String.valueOf(index), info.time);
        info.flag = prefs.getInt(KEY_PP_SEND_DATA_FLAG + String.valueOf(index), info.flag);
        info.data = prefs.getString(KEY_PP_SEND_DATA + String.valueOf(index), info.data);
        return info;
    }

    /**
     * Stores the region alone; PrivacySettings only supplies the field.
     */
    private void saveTargetRegion(int tRegion) {
        DebugLog.logDebug(TAG, "tRegion:" + tRegion);
        PrivacySettings info = new PrivacySettings();
        info.targetRegion = tRegion;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_PP_TARGET_REGION, info.targetRegion);
        edit.apply();
    }

    private void saveTargetLocale(String tLocale) {
        DebugLog.logDebug(TAG, "tLocale:" + tLocale);
        PrivacySettings info = new PrivacySettings();
        info.targetLocale = tLocale;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_PP_TARGET_LOCALE, info.targetLocale);
        edit.apply();
    }

    private void handleLinkAction(boolean activateLink) {
        // With activateLink set, it records the exit, opens the app settings and finishes.
        // Otherwise it requests the permissions again.
        dismissPermissionDialog();
        if (activateLink) {
            HashMap<String, Object> contents = new HashMap<>();
            contents.put("link.action", "setnow");
            Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_LINK_EXIT, contents);
            ActivityLauncher.openAppSettings(this);
            finish();
        } else {
            PermissionHelper.requestPermissions(this, AuthManager.INSTANCE.getRequiredPermissions(appContext), PERMISSIONS_REQUEST_ACCESS_BROWSER);
        }
    }

    private void applyDataHandling(int targetRegion) {
        // Outside the target region, analytics is opted in and 0 is stored. Storing 0 also marks
        // the setting as present, so from then on resolveRegion keeps the saved region.
        if (targetRegion == 0) {
            Analytics.INSTANCE.setOptOut(false);
            saveDataHandling(0);
            return;
        }
        // Inside the region, with no choice or the 9 placeholder, analytics is opted out, but
        // nothing is stored until the page sets a value.
        if (!hasDataHandlingSetting() || getDataHandlingSetting() == 9) {
            Analytics.INSTANCE.setOptOut(true);
        }
    }

    private void dispatchEvent(String event) {
        // Forwards app events to the page only once it is ready. The same event within 1 s is
        // dropped, and that matters because onStart and onResume both send Resume in a row. A
        // different event passes and restarts the window.
        if (data.ready) {
            DebugLog.logDebug(TAG, "event: " + event);
            if (messageHandler.hasMessages(MSG_DISABLE_EVENT_SEND) && data.lastEvent.equals(event)) {
                DebugLog.logWarning(TAG, "ignore multiple event: " + event);
                return;
            }
            data.lastEvent = event;
            messageHandler.removeMessages(MSG_DISABLE_EVENT_SEND);
            messageHandler.sendEmptyMessageDelayed(MSG_DISABLE_EVENT_SEND, MULTIPLE_EVENT_FILTER_INTERVAL);
            sendNativeCommand("setAppEvent", event);
        }
    }

    private static String toHexString(int value) {
        // Zero-padded to eight digits, with negative values in two's complement; for example, -1
        // gives FFFFFFFF.
        return String.format(Locale.ENGLISH, "%08x", value).toUpperCase(Locale.ENGLISH);
    }

    private String escapeJs(String str) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added to each quote. For example, it's becomes it\'s.
        return str.replace("\\", "\\\\").replace("'", "\\'");
    }

    private String parseSslError(String errorUrl) {
        // Splits on colons and, when the second piece contains ssl= in any case, drops that piece
        // and rejoins the rest. For example, A:ssl=1:B gives A:B. An empty result means no match.
        String[] errorMessage = errorUrl.split(":");
        String sslError = "";
        if (errorMessage.length >= 2 &&
                errorMessage[1].toLowerCase(Locale.getDefault()).contains("ssl=")) {
            sslError = errorMessage[0];
            for (int i = 2; i < errorMessage.length; i++) {
                sslError += ":" + errorMessage[i];
            }
        }
        return sslError;
    }

    private boolean hasSendDataInfo(int index) {
        // True only when all three keys of that record index exist.
        return (prefs.contains(KEY_PP_SEND_DATA_TIME + String.valueOf(index))
                && prefs.contains(KEY_PP_SEND_DATA_FLAG + String.valueOf(index))
                && prefs.contains(KEY_PP_SEND_DATA + String.valueOf(index)));
    }

    private String parseConnectError(String errorUrl) {
        // Matches when the first colon piece contains "failed to connect" or "Failed to connect",
        // keeping that piece's text before its first slash. The lower-case form appends every
        // later piece, and the capitalised form skips the second piece. For example, Failed to
        // connect to h/a:1:t gives Failed to connect to h:t, and the lower-case form gives failed
        // to connect to h:1:t.
        String[] errorMessage = errorUrl.split(":");
        String connectError = "";
        if (errorMessage.length >= 1) {
            if (errorMessage[0].contains("failed to connect")) {
                String[] baseUrl = errorMessage[0].split("/");
                connectError = baseUrl[0];
                for (int i = 1; i < errorMessage.length; i++) {
                    connectError += ":" + errorMessage[i];
                }
            } else if (errorMessage[0].contains("Failed to connect")) {
                String[] baseUrl = errorMessage[0].split("/");
                connectError = baseUrl[0];
                for (int i = 2; i < errorMessage.length; i++) {
                    connectError += ":" + errorMessage[i];
                }
            }
        }
        return connectError;
    }

    /**
     * 必要な場合にプライバシーポリシー情報を送信する
     *
     * @param index 送信データの保存番号
     */
    private void requestPrivacyInfo(int index) {
        // Reads the record's last send time and stops unless shouldShowPrivacyPrompt allows a
        // report. The report is saved to record 0 with its timestamp before sending, so the
        // 30-minute window starts even if the request fails. It is then sent with the session id
        // and host id.
        DebugLog.logDebug(TAG, "call");
        PrivacyInfo info = new PrivacyInfo();
        SendDataInfo dataInfo = new SendDataInfo();
        dataInfo = loadSendDataInfo(index, dataInfo);
        if (shouldShowPrivacyPrompt(dataInfo.time)) {
            String urlPath;
            switch (CompatUtil.getPlatformVersion(this) ){
                case 0:
                case 1:
                    urlPath= URL_PATH_GLOBAL;
                    break;
                default:
                    urlPath = URL_PATH_DEV;
            }

            String npName = connectManager.getHostId();
            String accessToken = AccountManager.getInstance().getSessionId();
            String urlData = buildPrivacyUrl(index, info);
            pendingUrlData = urlData;
            pendingType = index;
            pendingTimestamp = info.timestamp;
            saveUrlState(pendingUrlData, pendingTimestamp);
            DebugLog.logDebug(TAG, "address=" + URL_HOST_ANALYTICS);
            HttpRequester.INSTANCE.send(accessToken, npName, "https", urlPath, URL_HOST_ANALYTICS, urlData, sendCallback);
        }
    }

    private boolean hasDuplicateTask() {
        // Looks through up to 1000 running tasks and decides on the first whose top activity is
        // this class: it is a duplicate when that task also started with this class.
        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1000);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            String baseActivity = task.baseActivity.getClassName();
            String topActivity = task.topActivity.getClassName();
            if (!topActivity.equals(getClass().getName())) {
                continue;
            }
            DebugLog.logInfo(TAG, "isTaskRoot=" + isTaskRoot() + ",base=" + baseActivity + ",top" + topActivity);
            if (baseActivity.equals(getClass().getName())) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Stops the load watchdog, replaces any open error dialog, and restarts into the cannot-load
     * screen on OK or on cancel.
     */
    private void showErrorDialog(String dialogMessage) {
        messageHandler.removeMessages(MSG_PAGE_FINISH_CHECK);
        dismissErrorDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeNoTitleBarTheme_DialogAlert);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(getResources().getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissErrorDialog();
                ActivityLauncher.restartCanNotLoad(HomeActivity.this);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismissErrorDialog();
                ActivityLauncher.restartCanNotLoad(HomeActivity.this);
            }
        });
        errorDialog = builder.show();
    }

    @TargetApi(21)
    private boolean hasDuplicateAppTask() {
        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (int i = 0; i < tasks.size(); i++) {
            DebugLog.logInfo(TAG, "" + tasks.get(i).getTaskInfo().baseIntent.getComponent());
            if (tasks.get(i).getTaskInfo().baseIntent.getComponent().getClassName().equals(getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the SSO service only to test availability, then unbinds. Availability also needs the
     * companion package to have a launch intent. It runs in onCreate and on every onResume, so
     * installing or removing that package is noticed on return.
     */
    private void initSso() {
        ssoBinder = new SsoServiceBinder(appContext);
        ssoAvailable = ssoBinder.bindSso();
        DebugLog.logInfo(TAG, "ssoBindCheck:" + ssoAvailable);
        if (ssoAvailable) {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage("com.scee.psxandroid");
            if (intent == null) {
                DebugLog.logInfo(TAG, "PSApp is not install:");
                ssoAvailable = false;
            }
            ssoBinder.unbindSso();
        }
    }

    @SuppressLint("InflateParams")
    private void showToast(String text) {
        // Long toast with a custom layout; failures while inflating or showing it are only logged.
        try {
            View view = getLayoutInflater().inflate(R.layout.layout_toast, null);
            TextView tv = (TextView) view.findViewById(R.id.toastText);
            tv.setText(text);
            Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        } catch (Exception e) {
            DebugLog.logException(TAG, e);
        }
    }

    private void clearPartyPrefs() {
        // Wipes the whole party preferences file; apply writes in the background.
        getSharedPreferences(KEY_PREFER_PARTY, MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * チヒロアカウントIDを永続化保持する
     *
     * @param chihiroAccountId PS4画面表示用アカウント情報（チヒロアカウントID）
     */
    private void storeChihiroAccountId(String chihiroAccountId) {
        // Written only after a passing server check; checkAccountLevel compares the current id
        // with it.
        DebugLog.logDebug(TAG, "storagedChihiroAccountId:" + chihiroAccountId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PS4_ACCOUNT_LEVEL_CHIHIRO_ACOUNT_ID, chihiroAccountId);
        editor.apply();
    }

    private void loadTopJson() {
        // Installs the WebView clients before anything loads, and arms the 30 s watchdog that
        // deliverResult cancels. It then fetches the version info on the thread-pool executor, so
        // the task does not queue behind other AsyncTasks.
        configureWebView(new WebClient(), new NativeCommandBridge());
        messageHandler.removeMessages(MSG_PAGE_FINISH_CHECK);
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_PAGE_FINISH_CHECK), PAGE_FINISH_CHECK_TIMEOUT);
        String jsonUrl = prefs.getString(KEY_TOP_JSON_URL, TOP_JSON);
        jsonFetchTask = new JsonFetchTask(this, prefs);
        jsonFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
    }

    private void loadHomePage() {
        // Closes both dialogs and posts the load instead of loading directly, so the load, its
        // watchdog and the boot-time report all run from the handler.
        dismissErrorDialog();
        dismissPermissionDialog();
        Message msg = messageHandler.obtainMessage();
        msg.obj = HOME_PAGE;
        msg.what = MSG_DISPLAY_LOAD_URL;
        messageHandler.sendMessage(msg);
    }

    private void handlePendingLaunch() {
        // A home launch asks the page to show its home tab. Any pending launch type is then
        // cleared, whether it was recognised or not.
        if (data.launchPending) {
            switch (data.launchType) {
                case "home":
                    sendNativeCommand("showHomePsnTab", null);
                    break;
            }
            clearLaunchInfo(null);
        }
    }

    private void destroyWebView() {
        // Fully destroys the WebView only when the activity reports destroyed (API 21+) or
        // finishing (older). Otherwise it stops loading and detaches both clients so no more
        // callbacks arrive, but keeps the view.
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? isDestroyed() : isFinishing()) {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_webview_layout);
                if (layout != null) {
                    layout.removeView(webView);
                }
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            } else {
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
            }
        }
    }

    private void cancelPendingTasks() {
        // Cancels with interruption; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so no dialog or navigation follows.
        if (jsonFetchTask != null) {
            jsonFetchTask.cancel(true);
            jsonFetchTask = null;
        }
        if (signInTask != null) {
            signInTask.cancel();
            signInTask = null;
        }
    }

    /**
     * Can run twice: from onPause when finishing and again from onDestroy. Queued messages are
     * removed first, so no posted script or timeout acts during teardown. It ends by calling
     * ApplicationGlobal.restart with false.
     */
    private void releaseResources() {
        messageHandler.removeMessages(MSG_CONNECT_NATIVE_COMMAND);
        messageHandler.removeMessages(MSG_PAGE_FINISHED);
        messageHandler.removeMessages(MSG_SIGNOUT_IF_SIGNIN);
        messageHandler.removeMessages(MSG_REQUEST_SIGNIN_DELAYED);
        messageHandler.removeMessages(MSG_DISCOVERY_IF_READY);
        messageHandler.removeMessages(MSG_NATIVE_COMMAND);
        messageHandler.removeMessages(MSG_INDICATE_FILTER);
        messageHandler.removeMessages(MSG_DISPLAY_LOAD_URL);
        messageHandler.removeMessages(MSG_PAGE_FINISH_CHECK);
        messageHandler.removeMessages(MSG_SSO_CHECK_TIMEOUT);
        messageHandler.removeMessages(MSG_ACCOUNT_LEVEL_CHECK);
        messageHandler.removeMessages(MSG_ACCOUNT_ID_IMAGE_REQUEST);
        messageHandler.removeMessages(MSG_HIDE_SCREEN_SHOT);
        messageHandler.removeMessages(MSG_DISABLE_EVENT_SEND);
        cancelPendingTasks();
        destroyWebView();
        dismissErrorDialog();
        dismissPermissionDialog();
        if (connectManager != null) {
            connectManager.unbind();
        }

        orientationMonitor = null;
        ApplicationGlobal.restart(appContext, false);
    }

    /**
     * Analytics側から見たプライバシーポリシーのパラメータをネットワーク通信ライブラリ側に設定する
     */
    private void updatePrivacyParams() {
        // Maps the current analytics opt-out state to a query value set on the auth parameters:
        // opted out gives minimal, opted in gives all.
        String TAG_PLATFORM_PRIVACY = "PlatformPrivacyWs1";
        final String VALUE_PLATFORM_SETTING_MINIMUM = "minimal";
        final String VALUE_PLATFORM_SETTING_ALLDATA = "all";

        RequestParams params = new RequestParams();
        Bundle queries = new Bundle();

        if (Analytics.INSTANCE.isOptOut()) {
            queries.putString(TAG_PLATFORM_PRIVACY, VALUE_PLATFORM_SETTING_MINIMUM);
            DebugLog.logDebug(TAG, "Opt-out");
        } else {
            queries.putString(TAG_PLATFORM_PRIVACY, VALUE_PLATFORM_SETTING_ALLDATA);
            DebugLog.logDebug(TAG, "Opt-in");
        }

        params.putBundle(RequestParams.Key.EXTRA_QUERIES, queries);
        AuthConfigManager.getInstance().setAuthParams(params);
    }

    private int getDataHandlingSetting() {
        // Returns 9 when no value is stored.
        PrivacySettings info = new PrivacySettings();
        info.dataHandlingSetting = prefs.getInt(KEY_PP_DATA_HANDLING_SETTING, info.dataHandlingSetting);
        DebugLog.logDebug(TAG, "dataHandlingSetting:" + info.dataHandlingSetting);
        return info.dataHandlingSetting;
    }

    private boolean hasDataHandlingSetting() {
        return prefs.contains(KEY_PP_DATA_HANDLING_SETTING);
    }

    private int getTargetRegion() {
        // Returns 0 when no region has been stored.
        PrivacySettings info = new PrivacySettings();
        info.targetRegion = prefs.getInt(KEY_PP_TARGET_REGION, info.targetRegion);
        DebugLog.logDebug(TAG, "targetRegion:" + info.targetRegion);
        return info.targetRegion;
    }

    private String getTargetLocale() {
        PrivacySettings info = new PrivacySettings();
        info.targetLocale = prefs.getString(KEY_PP_TARGET_LOCALE, info.targetLocale);
        DebugLog.logDebug(TAG, "targetLocale:" + info.targetLocale);
        return info.targetLocale;
    }

    /**
     * データ利用範囲の設定を確認する。<br>
     * 設定未保持の場合はローケルをもとに対象地域か判定し、判定内容を保持する。<br>
     *
     * @return データ利用範囲(0:対象外、1:対象地域)
     */
    private int resolveRegion() {
        int targetRegion;
        // Until a data-handling value is stored, the region is recomputed from the current locale
        // on each call and saved with the country. A locale change before the first choice
        // therefore changes the region; after that the saved region stays.
        if (!hasDataHandlingSetting()) {
            String country = getResources().getConfiguration().locale.getCountry();
            DebugLog.logDebug(TAG, "Country:" + country);
            targetRegion = 0;
            for (int i = 0; i < TARGET_COUNTRIES.length; i++) {
                if (country.equals(TARGET_COUNTRIES[i])) {
                    targetRegion = 1;
                    break;
                }
            }
            saveTargetRegion(targetRegion);
            saveTargetLocale(country);
        } else {
            targetRegion = getTargetRegion();
        }
        DebugLog.logDebug(TAG, "tRegion:" + targetRegion);
        return targetRegion;
    }

    private void startSignInFlow() {
        // Silent startup sign-in, run when MSG_REQUEST_SIGNIN_DELAYED arrives. Status 1 marks it,
        // so success can set status 2, and meanwhile the page's own request without the browser is
        // dropped. Nothing happens while another sign-in is pending.
        DebugLog.logDebug(TAG, "called");
        if (!data.signInPending) {
            data.signInStatus = 1;
            data.signInPending = true;
            startSignIn(new SignInRequest(false, false, false));
        }
    }

    private boolean isNotPinPasscode() {
        // True when there is no connection manager; false only in the PIN or passcode state.
        if (connectManager != null) {
            ConnectionStateMachine.ConnectionState state = connectManager.getConnectState();
            if (ConnectionStateMachine.ConnectionState.PIN_PASSCODE == state) {
                return false;
            }
        }
        return true;
    }

    /**
     * エラーダイアログを閉じる
     */
    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * パーミッションダイアログを閉じる
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * アプリ終了
     */
    private void exitApplication() {
        // Records the exit choice in analytics before finishing.
        dismissPermissionDialog();
        HashMap<String, Object> contents = new HashMap<>();
        contents.put("link.action", "endapplication");
        Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_LINK_EXIT, contents);
        finish();
    }

    String buildPrivacyUrl(int index, PrivacyInfo info) {
        // Builds one comma-separated report line: item type 1, channel 1, a UTC timestamp, and a
        // random id made from a fixed prefix and two UUIDs with dashes removed (7 + 64 = 71
        // characters). Then come the event name, language_country, and app name, version name,
        // version code and OS release. It also sets info.timestamp, which the caller saves as the
        // send time.
        String urlData;
        final String PS4_APP_NAME = "PS4 Second Screen";
        final String PS4_APP_PREFIX = "optout:";
        final String PS4_DEVELOPMENT_OS_NAME = "Android";
        final String PS4_RELEASE_DATA_PREFIX = "optoutx";
        PackageManager pm = getPackageManager();
        Configuration config = getResources().getConfiguration();
        String country_code = config.locale.getCountry();
        String language_code = config.locale.getLanguage();
        info.timestamp = System.currentTimeMillis();
        // The Calendar supplies only the UTC zone and the current time; the pattern writes
        // year-month-day, a literal T, hours:minutes:seconds and a literal Z.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(calendar.getTimeZone());
        info.dateText = dateFormat.format(calendar.getTime());
        UUID randomUUID = UUID.randomUUID();
        String randomUUIDString = PS4_RELEASE_DATA_PREFIX + randomUUID.toString() + UUID.randomUUID().toString();
        randomUUIDString = randomUUIDString.replace("-", "");
        DebugLog.logDebug(TAG, "randomUUID:" + randomUUIDString);
        info.biInfoV2 = PS4_APP_PREFIX + language_code + "_" + country_code;
        DebugLog.logDebug(TAG, "privacyPolicyBiInfo.v2:" + info.biInfoV2);
        String appVersionName = "";
        try {
            appVersionName = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logException(TAG, e);
        }
        int appVersionCode = 0;
        try {
            appVersionCode = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logException(TAG, e);
        }
        info.biInfoV74 = PS4_APP_NAME + " " + appVersionName + " (" + appVersionCode + ")" + ":" + PS4_DEVELOPMENT_OS_NAME + " " + Build.VERSION.RELEASE;
        DebugLog.logDebug(TAG, "privacyPolicyBiInfo.v74:" + info.biInfoV74);

        urlData = "";
        urlData += info.itemType;
        urlData += ",";
        urlData += info.channel;
        urlData += ",";
        urlData += info.dateText;
        urlData += ",";
        urlData += randomUUIDString;
        urlData += ",";
        urlData += info.event;
        urlData += ",";
        urlData += info.biInfoV2;
        urlData += ",";
        urlData += info.biInfoV74;
        urlData += ",";
        urlData += info.flag;

        DebugLog.logDebug(TAG, "urlStData:" + urlData);
        return urlData;
    }

    void saveUrlState(String urlData, long updateDate) {
        // Always writes record 0 with flag 0, whatever pendingType holds.
        SendDataInfo info = new SendDataInfo();
        info.time = updateDate;
        info.flag = 0;
        info.data = urlData;
        saveSendDataInfo(0, info);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only back on key down is taken over. Once the page is ready it asks the page to go back;
        // before that it sends the task to the background instead of finishing. Every other event
        // goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    // 動的コンテンツ表示時は動的コンテンツを戻す
                    if (data.ready) {
                        sendNativeCommand("goBack", "");
                        return true;
                    } else {
                        // ホームへ戻る
                        moveTaskToBack(true);
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 256 and 257 are forwarded to sendPinResult with the errorDetail extra, 0
        // when absent, but only once the page is ready.
        DebugLog.logDebug(TAG, "[" + requestCode + "][" + resultCode + "]");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 256:
            case 257:
                int passcodeError = 0;
                if (this.data.ready) {
                    if (data != null) {
                        Bundle extra = data.getExtras();
                        if (extra != null) {
                            passcodeError = extra.getInt("errorDetail");
                        }
                    }
                    connectManager.sendPinResult(resultCode, passcodeError);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.logDebug(TAG, "called");
        super.onConfigurationChanged(newConfig);
        if (orientationMonitor != null) {
            orientationMonitor.scheduleOrientationCheck();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. The duplicate check finishes before any setup; window flags and
        // requestWindowFeature come before setContentView; views, SSO, the connection and prefs
        // are set up before data; data exists before handleLaunchIntent and loadTopJson. The
        // region and opt-out are applied last.
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        if (isDuplicateLaunch(getIntent())) {
            DebugLog.logInfo(TAG, "Activity id duplicated ... finish");
            finish();
            return;
        }
        bootTimeMillis = System.currentTimeMillis();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= 19) {
            // Layout flags let content draw under the system bars; the WebView container then fits
            // the system windows again.
            View view = findViewById(android.R.id.content);
            if (view != null) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
        setContentView(R.layout.layout_activity_home);
        if (Build.VERSION.SDK_INT >= 19) {
            View view = findViewById(R.id.main_webview_layout);
            if (view != null) {
                view.setFitsSystemWindows(true);
            }
        }
        webView = (WebView) findViewById(R.id.main_webview);
        backgroundImage = (LinearLayout) findViewById(R.id.background_image);
        orientationMonitor = new OrientationMonitor(appContext, rotationListener);
        initSso();
        connectManager = new ConnectManager();
        connectManager.bind(this, messageHandler);
        // Resets process-wide state in AppState and static fields of other classes on every
        // create, since static fields outlive an activity instance.
        AppState.setMultiWindowMode(false);
        AppState.clearActive();
        AppState.clearLocale();
        ConnectionChecker.label = "192.168.0.255";
        prefs = getSharedPreferences(KEY_PREFER_HOME_INFO, Context.MODE_PRIVATE);
        accountState = new AccountState(HomeActivity.this);
        // Debug builds show the device country and the stored locale for 7 s.
        if (DebugLog.debugEnabled) {
            String language = getResources().getConfiguration().locale.getCountry();
            String locale = hasDataHandlingSetting() ? getTargetLocale() : null;
            String message = "debug: dev_locale=" + language + "\npp_locale=(" + locale + ")";
            localeDebugView = (TextView) findViewById(R.id.textViewLocaleDebug);
            if (localeDebugTimer == null) {
                localeDebugView.setText(message);
                localeDebugTimer = new Timer();
                localeDebugTimer.schedule(new LocaleDebugTask(), 7 * 1000);
            }
        }

        data = new HomeActivityData();
        handleLaunchIntent(getIntent(), (savedInstanceState == null));
        data.cachePath = DeviceUtil2.getDirPath(this, "cache");
        // companionTag is cleared on every create and set from preferences only on devices that
        // DeviceUtil.isUnsupported reports.
        ConnectManager.companionTag = null;
        if (DeviceUtil.isUnsupported()) {
            String discoveryFilterName = prefs.getString(KEY_DISCOVERY_FILTER_NAME, "");
            if (!discoveryFilterName.isEmpty()) {
                DebugLog.logErrorText(TAG, "discoveryFilterName:" + discoveryFilterName);
                ConnectManager.companionTag = discoveryFilterName;
            }
        }
        // A restored instance sets restoredFromMemory, so the first startApplication drops the
        // pending sign-in and sign-out flags.
        if (savedInstanceState != null) {
            DebugLog.logDebug(TAG, "from memory out");
            data.restoredFromMemory = true;
        }
        loadTopJson();

        // Resolves the region after the fetch has started. Outside the region this stores 0 and
        // opts in.
        applyDataHandling(resolveRegion());
    }

    @Override
    public void onLowMemory() {
        // Asks the WebView to free memory; nothing else is released.
        super.onLowMemory();
        if (webView != null) {
            DebugLog.logWarning(TAG, "freeMemory");
            webView.freeMemory();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Tells the page the new mode as TRUE or FALSE.
        DebugLog.logDebug(TAG, "isInMultiWindowMode: " + isInMultiWindowMode);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        sendNativeCommand("notifyMultiWindowModeChanged", isInMultiWindowMode ? "TRUE" : "FALSE");
    }

    @Override
    protected void onDestroy() {
        // releaseResources may already have run from onPause when finishing; it runs here again
        // before super.onDestroy.
        DebugLog.logDebug(TAG, "called");
        setVisible(false);
        releaseResources();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch intent closes both dialogs, re-reads launch data and cancels any sign-in in
        // progress. Before the page is ready the activity is recreated instead. Once ready, a
        // launch is marked pending and replayed at once.
        DebugLog.logDebug(TAG, "called: " + intent);
        AccountManager.getInstance().setSettingsEnabled(false);
        dismissErrorDialog();
        dismissPermissionDialog();
        handleLaunchIntent(intent, true);
        if (data.signInPending || data.signOutPending) {
            AuthManager.INSTANCE.cancel();
        }
        if (!this.data.ready) {
            recreate();
            return;
        }
        if (data.isLaunch) {
            data.launchPending = true;
            handlePendingLaunch();
        }
    }

    @Override
    protected void onPause() {
        // Resources are released here only when finishing; onDestroy releases again.
        DebugLog.logDebug(TAG, "called");
        super.onPause();
        if (isFinishing()) {
            releaseResources();
        }
    }

    @Override
    protected void onResume() {
        // Each resume re-probes SSO and sends Resume, which is normally dropped as a repeat of
        // onStart's. It re-checks the account level, and when an account id is stored it checks
        // whether a privacy report is due.
        DebugLog.logDebug(TAG, "called");
        super.onResume();
        if (webView != null) {
            webView.onResume();
            if (data.signInPending || data.signOutPending) {
                webView.invalidate();
            }
        }
        initSso();
        AppState.clearActive();
        dispatchEvent("Resume");
        checkAccountLevel();
        if (AppState.getRoute() != null) {
            requestPrivacyInfo(0);
        }
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "called");
        // Shows the saved screenshot over the page for one second or until tapped, then restarts
        // orientation tracking and the connection and resumes the WebView.
        super.onStart();
        AccountManager.getInstance().setSettingsEnabled(false);

        if (screenShot != null) {
            final ImageView shot = (ImageView) findViewById(R.id.webview_screen_shot);
            shot.setImageBitmap(screenShot);
            shot.setVisibility(View.VISIBLE);
            shot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shot.setVisibility(View.INVISIBLE);
                    messageHandler.removeMessages(MSG_HIDE_SCREEN_SHOT);
                    screenShot = null;
                }
            });
            messageHandler.removeMessages(MSG_HIDE_SCREEN_SHOT);
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MSG_HIDE_SCREEN_SHOT), SCREEN_SHOT_HIDE_DELAY);
        }

        if (orientationMonitor != null) {
            orientationMonitor.start();
        }
        if (connectManager != null) {
            connectManager.resume();
        }
        if (webView != null) {
            webView.onResume();
        }
        dispatchEvent("Resume");
    }

    @Override
    protected void onStop() {
        // Reverses onStart: stops orientation tracking, pauses the connection, tells the page
        // Suspend through the handler, and pauses the WebView.
        DebugLog.logDebug(TAG, "called");
        super.onStop();
        if (orientationMonitor != null) {
            orientationMonitor.stop();
        }
        if (connectManager != null) {
            connectManager.pause();
        }
        dispatchEvent("Suspend");
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Runs on the Timer's thread, so the view change is posted to uiHandler.
     */
    class LocaleDebugTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    localeDebugView.setText("");
                }
            });
        }
    }
}
