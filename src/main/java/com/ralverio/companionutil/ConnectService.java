/*
 * Finds consoles on the local network, runs their connection lifecycle through a
 * ConnectionStateMachine, and reports each step to registered StatusListeners. Input arrives from
 * three places: user commands through queryInfo, discovery results through onServerDiscovered,
 * onServerUpdated and onServerRemoved, and session replies through onEvent. Each input is turned
 * into a processEvent call, and the state it returns is usually passed to handleStateActions,
 * which starts discovery, wakeup or login and arms the matching timeout. Timeouts and deferred
 * steps run as ServiceHandler messages under the shared lock, and they are dropped once
 * sessionService is null. onCreate builds the state machine and binds the session service, onBind
 * creates the discoverer, and onUnbind and onDestroy stop discovery and clear queued messages.
 */
package com.ralverio.companionutil;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralverio.companionutil.ConnectionController.ControllerCommand;
import com.ralverio.companionutil.ConnectionStateMachine.ConnectionEvent;
import com.ralverio.companionutil.ConnectionStateMachine.ConnectionState;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that discovers consoles on the local network and drives the
 * connection state machine, reporting progress to the registered status listeners.
 */
public class ConnectService extends Service implements ServerListener, EventListener, ConnectionController {
    private static final String TAG = ConnectService.class.getSimpleName();

    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and both notify
     * methods. Listeners are called while that monitor is held.
     */
    private final ArrayList<StatusListener> listeners = new  ArrayList<StatusListener>();
    /**
     * Set when the bound CompanionUtilSessionService connects, and cleared on disconnect or in
     * onDestroy. ServiceHandler treats null as unbound and drops any message it receives.
     */
    private ServerRegistry sessionService;
    /**
     * Created in onBind and cleared in onUnbind. The discovery branches of handleStateActions call
     * it directly, so they expect a bind to have happened.
     */
    private ServerDiscoverer discovery = null;
    /**
     * Sender for the current wakeup. It is replaced each time a wakeup starts and stopped when
     * login begins or the wakeup times out.
     */
    private WakeupSender wakeupTimer = null;
    /**
     * Last result of isWifiConnected, set in onCreate and again on each connectivity broadcast.
     */
    private boolean wifiEnabled = true;

    /**
     * These three singletons are fetched once in onCreate.
     */
    private TokenStore userManager;

    private CompanionSessionState systemManager;
    private AuthConfigManager sessionSettings;

    /**
     * Created at the end of onCreate with the Wi-Fi state seen at that moment. Every event goes
     * through processEvent, which returns the resulting state. ServiceHandler ignores messages
     * while this is null.
     */
    private ConnectionStateMachine stateMachine;

    /**
     * Held by ServiceHandler for the whole of a message and by onDestroy during teardown, so the
     * two never interleave.
     */
    private final Object lock = new Object();


    /**
     * Binding callbacks for the session service. Registering this service as its listener is what
     * routes session replies into onEvent.
     */
    private final ServiceConnection sessionConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binderO) {
            DebugLog.logDebug(TAG, "called");
            // The cast expects the binder of a same-process SessionServiceBinder. Any other binder
            // type would throw ClassCastException here.
            final CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder) binderO;
            sessionService = binder.getService();
            if (sessionService != null) {
                sessionService.addListener(ConnectService.this);
            } else {
                DebugLog.logErrorText(TAG, "getService() is failed");
            }
        }
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            DebugLog.logDebug(TAG, "called");
            // Clearing the reference makes every later ServiceHandler message return early until a
            // new connection arrives.
            if (sessionService != null) {
                sessionService.removeListener(ConnectService.this);
                sessionService = null;
            }
        }
    };

    /**
     * Android stores the address with the first octet in the low byte. For example, 0x0101A8C0
     * gives 192.168.1.1. Masking each shifted value with 0xff also discards the sign bits that the
     * arithmetic shift copies down for the top octet.
     */
    private String formatIpAddress(final int ipAddress) {
        return String.format(/* locale */Locale.ENGLISH, /* format */"%d.%d.%d.%d", /*args*/
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }


    /**
     * Runs the side effects of the state that processEvent returned. Callers pass that result
     * straight in, so a state the machine did not enter produces no action.
     */
    private void handleStateActions(final ConnectionState state) {
        switch (state) {
            case POWER_OFF:
                // do nothing
                break;

            case DISCOVERY_NORMAL:
            case DISCOVERY_AUTO:
            case WAKEUP:
                // WAKEUP shares the discovery start with the two discovery states. It cancels any
                // pending discovery timeout and arms a 180000 ms wakeup timeout in its place.
                if (state == ConnectionState.WAKEUP) {
                    handler.removeMessages(ServiceHandler.MSG_DISCOVERY_TIMEOUT);
                    handler.sendMessageDelayed(handler.obtainMessage(ServiceHandler.MSG_WAKEUP_TIMEOUT), 180*1000);
                    DebugLog.logInfo(TAG, "sendMessageDelayed(MSG_WAKEUP_TIMEOUT[" + 180*1000 +"])");
                    if (null != stateMachine.getTargetServerData()) {
                        // Sends wakeup packets to the target's address on the discovery port using
                        // the stored credential. The server list is then cleared, so the target
                        // comes back through onServerDiscovered, which starts login when the
                        // machine moves from WAKEUP to LOGIN.
                        wakeupTimer = new WakeupSender(stateMachine.getTargetServerData().getAddress(),
                                ServerDiscoverer.discoveryPort, DeviceSettings.getInstance().getCredential());
                        wakeupTimer.start();
                        stateMachine.getServers().clear();
                    } else {
                        DebugLog.logErrorText(TAG, "WAKEUP target unknown error");
                    }
                } else {
                    // Both discovery states report SEARCHING and arm a 5000 ms timeout. When that
                    // timeout fires, endDiscovery reports the servers found and the machine is
                    // told with DISCOVERY_TIME_OUT.
                    notifyListenersWithEvent(StatusListener.ConnectionStatus.SEARCHING, null);

                    handler.sendMessageDelayed(handler.obtainMessage(ServiceHandler.MSG_DISCOVERY_TIMEOUT), ServiceHandler.DISCOVERY_TIMEOUT);
                    DebugLog.logInfo(TAG, "sendMessageDelayed(MSG_DISCOVERY_TIMEOUT[" + ServiceHandler.DISCOVERY_TIMEOUT + "])");
                }
                // A false result from startDiscovery is only logged. The state stays as it is and
                // the armed timeout still fires.
                if (discovery.startDiscovery()) {
                    DebugLog.logInfo(TAG, "startDiscovery");
                    if (state == ConnectionState.WAKEUP) {
                        // Only wakeup switches the discoverer with setState(1), both here and in
                        // the exist-confirm handler.
                        discovery.setState(1);
                    }
                } else {
                    DebugLog.logWarning(TAG, "Can not find Broadcast, but continue startDiscovery");
                }
                break;

            case LOGIN:
                // The login request is queued rather than run inline, so it runs on the handler
                // under the lock. The 60000 ms timeout is armed right after. Discovery started
                // just below is stopped again when the queued MSG_START_LOGIN calls endDiscovery.
                handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_START_LOGIN));
                handler.sendMessageDelayed(handler.obtainMessage(ServiceHandler.MSG_LOGIN_TIMEOUT), ServiceHandler.LOGIN_TIMEOUT);
                if (discovery.startDiscovery()) {
                    DebugLog.logInfo(TAG, "startDiscovery");
                } else {
                    DebugLog.logWarning(TAG, "Can not find Broadcast, but continue startDiscovery");
                }
                break;

            case IDLE:
                // Only the no-Wi-Fi case is reported here. A plain IDLE sends no notification.
                if (stateMachine.getWifiState() == ConnectionStateMachine.WifiState.NO_WIFI) {
                    notifyListenersWithEvent(StatusListener.ConnectionStatus.NO_WIFI, null);
                }
                break;

            case EXIST_CONFIRM:
                DebugLog.logInfo(TAG, "Start EXIST_CONFIRM target:" + stateMachine.getTargetServerData().getName());
                // Confirms that the chosen target still answers by sending a unicast probe to its
                // address. Any pending confirm timeout is removed first so that only one 3000 ms
                // retry chain runs.
                handler.removeMessages(ServiceHandler.MSG_EXIST_CONFIRM_TIMEOUT);
                handler.sendMessageDelayed(handler.obtainMessage(ServiceHandler.MSG_EXIST_CONFIRM_TIMEOUT), ServiceHandler.EXIST_CONFIRM_TIMEOUT);
                DebugLog.logInfo(TAG, "sendMessageDelayed(MSG_EXIST_CONFIRM_TIMEOUT[" + ServiceHandler.EXIST_CONFIRM_TIMEOUT + "])");
                if (null != stateMachine.getTargetServerData()) {
                    if (null != discovery) {
                        // Broadcast discovery is stopped before the unicast probe starts.
                        discovery.stopDiscovery();
                        discovery.startUnicastDiscovery(stateMachine.getTargetServerData().getAddress());
                    }
                } else {
                    DebugLog.logErrorText(TAG, "EXIST_CONFIRM target unknown error");
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Same loop as notifyListenersWithEvent, but it calls the onStatus overload that takes a
     * SignoutReason.
     */
    private void notifyListenersWithSignout( StatusListener.SignoutReason reason, Object object) {
        synchronized (listeners) {
            for (final StatusListener l : listeners) {
                l.onStatus(reason, object);
            }
        }
    }

    /**
     * Calls each listener in the order it was added. The payload depends on the status: a server
     * data object, the server list, a result map or null.
     */
    private void notifyListenersWithEvent(StatusListener.ConnectionStatus event, Object object) {
        synchronized (listeners) {
            for (final StatusListener l : listeners) {
                l.onStatus(event, object);
            }
        }
    }

    /**
     * When Wi-Fi comes on, the returned state is acted on, so discovery or login can restart. When
     * Wi-Fi goes off, the machine is told and NO_WIFI is always reported, but handleStateActions
     * is not called.
     */
    private void onWifiStateChanged(boolean isEnabled) {
        wifiEnabled = isEnabled;
        DebugLog.logInfo(TAG, "Wifi[" + wifiEnabled + "]");
        if (isEnabled) {
            handleStateActions(stateMachine.processEvent(ConnectionEvent.WIFI_ON, null));
        } else {
            stateMachine.processEvent(ConnectionEvent.WIFI_OFF, null);
            notifyListenersWithEvent(StatusListener.ConnectionStatus.NO_WIFI, null);
        }
    }


    /**
     * Runs timeouts and deferred steps on the looper of the thread that constructs it. It reaches
     * the service through a WeakReference, so queued messages do not keep the service strongly
     * reachable.
     */
    private static class ServiceHandler extends Handler {
        /**
         * Each message code is paired with its delay in milliseconds where it has one. The wakeup
         * timeout of 180000 ms is written out at each place it is used.
         */
        public static final int MSG_DISCOVERY_TIMEOUT = 0;
        public static final long DISCOVERY_TIMEOUT = 5000;

        public static final int MSG_START_LOGIN = 1;
        public static final int MSG_LOGIN_TIMEOUT = 2;
        public static final long LOGIN_TIMEOUT = 60000;

        public static final int MSG_POWEROFF_TIMEOUT = 4;
        public static final long POWEROFF_TIMEOUT = 10000;

        public static final int MSG_AUTO_CONNECT = 5;
        public static final int MSG_START_WAKEUP = 6;
        public static final int MSG_WAKEUP_TIMEOUT = 7;

        public static final int MSG_LOGOUT_TIMEOUT = 8;
        public static final long LOGOUT_TIMEOUT = 10000;

        public static final int MSG_EXIST_CONFIRM_TIMEOUT = 9;
        public static final long EXIST_CONFIRM_TIMEOUT = 3000;

        private final WeakReference<ConnectService> serviceRef;
        /**
         * Counts consecutive exist-confirm timeouts in which the target was not found. It lives on
         * the handler so it persists across messages, and it is reset to 0 when the target is
         * found or the retries run out.
         */
        private int retryCount = 0;

        public ServiceHandler(ConnectService s) {
            serviceRef = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            DebugLog.logInfo(TAG, "what[" + msg.what + "]");
            final ConnectService s = serviceRef.get();
            // A null here means the service has been garbage collected, so the message is dropped.
            if (s == null) {
                return;
            }

            if (s.stateMachine == null) {
                return;
            }

            // The null check and the whole switch run under the service lock, so onDestroy cannot
            // clear sessionService partway through a case.
            synchronized (s.lock) {
                if (s.sessionService == null) {
                    // Service was unbound => nothing more to do
                    return;
                }
            switch (msg.what) {

                case MSG_DISCOVERY_TIMEOUT:
                    DebugLog.logDebug(TAG, "MSG_DISCOVERY_TIMEOUT");
					// endDiscovery must run before processEvent. It only reports NO_ORBIS or
					// ORBIS_FOUND while the state is still a discovery state, which the timeout
					// event may change.
					s.endDiscovery();
                    s.stateMachine.processEvent(ConnectionEvent.DISCOVERY_TIME_OUT, null);
                    break;
                case MSG_START_LOGIN:
                    DebugLog.logDebug(TAG, "MSG_START_LOGIN");
                    // Stops discovery and any wakeup sending, and clears the stored access token
                    // and user id before the two session queries. The first query carries the
                    // target under the key "ServerData".
                    s.endDiscovery();
                    if (s.wakeupTimer != null) {
                        s.wakeupTimer.stop();
                    }
                    CompanionSessionState.getInstance().setAccessToken("");
                    CompanionSessionState.getInstance().setUserId("");
                    Map<String, Object> map = new ConcurrentHashMap<>();
                    map.put("ServerData", s.stateMachine.getTargetServerData());
                    s.sessionService.queryStrings(1, map);
                    s.sessionService.queryStrings(3, null);
                    return;

                case MSG_LOGIN_TIMEOUT:
                    // Sends the same session query as DISCONNECT, then reports CONNECT_FAILED with
                    // a fixed LoginResult of 2050 and the current servers under "OrbisMap" before
                    // telling the machine.
                    s.sessionService.queryStrings(5,null);
                    s.endDiscovery();
                    Map<String, Object> resultMap =  new ConcurrentHashMap<String, Object>();
                    resultMap.put("LoginResult", 2050);
                    resultMap.put("OrbisMap", s.stateMachine.getServers());
                    s.notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECT_FAILED, resultMap);
                    s.stateMachine.processEvent(ConnectionEvent.LOGIN_TIMEOUT, null);
                    return;

                case MSG_POWEROFF_TIMEOUT:
                    // Follows the same path as a failed power-off reply in onEvent, but the
                    // PowerOffResult is a fixed 2050 instead of the console's value.
                    s.sessionService.queryStrings(18, null);
                    resultMap = new ConcurrentHashMap<String, Object>();
                    resultMap.put("PowerOffResult", 2050);
                    resultMap.put("TargetOrbis",
                            s.stateMachine.getTargetServerData());
                    s.notifyListenersWithEvent(StatusListener.ConnectionStatus.POWER_OFF_FAILED, resultMap);
                    s.stateMachine.processEvent(ConnectionEvent.POWER_OFF_FAILED, null);
                    return;

                case MSG_AUTO_CONNECT:
                    // Queued by onServerDiscovered during automatic discovery. It only reports
                    // AUTO_CONNECT with the target, and no state event is raised here.
                    DebugLog.logDebug(TAG, "MSG_AUTO_CONNECT");
                    s.notifyListenersWithEvent(StatusListener.ConnectionStatus.AUTO_CONNECT,
                            s.stateMachine.getTargetServerData());
                    return;

                case MSG_START_WAKEUP:
                    DebugLog.logDebug(TAG, "MSG_START_WAKEUP");
                    return;

                case MSG_WAKEUP_TIMEOUT:
                    DebugLog.logDebug(TAG, "MSG_WAKEUP_TIMEOUT");
                    // The message is also sent at once from onServerUpdated on a rejected wakeup.
                    // Removing copies still queued keeps the failure from being reported twice.
                    s.handler.removeMessages(MSG_WAKEUP_TIMEOUT);
                    // Stops discovery and the wakeup sender before reporting, so no more wakeup
                    // packets go out after the failure.
                    s.endDiscovery();
                    if (s.wakeupTimer != null) {
						s.wakeupTimer.stop();
                    }
                    resultMap =  new ConcurrentHashMap<String, Object>();
                    resultMap.put("LoginResult", 2050);
                    resultMap.put("OrbisMap", s.stateMachine.getServers());
                    s.notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECT_FAILED, resultMap);
                    s.stateMachine.processEvent(ConnectionEvent.WAKEUP_TIMEOUT, null);
                    return;

                case MSG_LOGOUT_TIMEOUT:
                    // A logout that gets no reply in time still ends as LOGOUT_FINISHED, only with
                    // a fixed LogoutResult of 2050 instead of the reply's value.
                    resultMap = new ConcurrentHashMap<String, Object>();
                    resultMap.put("LogoutResult", 2050);
                    resultMap.put("TargetOrbis", s.stateMachine.getTargetServerData());
                    s.notifyListenersWithEvent(StatusListener.ConnectionStatus.LOGOUT_FINISHED, resultMap);
                    s.stateMachine.processEvent(ConnectionEvent.LOGOUT_FINISHED, null);
                    return;

                case MSG_EXIST_CONFIRM_TIMEOUT:
                    // The unicast probe is ended first, then the machine is asked whether the
                    // target is among the servers found.
                    s.endDiscovery();

                    CompanionUtilServerData checkServer = s.stateMachine.findTargetServer();

                    if (null != checkServer) {
                        retryCount = 0;
                        s.stateMachine.processEvent(ConnectionEvent.EXIST_CONFIRM_TIMEOUT, checkServer);
                        // The result of processEvent is not passed to handleStateActions, so this
                        // branch does the work itself. Status 1 goes straight to login, and any
                        // other status starts a 180000 ms wakeup exactly as the WAKEUP case does.
                        if (checkServer.getStatus() == 1) {
                            sendMessage(obtainMessage(MSG_START_LOGIN));
                            sendMessageDelayed(obtainMessage(MSG_LOGIN_TIMEOUT), LOGIN_TIMEOUT);
                        } else {
                            sendMessageDelayed(obtainMessage(MSG_WAKEUP_TIMEOUT), 180*1000);
                            DebugLog.logInfo(TAG, "sendMessageDelayed(MSG_WAKEUP_TIMEOUT[" + 180*1000 +"])");
                            s.wakeupTimer = new WakeupSender(checkServer.getAddress(),
                                    ServerDiscoverer.discoveryPort, DeviceSettings.getInstance().getCredential());
                            s.wakeupTimer.start();
                            s.stateMachine.getServers().clear();
                            if (s.discovery.startDiscovery()) {
                                DebugLog.logInfo(TAG, "startDiscovery");
                                s.discovery.setState(1);
                            } else {
                                DebugLog.logWarning(TAG, "Can not find Broadcast, but continue startDiscovery");
                            }
                        }
                    } else {
                        // Worked example: the first 3000 ms timeout comes from handleStateActions,
                        // and each miss with retryCount below 5 re-arms it and probes again. The
                        // sixth miss in a row therefore fails, about 6 × 3000 = 18000 ms after the
                        // confirm started.
                        if (retryCount < 5) {
                            DebugLog.logErrorText(TAG, "TargetOrbis No Response");
                            retryCount++;
                            DebugLog.logDebug(TAG, "mConnectRetryCnt=" + retryCount);
                            sendMessageDelayed(obtainMessage(MSG_EXIST_CONFIRM_TIMEOUT),EXIST_CONFIRM_TIMEOUT);
                            s.discovery.startUnicastDiscovery(s.stateMachine.getTargetServerData().getAddress());
                        } else {
                            DebugLog.logErrorText(TAG, "TargetOrbis No Response Retry End");
                            retryCount = 0;
                            resultMap = new ConcurrentHashMap<String, Object>();
                            resultMap.put("LoginResult", 2050);
                            resultMap.put("OrbisMap", s.stateMachine.getServers());
                            s.notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECT_FAILED, resultMap);
                            // Passing null instead of a server tells the machine that the target
                            // was not found.
                            s.stateMachine.processEvent(ConnectionEvent.EXIST_CONFIRM_TIMEOUT, null);
                        }
                    }
                    return;
            }
        }
        }
    }

    /**
     * Removes every message code this service posts, so no timeout or deferred step runs after
     * unbind or destroy.
     */
    private void removeAllMessages() {
        handler.removeMessages(ServiceHandler.MSG_DISCOVERY_TIMEOUT);
        handler.removeMessages(ServiceHandler.MSG_START_LOGIN);
        handler.removeMessages(ServiceHandler.MSG_LOGIN_TIMEOUT);
        handler.removeMessages(ServiceHandler.MSG_POWEROFF_TIMEOUT);
        handler.removeMessages(ServiceHandler.MSG_AUTO_CONNECT);
        handler.removeMessages(ServiceHandler.MSG_START_WAKEUP);
        handler.removeMessages(ServiceHandler.MSG_WAKEUP_TIMEOUT);
        handler.removeMessages(ServiceHandler.MSG_LOGOUT_TIMEOUT);
        handler.removeMessages(ServiceHandler.MSG_EXIST_CONFIRM_TIMEOUT);
	}

    /**
     * Message Handler Class for this service.
     */
    private final ServiceHandler handler = new ServiceHandler(this);

    @Override
    public void onEvent(int event, Object obj) {
        DebugLog.logInfo(TAG, "[" + event + "]");

        switch (event) {

            case 5: // power-off result
                handler.removeMessages(ServiceHandler.MSG_POWEROFF_TIMEOUT);
                StandbyPacket resultData = (StandbyPacket) obj;
                // A standby value of 0 counts as success: the new state is acted on and the
                // session query 5 follows. Any other value is reported under "PowerOffResult" as a
                // POWER_OFF_FAILED.
                if (resultData.getStandbyValue() == 0) {
                    handleStateActions(stateMachine.processEvent(ConnectionEvent.POWER_OFF_SUCCESS, null));
                    sessionService.queryStrings(5, null);
                } else {
                    sessionService.queryStrings(18, null);
                    Map<String, Object> resultMap = new ConcurrentHashMap<String, Object>();
                    resultMap.put("PowerOffResult", resultData.getStandbyValue());
                    resultMap.put("TargetOrbis",
                            stateMachine.getTargetServerData());
                    notifyListenersWithEvent(StatusListener.ConnectionStatus.POWER_OFF_FAILED, resultMap);
                    stateMachine.processEvent(ConnectionEvent.POWER_OFF_FAILED, null);
                }
                return;

            case 12: // logout result
                handler.removeMessages(ServiceHandler.MSG_LOGOUT_TIMEOUT);
                // The reply's getId2 value is passed on unchanged as the LogoutResult.
                int result = ((IdRequest) obj).getId2();
                Map<String, Object> map = new ConcurrentHashMap<String, Object>();
                map.put("LogoutResult", result);
                map.put("TargetOrbis", stateMachine.getTargetServerData());
                notifyListenersWithEvent(StatusListener.ConnectionStatus.LOGOUT_FINISHED, map);
                stateMachine.processEvent(ConnectionEvent.LOGOUT_FINISHED, null);
                return;

            case 0: // login result
                // While PIN or passcode entry is showing, a login reply does not change state. It
                // only records analytics for results 23, 24 and 26 and updates the standby flag,
                // then returns before the login timeout is removed.
                if (ConnectionState.PIN_PASSCODE == stateMachine.getState()) {
                    ResultOptionMessage resultOptionData = (ResultOptionMessage) obj;
                    if (resultOptionData.getResult() == 23
                            || resultOptionData.getResult() == 24
                            || resultOptionData.getResult() == 26) {

                        int resultCode = R.string.msg_comp_error_wrong_number_entered;

                        // Result 26 uses the register-over message, while results 23 and 24 use
                        // the wrong-number message. For example, result 24 gives the wrong-number
                        // text followed by ":PASS".
                        if (resultOptionData.getResult() == 26) {
                            resultCode = R.string.msg_error_register_device_over;
                        }

                        String errorMessage = DeviceUtil2.errorCodeMessages.get(resultCode);
                        if (resultOptionData.getResult() == 24) {
                            errorMessage = errorMessage +":PASS";
                        } else if (resultOptionData.getResult() == 23) {
                            errorMessage = errorMessage + ":PIN";
                        }
                        Map<String, Object> extraValue = new HashMap<>();
                        extraValue.put("error.served", errorMessage);
                        Analytics.INSTANCE.trackEvent(Analytics.AnalyticsEvent.SS_ERROR, extraValue);
                    }
                    // An OptionFlagA of 0 marks the target as supporting standby, and any other
                    // value clears that support.
                    if (resultOptionData.getOptionFlagA() == 0) {
                        stateMachine.getTargetServerData().setSupportStandbyMode(true);
                    } else {
                        stateMachine.getTargetServerData().setSupportStandbyMode(false);
                    }
                    return;
                }

                handler.removeMessages(ServiceHandler.MSG_LOGIN_TIMEOUT);
                ResultOptionMessage resultOptionData = (ResultOptionMessage) obj;

                // CONNECTED is reported only when the machine actually reaches CONNECTED. The
                // standby flag is set either way.
                if (resultOptionData.getResult() == 0) {
                    ConnectionState cState = stateMachine.processEvent(ConnectionEvent.LOGIN_SUCCESS, null);
                    if (resultOptionData.getOptionFlagA() == 0) {
                        stateMachine.getTargetServerData().setSupportStandbyMode(true);
                    } else {
                        stateMachine.getTargetServerData().setSupportStandbyMode(false);
                    }
                    if (cState != ConnectionState.CONNECTED) {
                        return;
                    }
                    notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECTED, stateMachine.getTargetServerData());
                    return;
                } else if (resultOptionData.getResult() == 20) {
                    ConnectionState cState = stateMachine.processEvent(ConnectionEvent.PIN_IS_NEEDED, null);
                    if (ConnectionState.PIN_PASSCODE == cState) {
                        notifyListenersWithEvent(StatusListener.ConnectionStatus.DISPLAY_PIN, null);
                        return;
                    }
                } else if (resultOptionData.getResult() == 22) {
                    ConnectionState cState = stateMachine.processEvent(ConnectionEvent.PASSCODE_IS_NEEDED, null);
                    if (ConnectionState.PIN_PASSCODE == cState) {
                        notifyListenersWithEvent(StatusListener.ConnectionStatus.DISPLAY_PASSCODE, null);
                        return;
                    }
                } else {
                    // In manual mode the failure code is reported as CONNECT_FAILED and the new
                    // state is acted on. In auto-connect mode the code falls through, and
                    // listeners get the server list as ORBIS_FOUND instead.
                    Map<String, Object> dataMap = new ConcurrentHashMap<String, Object>();
                    int loginResult = resultOptionData.getResult();

                    ConnectionState cState = stateMachine.processEvent(ConnectionEvent.LOGIN_FAILED, null, loginResult);

                    if (!stateMachine.isAutoConnect()) {
                        dataMap.put("LoginResult", loginResult);
                        handleStateActions(cState);
                        notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECT_FAILED, dataMap);
                        return;
                    }
                }
                notifyListenersWithEvent(StatusListener.ConnectionStatus.ORBIS_FOUND, stateMachine.getServers());
                return;

            case 8: // network disconnected
                // Compares the state before and after the event. SOCKET_CLOSE goes out only for
                // CONNECTED or POWER_OFF turning into OFF while the app is in the foreground.
                // Analytics records a CONNECTED session that drops to HOLD or OFF. Staying in
                // LOGOUT finishes the logout with 2050.
                ConnectionState oldState = stateMachine.getState();
                ConnectionState newState = stateMachine.processEvent(ConnectionEvent.NETWORK_DISCONNECTED, null);

                if ((oldState == ConnectionState.CONNECTED || oldState == ConnectionState.POWER_OFF) && newState == ConnectionState.OFF) {
                    if(stateMachine.getVisibility() == ConnectionStateMachine.AppVisibility.FOREGROUND) {
                        notifyListenersWithEvent(StatusListener.ConnectionStatus.SOCKET_CLOSE, stateMachine.getTargetServerData());
                    }
                }
                if (oldState == ConnectionState.CONNECTED && (newState == ConnectionState.HOLD || newState == ConnectionState.OFF)) {
                    Map<String, Object> errorContext = new HashMap<>();
                    errorContext.put("error.served", DeviceUtil2.errorCodeMessages.get(R.string.msg_comp_error_disconnected));
                    Analytics.INSTANCE.trackEvent(Analytics.AnalyticsEvent.SS_ERROR, errorContext);
                }
                if (oldState == ConnectionState.LOGOUT && newState == ConnectionState.LOGOUT) {
                    handler.removeMessages(ServiceHandler.MSG_LOGOUT_TIMEOUT);
                    Map<String, Object> resultMap = new ConcurrentHashMap<String, Object>();
                    resultMap.put("LogoutResult", 2050);
                    resultMap.put("TargetOrbis", stateMachine.getTargetServerData());
                    notifyListenersWithEvent(StatusListener.ConnectionStatus.LOGOUT_FINISHED, resultMap);
                }
                return;
            case 20: // signed out because the account was updated
               // Passed on through queryInfo, so listeners receive SIGNOUT_FOR_ACCOUNT_UPDATED
               // with the event object.
               queryInfo(ControllerCommand.SIGNOUT_FOR_ACCOUNT_UPDATED, obj);

                return;
            default:
                return;
        }
    }

    @Override
    public void onServerDiscovered(CompanionUtilServerData server) {
        DebugLog.logDebug(TAG, server.toString());

        DebugLog.logInfo("Discovery(ADD)", server.getName());
        // The auto-connect check uses the state from before ADD_SERVER, but asks isAutoConnect
        // after it. A match stops discovery and its timeout, then queues MSG_AUTO_CONNECT.
        ConnectionState before = stateMachine.getState();
        ConnectionState after = stateMachine.processEvent(ConnectionEvent.ADD_SERVER, server);
        if (before == ConnectionState.DISCOVERY_AUTO && stateMachine.isAutoConnect()) {
            handler.removeMessages(ServiceHandler.MSG_DISCOVERY_TIMEOUT);

            if (null != discovery) {
                discovery.stopDiscovery();
            }
            DebugLog.logInfo(TAG, "removeMessages(MSG_DISCOVERY_TIMEOUT)");
            handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_AUTO_CONNECT));
        }

        // A WAKEUP that turns into LOGIN on this add starts login the same way onServerUpdated
        // does: the wakeup timeout is cancelled and a 60000 ms login timeout is armed.
        if (before == ConnectionState.WAKEUP && after == ConnectionState.LOGIN) {
            handler.removeMessages(ServiceHandler.MSG_WAKEUP_TIMEOUT);
            DebugLog.logInfo(TAG, "removeMessages(MSG_WAKEUP_TIMER)");

            handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_START_LOGIN));
            handler.sendMessageDelayed(handler.obtainMessage(ServiceHandler.MSG_LOGIN_TIMEOUT), ServiceHandler.LOGIN_TIMEOUT);
        }
    }


    @Override
    public ConnectionState getState() {
        // Returns OFF until onCreate has built the state machine.
        ConnectionState state = ConnectionState.OFF;
        if (stateMachine != null) {
            state = stateMachine.getState();
        }

        return state;
    }

    @Override
    public void addListener(final StatusListener listener) {
        DebugLog.logDebug(TAG, "called");
        synchronized (listeners) {
            listeners.add(listener);
            DebugLog.logInfo(TAG, "end [" + listeners.size() + "]");
        }
    }

    @Override
    public String[]  queryInfo(ControllerCommand command, Object options) {
        DebugLog.logInfo(TAG, "[" + command + "]");
        StringList resultList = new StringList();

        switch (command) {
            case DISCOVERY:
                handleStateActions(stateMachine.processEvent(ConnectionEvent.DISCOVERY, null));
                break;

            case CONNECT:
                // The options value must be the target identifier as a String. CONNECTING is
                // reported before the CONNECT event, so listeners see it even if the machine moves
                // to some other state.
                stateMachine.setTargetOrbis((String)options);
                notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECTING, stateMachine.getTargetServerData());
                handleStateActions(stateMachine.processEvent(ConnectionEvent.CONNECT, null));
                break;

            case STARTUP_CONNECT:
                handleStateActions(stateMachine.processEvent(ConnectionEvent.APP_START, null));
                break;

            case RESUME:
                handleStateActions(stateMachine.processEvent(ConnectionEvent.RESUME, null));
                break;

            case PAUSE:
                // Pausing only informs the machine and starts no side effect.
                stateMachine.processEvent(ConnectionEvent.PAUSE, null);
                break;

            case DISCONNECT:
                // Any result other than DISCOVERY_NORMAL is only logged. The session query and the
                // state actions still run, and DISCONNECT_AUTO does the same without the check.
                ConnectionState nextState = stateMachine.processEvent(ConnectionEvent.DISCONNECT, null);
                if (nextState != ConnectionState.DISCOVERY_NORMAL) {
                    DebugLog.logErrorText(TAG, "Can't Disconnect");
                }
                sessionService.queryStrings(5, null);
                handleStateActions(nextState);
                break;
            case DISCONNECT_AUTO:
                nextState = stateMachine.processEvent(ConnectionEvent.DISCONNECT, null);
                sessionService.queryStrings(5, null);
                handleStateActions(nextState);
                break;

            case LOGOUT:
                DebugLog.logInfo(TAG, "LOGOUT");
                // EXECUTING_LOGOUT is always reported. The logout request and its 10000 ms timeout
                // follow only if the machine entered LOGOUT, and the reply then arrives in
                // onEvent.
                nextState = stateMachine.processEvent(ConnectionEvent.LOGOUT, null);
                notifyListenersWithEvent(StatusListener.ConnectionStatus.EXECUTING_LOGOUT, stateMachine.getTargetServerData());
                if (nextState == ConnectionState.LOGOUT) {
                    handler.sendMessageDelayed(handler.obtainMessage(ServiceHandler.MSG_LOGOUT_TIMEOUT), ServiceHandler.LOGOUT_TIMEOUT);
                    sessionService.queryStrings(23, stateMachine.getTargetServerData());
                }
                break;

            case GET_ORBIS_INFO:
                // Re-reports the current status without calling handleStateActions, so it starts
                // no discovery or timeout.
                ConnectionState cState = stateMachine.processEvent(ConnectionEvent.GET_ORBIS_INFO, null);

                switch (cState) {
                    case DISCOVERY_AUTO:
                    case DISCOVERY_NORMAL:
                        notifyListenersWithEvent(StatusListener.ConnectionStatus.SEARCHING, null);
                        break;

                    case LOGIN:
                    case CONNECTED:
                    case WAKEUP:
                        // A target with an empty GUID is reported as NO_ORBIS, even in LOGIN,
                        // CONNECTED or WAKEUP.
                        if (stateMachine.getTargetServerData().getGuid().isEmpty()) {
                            notifyListenersWithEvent(StatusListener.ConnectionStatus.NO_ORBIS, null);
                        } else {
                            if (cState == ConnectionState.CONNECTED) {
                                notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECTED, stateMachine.getTargetServerData());
                            } else {
                                notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECTING, stateMachine.getTargetServerData());
                            }
                        }
                        break;

                    case IDLE:
                        if (stateMachine.getWifiState() == ConnectionStateMachine.WifiState.NO_WIFI) {
                            notifyListenersWithEvent(StatusListener.ConnectionStatus.NO_WIFI, null);
                        } else if (stateMachine.getServers().isEmpty()) {
                            notifyListenersWithEvent(StatusListener.ConnectionStatus.NO_ORBIS, null);
                        } else {
                            notifyListenersWithEvent(StatusListener.ConnectionStatus.ORBIS_FOUND, stateMachine.getServers());
                        }
                        break;

                    case POWER_OFF:
                            notifyListenersWithEvent(StatusListener.ConnectionStatus.EXECUTING_POWER_OFF, null);
                        break;
                    default:
                        // do nothing
                }
                break;

            case POWER_OFF:
                DebugLog.logInfo(TAG, "POWER_OFF");
                // Mirrors LOGOUT: a 10000 ms timeout and session query 17 are started only if the
                // machine entered POWER_OFF, and the reply arrives in onEvent.
                cState = stateMachine.processEvent(ConnectionEvent.POWER_OFF, null);
                notifyListenersWithEvent(StatusListener.ConnectionStatus.EXECUTING_POWER_OFF, stateMachine.getTargetServerData());
                if (cState == ConnectionState.POWER_OFF) {
                    handler.sendMessageDelayed(handler.obtainMessage(ServiceHandler.MSG_POWEROFF_TIMEOUT), ServiceHandler.POWEROFF_TIMEOUT);
                    sessionService.queryStrings(17, null);
                }
                break;

            case PIN_PASS_RESULT:
                // The map must hold Integer values under "ResultCode" and "ErrorDetail". A missing
                // key fails when it is unboxed. A ResultCode of -1 means success, and any other
                // code sends ErrorDetail on as the LoginResult.
                Map<String, Object> dataMap = (Map<String, Object>) options;
                int resultCode = (int) dataMap.get("ResultCode");
                int erroInt = (int) dataMap.get("ErrorDetail");
                if (resultCode == -1) {
                    stateMachine.processEvent(ConnectionEvent.LOGIN_SUCCESS, null);
                    notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECTED, stateMachine.getTargetServerData());
                } else {
                    stateMachine.processEvent(ConnectionEvent.LOGIN_FAILED, null, erroInt);
                    Map<String, Object> map = new ConcurrentHashMap<String, Object>();
                    map.put("LoginResult", erroInt);
                    map.put("OrbisMap", stateMachine.getServers());
                    notifyListenersWithEvent(StatusListener.ConnectionStatus.CONNECT_FAILED, map);
                }
                break;

            case SIGNOUT:
                notifyListenersWithSignout(StatusListener.SignoutReason.SIGNOUT, null);
                break;
            case SIGNOUT_FOR_ACCOUNT_UPDATED:
                notifyListenersWithSignout(StatusListener.SignoutReason.SIGNOUT_FOR_ACCOUNT_UPDATED,options);
                break;

        }
        return resultList.toArray();
    }

    @Override
    public void onServerRemoved(CompanionUtilServerData server) {
        DebugLog.logInfo("Discovery(DEL)", server.getName());
        stateMachine.processEvent(ConnectionEvent.DELETE_SERVER, server);
    }

    @Override
    public void removeListener(final StatusListener listener) {
        DebugLog.logDebug(TAG, "called");
        synchronized (listeners) {
            listeners.remove(listener);
            DebugLog.logInfo(TAG, "end [" + listeners.size() + "]");
        }
    }


    /**
     * Get Connecting host. (Android wifi connection only)
     * @return ip address list. The list separated by comma ",". Example: "192.168.1.1,192.168.1.255".
     */
    @Override
    public String getHost() {
        // Returns null without the Wi-Fi state permission or when there is no connection info. If
        // only the DHCP info is missing, it returns just the device address.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            DebugLog.logWarning(TAG, "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
            return null;
        }

        StringBuilder sb = new StringBuilder();
        WifiManager mMan = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null;

        WifiInfo connectionInfo = mMan.getConnectionInfo();
        if (connectionInfo == null) {
            return null;
        }
        sb.append(formatIpAddress(connectionInfo.getIpAddress()));

        dhcpInfo = mMan.getDhcpInfo();
        if (dhcpInfo == null) {
            return sb.toString();
        }

        sb.append(",").append(formatIpAddress(connectionInfo.getIpAddress() | ~dhcpInfo.netmask));

        return sb.toString();
    }

    @Override
    public void onServerUpdated(CompanionUtilServerData server) {
        DebugLog.logInfo("Discovery(CHG)", server.getName());
        // Only a change to the current target during wakeup matters here. Status 1 means the woken
        // console is ready, so login starts; any other status means the wakeup was rejected, and
        // the wakeup timeout is fired at once.
        if (stateMachine.getState() == ConnectionState.WAKEUP
                && server.getGuid().equals(stateMachine.getTargetServerData().getGuid())) {
            if (server.getStatus() == 1) {
                if (wakeupTimer != null) {
                    wakeupTimer.stop();
                }
                handler.removeMessages(ServiceHandler.MSG_WAKEUP_TIMEOUT);
                DebugLog.logInfo(TAG, "removeMessages(MSG_WAKEUP_TIMER)");

                handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_START_LOGIN));
                handler.sendMessageDelayed(handler.obtainMessage(ServiceHandler.MSG_LOGIN_TIMEOUT), ServiceHandler.LOGIN_TIMEOUT);
            } else {
                DebugLog.logInfo("Discovery(CHG)", "Wakeup Reject");
                handler.removeMessages(ServiceHandler.MSG_WAKEUP_TIMEOUT);
                handler.sendMessage(handler.obtainMessage(ServiceHandler.MSG_WAKEUP_TIMEOUT));
            }
        }
        // The state machine sees the change after the target handling above.
        stateMachine.processEvent(ConnectionEvent.CHANGE_SERVER, server);
    }

    /**
     * Returns whether the device currently has a Wi-Fi connection.
     */
    private boolean isWifiConnected() {
        return ConnectionChecker.isWifiOrEmulator(getApplicationContext());
    }

    /**
     * An internal listener class for detecting WiFi connection status.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast re-checks Wi-Fi and raises WIFI_ON or WIFI_OFF, even
            // when the result is the same as before.
            final boolean isEnabled = isWifiConnected();
            onWifiStateChanged(isEnabled);
        }
    };

    public class SystemCompanionServiceBinder extends Binder {
        /**
         * Gives bound clients in this package the service as a ConnectionController.
         */
        ConnectionController getService2() {
            return ConnectService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        DebugLog.logDebug(TAG, "called");

        discovery = new ServerDiscoverer(ConnectionChecker.isEmulator(), ConnectionChecker.label);
        discovery.setListener(ConnectService.this);
        discovery.setHostNameFilter(ConnectManager.companionTag);

        final SystemCompanionServiceBinder serviceBinder = new SystemCompanionServiceBinder();

        return serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug(TAG, "called");


        // The receiver is registered before the state machine exists at the end of this method.
        // The session binding completes asynchronously, so sessionService stays null until
        // onServiceConnected.
        registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, null);

        userManager = TokenStore.getInstance();
        systemManager = CompanionSessionState.getInstance();
        sessionSettings = AuthConfigManager.getInstance();

        //Bind to CompanionUtilSessionService
        Intent sessionServiceIntent = new Intent(this, CompanionUtilSessionService.class);
        // Marks the bind as coming from the system companion.
        sessionServiceIntent.putExtra("KEY_IS_SYSTEM_COMPANION", true);
        if (!this.bindService(sessionServiceIntent, sessionConnection, Context.BIND_AUTO_CREATE)) {
            DebugLog.logErrorText(TAG, "bind SessionService failed");
        }

        // The state machine starts in WIFI or NO_WIFI according to the check made at creation.
        wifiEnabled = isWifiConnected();
        if (wifiEnabled) {
            DebugLog.logInfo(TAG, "WifiState.WIFI");
            stateMachine = new ConnectionStateMachine(this, ConnectionStateMachine.WifiState.WIFI);
        } else {
            DebugLog.logInfo(TAG, "WifiState.NO_WIFI");
            stateMachine = new ConnectionStateMachine(this, ConnectionStateMachine.WifiState.NO_WIFI);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        DebugLog.logDebug(TAG, "called");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Teardown runs under the lock, so a handler message is never halfway through. A null
        // sessionService then makes any later message return early, and removeAllMessages drops
        // the queued ones.
        super.onDestroy();
        DebugLog.logDebug(TAG, "called");

        synchronized (lock) {
            unregisterReceiver(wifiReceiver);
            if(sessionService != null) {
                unbindService(sessionConnection);
                sessionService.removeListener(this);
                sessionService = null;
            }
            removeAllMessages();
        }
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        super.onUnbind(intent);
        DebugLog.logDebug(TAG, "called");

        // Discovery is stopped and pending timeouts are dropped only if a discoverer exists. That
        // covers the case of onUnbind with no preceding onBind.
        if (discovery != null) {
            discovery.stopDiscovery();
            discovery = null;
            removeAllMessages();
        }

        // Returning false makes a later bind call onBind again, which builds a new discoverer.
        return false;
    }

    /**
     * Stops the discoverer and its timeout, then reports NO_ORBIS with a null payload or
     * ORBIS_FOUND with the server list, but only while still in a discovery state. In any other
     * state it just stops.
     */
    private void endDiscovery() {
        if (null != discovery) {
            discovery.stopDiscovery();
            DebugLog.logInfo(TAG, "stopDiscovery(discoveryEndProc)");
            handler.removeMessages(ServiceHandler.MSG_DISCOVERY_TIMEOUT);
            DebugLog.logInfo(TAG, "removeMessages(MSG_DISCOVERY_TIMEOUT)");
        }

        if (stateMachine.getState() == ConnectionState.DISCOVERY_NORMAL || stateMachine.getState() == ConnectionState.DISCOVERY_AUTO) {
            notifyListenersWithEvent(
                    (stateMachine.getServers().isEmpty()) ? StatusListener.ConnectionStatus.NO_ORBIS : StatusListener.ConnectionStatus.ORBIS_FOUND,

                    (stateMachine.getServers().isEmpty()) ? null : stateMachine.getServers());
        }
    }

}
