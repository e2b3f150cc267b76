/*
 * Binds an activity to ConnectService, turns the controller's callbacks into Handler messages for
 * the UI, and passes UI requests back to the controller as commands. bind stores the activity and
 * handler and starts binding. Once connected, the controller is cached in service and a status
 * listener is registered. If no credentials exist yet, login parameters, device settings and the
 * sign-on helpers are set up. Connection status events become JavaScript URL strings that pass a
 * JSON object to nativeCommand and are sent as message code 1, while sign-out, connect and
 * disconnect use codes 2 to 5; every command method does nothing until the service is connected.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.companionutil.api.SsoAccountManager;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.support.ActivityRouter;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectManager {
    private static final String LOG_TAG = ConnectManager.class.getSimpleName();
    /**
     * Controller from the bound service. It is null before onServiceConnected and after unbind or
     * an unexpected disconnect, and every command method checks it before use.
     */
    private ConnectionController service = null;
    /**
     * Static, so the two strings loaded from the native library are shared by all instances and
     * overwritten each time login setup runs.
     */
    private static String clientInfo;
    private static String secondClientInfo;
    public static String companionTag;

    /**
     * Set by bind and later used for binding, starting the PIN and passcode screens, and reading
     * package and label data.
     */
    private Activity activity;
    static{
        // Loads the native library when the class is initialized; getClientInfoFromNDK cannot be
        // called before this has run.
        System.loadLibrary("siesecondscreenutil");
    }
    public static native String getClientInfoFromNDK(int clientInfo);

    /**
     * Receives every UI-bound message. bind sets it before bindService so that the connection
     * callbacks, which use it without a null check, find it set.
     */
    private Handler m_Handler;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DebugLog.logInfo(LOG_TAG, "called");
            // The binder is cast without a check, so it must be ConnectService's own binder type.
            // If getService2 yields null, the method returns before adding the listener and posts
            // no code 4.
            service = ((ConnectService.SystemCompanionServiceBinder) binder).getService2();
            if (service == null) {
                DebugLog.logErrorText(LOG_TAG, "getService() is failed");
                return;
            }
            service.addListener(serviceListener);
            // Login setup runs only when AuthConfigManager has no credentials, so a later bind
            // keeps the existing setup. sendLoginRequest runs first, because it fills the static
            // client strings and auth parameters, then device settings are written, then the auth
            // and sign-on helpers start.
            if (!AuthConfigManager.getInstance().hasCredentials()) {
                sendLoginRequest(); // login条件を設定
                setDeviceInfo(); // デバイス情報を設定
                AuthManager.INSTANCE.start(2);
                SsoAccountManager.configure(activity, CompatUtil.getPlatformVersion(activity));
            } else {
                DebugLog.logInfo(LOG_TAG, "already initialize");
            }
            // Code 4 tells the UI the service is connected. It is sent whether or not setup ran.
            Message m = m_Handler.obtainMessage();
            m.what = 4;
            m_Handler.sendMessage(m);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            DebugLog.logInfo(LOG_TAG, "called");
            if (null != service) {
                service.removeListener(serviceListener);
                service = null;
            }
            Message m = m_Handler.obtainMessage();
            m.what = 5;
            m_Handler.sendMessage(m);

        }
    };

    /**
     * Formats a code as 0x followed by eight lowercase hex digits. For example, 0x80F81234 passes
     * the prefix test, and the mask clears its whole upper half, giving "0x00001234". 0x12345678
     * prints unchanged, and a negative value such as -1 prints as "0xffffffff".
     */
    private static String toHexString(int resultCode) {
        String ret;
        // Codes whose upper 16 bits are 0x80F8 (as in ErrorCodeConverter) are masked with
        // 0x7f07ffff before formatting; all others print as plain 8-digit hex.
        if ((resultCode & 0xFFFF0000) == 0x80F80000)
            ret = String.format(Locale.ENGLISH, "0x%08x",
                    resultCode & 0x7f07ffff);
        else
            ret = String.format(Locale.ENGLISH, "0x%08x", resultCode);
        return ret;
    }

    /**
     * Registered on the controller in onServiceConnected. It formats each event for the UI and
     * hands it to m_Handler, which delivers it on the handler's own thread.
     */
    private final StatusListener serviceListener = new StatusListener() {

        // Produces one JSON member without braces, with the value escaped by JSONObject; for
        // example, ("result", "Searching") gives "result":"Searching". A null value yields an
        // empty string, because put with null removes the key, and a JSONException yields the
        // value "_".
        private String toJsonPair(String k, String v) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(k, v);
                String response = obj.toString();
                return response.substring(1, response.length() - 1);
            } catch (JSONException e) {
                return "\"" + k + "\":\"_\"";
            }
        }

        // Makes the JSON text fit inside a single-quoted JavaScript string. Backslashes are
        // doubled first, so the backslash added before each quote is not doubled again.
        private String escape(String response) {
            String ret = response;
            ret = ret.replace("\\", "\\\\");
            ret = ret.replace("'", "\\'");
            return ret;
        }

        private String buildCommand(String response) {
            return buildCommand("setOrbisInfo", response);
        }

        // Example: the response "result":"Searching" becomes javascript:if (nativeCommand) {
        // nativeCommand.setOrbisInfo('{"result":"Searching"}')}.
        private String buildCommand(String command, String response) {
            return "javascript:if (nativeCommand) { nativeCommand." + command + "('{" + escape(response) + "}')" + "}";
        }

        // Status 1 maps to "Boot" and every other value maps to "Stand-by". The title is always
        // empty, and supportStandby is "enable" or "disable".
        private String serverFields(CompanionUtilServerData server) {
            String status = "";
            if (server.getStatus() == 1) {
                status = "Boot";
            } else {
                status = "Stand-by";
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(
                    toJsonPair("host-id", server.getGuid()) + ",").
            append(toJsonPair("host-type", "ORBIS") + ",").
            append(toJsonPair("name", server.getName())+ ",").
            append(toJsonPair("status", status) + ",").
            append(toJsonPair("title", "")+ ",").
            append(toJsonPair("supportStandby", server.isSupportStandbyMode() ? "enable" : "disable"));
            return buffer.toString();
        }

        // data must be a CompanionUtilServerData. The result is the key/value pair followed by an
        // "orbis" array holding that one server.
        private String buildOrbisResult(String key, String val, Object data) {
            CompanionUtilServerData server = (CompanionUtilServerData) data;

            return toJsonPair(key, val) + ", \"orbis\":[{" + serverFields(server) + "}]";
        }

        // err must be non-null; an empty err adds no error field. A null data gives an empty
        // array, and otherwise the array follows the map's value order. For example, a failed
        // connect with one server gives "result":"Connect Failed",
        // "error":"0x...","orbis":[{...}].
        private String buildOrbisList(String key, String val, String err, Object data) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(toJsonPair(key, val) + ", ");
            if (!err.equals("")) {
                buffer.append(toJsonPair("error", err) + ",");
            }
            buffer.append("\"orbis\":[");
            if (data != null) {
                Map<String, CompanionUtilServerData> orbises = (Map<String, CompanionUtilServerData>) data;
                for (CompanionUtilServerData orbis : orbises.values()) {
                    buffer.append("{" + serverFields(orbis) + "},");
                }
                // Removes the comma after the last object. The size check stops an empty map from
                // deleting the opening bracket instead.
                if (orbises.size() > 0) {
                    buffer.delete(buffer.length() - 1, buffer.length());
                }
            }
            buffer.append("]");

            return buffer.toString();
        }

        @Override
        public void onStatus(SignoutReason event, Object data) {
            DebugLog.logInfo(LOG_TAG, "[" + event + "]");
            if (null == m_Handler) {
                return;
            }
            Message m = m_Handler.obtainMessage();
            switch (event) {
                case SIGNOUT:
                    m.what = 2;
                    break;
                case SIGNOUT_FOR_ACCOUNT_UPDATED:
                    m.what = 3;
                    m.obj = data;
                    break;
                default:
                    DebugLog.logErrorText(LOG_TAG, "event is Not Match:" + event.toString());
                    return;
            }
            m_Handler.sendMessage(m);
        }

        @Override
        public void onStatus(ConnectionStatus status, Object data) {
            DebugLog.logInfo(LOG_TAG, "[" + status + "]");
            if (null == m_Handler) {
                return;
            }
            String response;
            Message m = m_Handler.obtainMessage();
            m.what = 1;
            switch (status) {
                case ORBIS_FOUND:
                    response = buildOrbisList("result", "Orbis Found", "", data);
                    break;
                case NO_WIFI:
                    response = toJsonPair("result", "No Wi-Fi");
                    break;
                case SEARCHING:
                    response = toJsonPair("result", "Searching");
                    break;
                case DISPLAY_PIN:
                    // Opens the PIN screen with request code 256. REORDER_TO_FRONT brings an
                    // existing instance of that activity forward instead of stacking a new one.
                    Intent intent = new Intent(activity, ActivityRouter.getPinCodeClass(activity));
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivityForResult(intent, 256);
                    return;
                case NOT_FOUND:
                    response = toJsonPair("result", "Not Found");
                    break;
                case NO_ORBIS:
                    response = toJsonPair("result", "No Orbis");
                    break;
                case AUTO_CONNECT:
                    response = buildOrbisResult("result", "Auto Connect", data);
                    break;
                case CONNECTING:
                    response = buildOrbisResult("result", "Connecting", data);
                    break;
                case CONNECTED:
                    response = buildOrbisResult("result", "Connected", data);
                    break;
                case EXECUTING_LOGOUT:
                    response = buildOrbisResult("result", "Executing Logout", data);
                    break;
                case LOGOUT_FINISHED:
                    // data must be a ConcurrentHashMap with an Integer under LogoutResult, which
                    // is unboxed for toHexString, and may hold the server under TargetOrbis.
                    // Without a server, the reply carries no orbis array.
                    Map<String, Object> finishLogout = (ConcurrentHashMap<String, Object>) data;
                    Integer finishLogoutResult = (Integer) finishLogout.get("LogoutResult");
                    CompanionUtilServerData server = (CompanionUtilServerData) finishLogout.get("TargetOrbis");
                    if ( server != null) {
                        response = buildOrbisResult("result", "Logout Finished", server) + ","
                        + toJsonPair("error", toHexString(finishLogoutResult));
                    } else {
                        response = toJsonPair("result", "Logout Finished") + ","
                        + toJsonPair("error", toHexString(finishLogoutResult));
                    }
                    break;
                case DISPLAY_PASSCODE:
                    // Same pattern as the PIN case, but opens the passcode screen with request
                    // code 257.
                    Intent passCodeIntent = new Intent(activity, ActivityRouter.getPassCodeClass(activity));
                    passCodeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivityForResult(passCodeIntent, 257);
                    return;
                case CONNECT_FAILED:
                    // The LoginResult code goes into the error field. A missing OrbisMap entry
                    // gives null and therefore an empty array.
                    Map<String, Object> connectFailed = (ConcurrentHashMap<String, Object>) data;
                    Integer loginResult = (Integer) connectFailed.get("LoginResult");
                    Map<String, CompanionUtilServerData> orbises = (ConcurrentHashMap<String, CompanionUtilServerData>) connectFailed.get("OrbisMap");
                    response = buildOrbisList("result", "Connect Failed", toHexString(loginResult), orbises);
                    break;
                case SOCKET_CLOSE:
                    // No data is read for a closed socket. A fixed code is formatted into the
                    // error field.
                    int socketCloseError = -2131228669;
                    response = toJsonPair("result", "Disconnected") + ","
                            + toJsonPair("error", toHexString(socketCloseError));
                    break;
                case POWER_OFF_FAILED:
                    // Same map shape and rules as LOGOUT_FINISHED, read from PowerOffResult and
                    // TargetOrbis.
                    Map<String, Object> powerOffFailed = (ConcurrentHashMap<String, Object>) data;
                    Integer powerOffFailedReason = (Integer) powerOffFailed.get("PowerOffResult");
                    CompanionUtilServerData failedOrbis = (CompanionUtilServerData) powerOffFailed.get("TargetOrbis");
                    if (failedOrbis != null) {
                        response = buildOrbisResult("result", "Power Off Failed", failedOrbis) + ","
                                + toJsonPair("error", toHexString(powerOffFailedReason));
                    } else {
                        response = toJsonPair("result", "Power Off Failed") + ","
                                + toJsonPair("error", toHexString(powerOffFailedReason));
                    }

                    break;
                case EXECUTING_POWER_OFF:
                    response = buildOrbisResult("result", "Executing Power Off", data);
                    break;
                default:
                    DebugLog.logErrorText(LOG_TAG, "result is Not Match:" + status.toString());
                    return;
            }
            m.obj = buildCommand(response);
            m_Handler.sendMessage(m);
        }
    };

    /**
     * Platform type 2 selects native indices 0 and 1, and any other type selects 2 and 3. The two
     * results go into the shared static fields.
     */
    private void loadClientInfo(int platformType) {
        if (platformType == 2) {
            clientInfo = ConnectManager.getClientInfoFromNDK(0);
            secondClientInfo = ConnectManager.getClientInfoFromNDK(1);
        } else {
            clientInfo = ConnectManager.getClientInfoFromNDK(2);
            secondClientInfo = ConnectManager.getClientInfoFromNDK(3);
        }
    }

    /**
     * Fills the user profile with the two native strings, the platform type and a fixed scope
     * list, then stores auth parameters. loadClientInfo must run before the setters, because it
     * fills the fields they read.
     */
    private void sendLoginRequest() {
        int platformType = CompatUtil.getPlatformVersion(activity);
        CompanionUtilInitialInfo requestInfo = new CompanionUtilInitialInfo();
        loadClientInfo(platformType);
        requestInfo.setClientId(clientInfo);
        requestInfo.setClientSecret(secondClientInfo);
        requestInfo.setPlatformType(platformType);
        requestInfo.setScope("user:account.get user:account.attributes.validate user:account.settings.privacy.get kamaji:get_account_hash");
        AccountManager.getInstance().setUserProfile(requestInfo);
        // Nests a bundle with tp_console set to "true" under the key "3OC" inside the
        // extra-queries bundle.
        RequestParams params = new RequestParams();
        Bundle containingBundle = new Bundle();
        containingBundle.putString("tp_console", "true");
        Bundle queries = new Bundle();
        queries.putBundle("3OC", containingBundle);
        params.putBundle(RequestParams.Key.EXTRA_QUERIES, queries);
        AuthConfigManager.getInstance().setAuthParams(params);
    }

    /**
     * Writes a fixed port, the app label as host, the OS release as name, manufacturer/model, and
     * the package name into DeviceSettings.
     */
    private void setDeviceInfo() {
        DeviceSettings set = DeviceSettings.getInstance();
        set.setPort(4128);
        set.setHost(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        set.setName(Build.VERSION.RELEASE);
        // Build.MANUFACURER は、例えば、google
        // Build.MODELは、例えば、Nexus
        set.setModel(Build.MANUFACTURER + "/" + Build.MODEL);
        String pkgName = activity.getPackageName();
        set.setAppType(pkgName);
        String credential = "";
        try {
            PackageManager pacMgr = activity.getPackageManager();
            PackageInfo pacInfo = pacMgr.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            credential = pacInfo.versionName;
            // A version name starting with "0." is replaced by a fixed version string before it is
            // stored. If the package lookup fails, no credential is set at all.
            if (credential.startsWith("0.")) {
                credential = "17.12.0";
            }
            set.setCredential(credential);
        } catch (PackageManager.NameNotFoundException e) {
            // パッケージ情報が取得できなかった場合はここに入ります。
        }
        // Resets the session's access token and user id to empty strings after the device settings
        // are written.
        CompanionSessionState session = CompanionSessionState.getInstance();
        session.setAccessToken("");
        session.setUserId("");
    }

    /**
     * Android does not call onServiceDisconnected after an explicit unbind, so this method
     * detaches the listener itself, and no code 5 is posted. Calling it while unbound does
     * nothing.
     */
    public void unbind() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            activity.unbindService(serviceConnection);
            service.removeListener(serviceListener);
            service = null;
        }
    }

    /**
     * Sends both values in one map under ResultCode and ErrorDetail with PIN_PASS_RESULT. When
     * unbound, it does nothing.
     */
    public void sendPinResult(int resultCode,int errorDetail) {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            Map<String, Integer> pinResult = new ConcurrentHashMap<String, Integer>();
            pinResult.put("ResultCode", resultCode);
            pinResult.put("ErrorDetail", errorDetail);
            service.queryInfo(ConnectionController.ControllerCommand.PIN_PASS_RESULT, pinResult);
        }
    }

    /**
     * Always replaces the activity and handler. Binding starts only while no controller is held,
     * so calling this again after connecting just redirects later messages to the new handler.
     */
    public void bind(Activity activity , Handler handler) {
        this.activity = activity;
        m_Handler = handler;
        if (null == service) {
            Intent intent = new Intent(activity, ConnectService.class);
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The server name goes to the controller as the CONNECT payload. This and the following
     * command methods are silently ignored while unbound.
     */
    public void connect(String serverName) {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.CONNECT, serverName);
        }
    }

    public void startupConnect() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.STARTUP_CONNECT,null);
        }
    }

    public void discover() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.DISCOVERY,null);
        }
    }

    public void getOrbisInfo() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.GET_ORBIS_INFO,null);
        }
    }

    public void logout() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.LOGOUT, null);
        }
    }

    public void disconnect() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.DISCONNECT, null);
        }
    }

    public void disconnectAuto() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.DISCONNECT_AUTO, null);
        }
    }

    public void powerOff() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.POWER_OFF,null);
        }
    }

    public void resume() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null !=  service) {
            service.queryInfo(ConnectionController.ControllerCommand.RESUME, null);
        }
    }

    public void pause() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null !=  service) {
            service.queryInfo(ConnectionController.ControllerCommand.PAUSE, null);
        }
    }

    /**
     * Reports OFF while no controller is bound, instead of asking the service.
     */
    public ConnectionStateMachine.ConnectionState getConnectState() {
        if (null != service) {
            return service.getState();
        }
        return ConnectionStateMachine.ConnectionState.OFF;
    }

    public void signOut() {
        DebugLog.logInfo(LOG_TAG, "called");
        if (null != service) {
            service.queryInfo(ConnectionController.ControllerCommand.SIGNOUT, null);
        }
    }


    /**
     * Reads TokenStore directly, so the answer does not depend on whether the service is bound.
     */
    public boolean isReady() {
        boolean isReady = false;

        TokenStore store = TokenStore.getInstance();
        isReady = store.hasToken();
        return isReady;
    }

    /**
     * Returns the region stored in CompanionSessionState.
     */
    public String getAccountId() {
        CompanionSessionState sesstion = CompanionSessionState.getInstance();
        String region = sesstion.getRegion();
        return region;
    }

    /**
     * Returns what AccessTokenLoader.getAccessToken gives for the stored activity. A new loader is
     * created on each call, and bind must have set the activity first.
     */
    public String getHostId() {
        AccessTokenLoader accessTokenLoader = new AccessTokenLoader();
        String hostId = accessTokenLoader.getAccessToken(activity);
        return hostId;
    }
}
