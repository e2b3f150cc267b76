/*
 * Tracks the connection to one target server as a state machine. Callers feed events into
 * processEvent. It first updates Wi-Fi, visibility, the server map and the saved previous target
 * for every state. It then switches on the current state to choose the next one. Last, it
 * recomputes the auto-connect flag from whether the state changed. The last successfully connected
 * GUID is kept in SharedPreferences so that app start, Wi-Fi on, or a resume after a background
 * network change can look for that one server (DISCOVERY_AUTO) instead of doing a plain scan. Both
 * processEvent overloads are synchronized, but getState and getServers read shared fields without
 * the lock.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralverio.mobile2ndscreen.ApplicationGlobal;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.support.AppState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionStateMachine {
    private static final String TAG = "cg";
    /**
     * GUID of the server being sought or logged into, set by setTargetOrbis or from the saved
     * previous target; it is null until one of those runs, and scanned GUIDs are trimmed before
     * being compared with it.
     */
    private String mTargetOrbis;
    /**
     * Written only by updateAutoConnect, so it changes only when processEvent moves to a different
     * state.
     */
    private boolean mAutoConnect;
    private ConnectionState mState = ConnectionState.OFF;
    private WifiState mWifistate;
    /**
     * Fallback returned by getTargetServerData when the target is not in the map; setTargetOrbis
     * overwrites it with whatever that lookup returns, so it can hold a real server captured at
     * that moment.
     */
    private CompanionUtilServerData
            mDefaultServerData = new CompanionUtilServerData("","","",0, 1);
    /**
     * Keyed by GUID and filled by ADD_SERVER and CHANGE_SERVER in every state; it is cleared
     * whenever a discovery or a connect starts, so lookups only see servers reported since then.
     */
    private Map<String, CompanionUtilServerData> mServers =
            new ConcurrentHashMap<String, CompanionUtilServerData>();
    private SharedPreferences mPreferences;
    /**
     * Set when Wi-Fi comes on, or the network drops, while the app is in the background; a later
     * RESUME in OFF, HOLD or IDLE consumes it, and in HOLD or IDLE it triggers one discovery
     * check.
     */
    private boolean mBackgroundNetworkChange;
    /**
     * While true, loadPreviousOrbis returns an empty string; saving any non-empty target sets it
     * back to false.
     */
    private boolean mIgnorePreviousOrbis;
    private AppVisibility mAppVisibility;

    enum ConnectionEvent {
        WIFI_ON,
        WIFI_OFF,
        PAUSE,
        RESUME,
        APP_START,
        DISCOVERY,
        ADD_SERVER,
        DELETE_SERVER,
        CHANGE_SERVER,
        DISCOVERY_TIME_OUT,
        CONNECT,
        LOGIN_SUCCESS,
        LOGIN_FAILED,
        PIN_IS_NEEDED,
        PASSCODE_IS_NEEDED,
        LOGIN_TIMEOUT,
        WAKEUP_TIMEOUT,
        DISCONNECT,
        POWER_OFF,
        POWER_OFF_SUCCESS,
        POWER_OFF_FAILED,
        POWER_OFF_TIME_OUT,
        NETWORK_DISCONNECTED,
        GET_ORBIS_INFO,
        LOGOUT,
        LOGOUT_FINISHED,
        EXIST_CONFIRM_TIMEOUT
    }

    public enum ConnectionState {
        OFF,
        HOLD,
        IDLE,
        DISCOVERY_AUTO,
        DISCOVERY_NORMAL,
        LOGIN,
        PIN_PASSCODE,
        WAKEUP,
        CONNECTED,
        POWER_OFF,
        LOGOUT,
        EXIST_CONFIRM
    }

    enum WifiState {
        WIFI,
        NO_WIFI
    }

    enum AppVisibility {
        FOREGROUND,
        BACKGROUND
    }

    /**
     * Starts in OFF and FOREGROUND with no pending background change; context must be non-null to
     * open the preferences.
     */
    ConnectionStateMachine(Context context, WifiState wifiState) {
        mWifistate = wifiState;
        mIgnorePreviousOrbis = false;
        mAppVisibility = AppVisibility.FOREGROUND;
        mPreferences = context.getSharedPreferences("prefer_ps4_connect_state", Context.MODE_PRIVATE);
        mBackgroundNetworkChange = false;
    }

    ConnectionState getState() {
        return mState;
    }

    /**
     * Passes error -1, which matches none of the LOGIN_FAILED codes that clear the saved target.
     */
    synchronized ConnectionState processEvent(ConnectionEvent event,
                                              CompanionUtilServerData scannedServerData) {
        return processEvent(event, scannedServerData, -1);
    }

    /**
     * scannedServerData must be non-null for ADD_SERVER, DELETE_SERVER and CHANGE_SERVER, because
     * getGuid is called on it before the state switch. Each call returns the state it leaves
     * behind.
     */
    synchronized ConnectionState processEvent(ConnectionEvent event,
                                              CompanionUtilServerData scannedServerData,
                                              int error) {
        DebugLog.logInfo(TAG, "State[" + mState+ "," + mWifistate + "," + mAppVisibility + "],Event["+ event + "," + error + "]");

        // Captured before the Wi-Fi update, so a WIFI_ON that arrives while Wi-Fi is already on
        // can be told apart from a real change.
        WifiState previousWifi = mWifistate;
        // IDLEに変わった場合のみ、mAutoConnectに反映される
        boolean autoConnect = false;

        if(event == ConnectionEvent.WIFI_OFF) {
            mWifistate = WifiState.NO_WIFI;
            mBackgroundNetworkChange = false;
        } else if (event == ConnectionEvent.WIFI_ON){
            mWifistate = WifiState.WIFI;

            if(mAppVisibility == AppVisibility.BACKGROUND) {
                mBackgroundNetworkChange = true;
            }
        }

        // Abnormal disconnect
        if (event == ConnectionEvent.NETWORK_DISCONNECTED) {
            // A drop that happens when ApplicationGlobal.isInitialized() and
            // AppState.isAnyActive() are both false, outside normal discovery, is recorded as a
            // background change.
            if (!ApplicationGlobal.isInitialized() && !AppState.isAnyActive() &&
                    mState != ConnectionState.DISCOVERY_NORMAL) {
                mBackgroundNetworkChange = true;
            }


            if(!mBackgroundNetworkChange) {
                // 次回のloadPreviousOrbisで前回接続していたOrbisを使わない
                mIgnorePreviousOrbis = true;
            }
        }

        if(event == ConnectionEvent.PAUSE) {
            mAppVisibility = AppVisibility.BACKGROUND;
        } else if(event == ConnectionEvent.RESUME) {
            mAppVisibility = AppVisibility.FOREGROUND;
        }

        // The map is updated before the switch, so DISCOVERY_AUTO, WAKEUP and EXIST_CONFIRM
        // already see the reported server when they look it up. Deleting an unknown GUID does
        // nothing.
        if(event == ConnectionEvent.ADD_SERVER) {
            mServers.put(scannedServerData.getGuid(), scannedServerData);
        } else if(event == ConnectionEvent.DELETE_SERVER) {
            if(mServers.containsKey(scannedServerData.getGuid())) {
                mServers.remove(scannedServerData.getGuid());
            }
        } else if(event == ConnectionEvent.CHANGE_SERVER) {
            mServers.put(scannedServerData.getGuid(), scannedServerData);
        }

        // DISCONNECT forgets the saved target in every state. LOGIN_FAILED forgets it only for
        // error codes 2, 3, 14 and 21, and keeps it for any other code.
        if(event == ConnectionEvent.DISCONNECT) {
            savePreviousOrbis("");
            DebugLog.logInfo(TAG, "previousOrbis clear !!!");
        } else if (event == ConnectionEvent.LOGIN_FAILED) {
            if(error == 2 || error == 3 || error == 14 || error == 21) {
                savePreviousOrbis("");
                DebugLog.logInfo(TAG, "previousOrbis clear !!!");
            }
        }

        // Snapshot used to tell OFF and HOLD origins apart in the shared IDLE branch, and to
        // detect a state change in updateAutoConnect.
        ConnectionState currentState = mState;

        switch (mState) {
            case OFF:
                // Only APP_START and DISCOVERY leave OFF. For example, DISCOVERY with Wi-Fi goes
                // OFF to IDLE to DISCOVERY_NORMAL, and the saved target is kept because
                // currentState is OFF.
                if(event == ConnectionEvent.APP_START || event ==  ConnectionEvent.DISCOVERY) {
                    // IDLEに変えて、同じイベントをIDLEとして処理する
                    mState = ConnectionState.IDLE;
                } else {
                    // A resume in OFF discards any pending background change, so it cannot trigger
                    // discovery later.
                    if (event == ConnectionEvent.RESUME) {
                        mBackgroundNetworkChange = false;
                    }
                    break;
                }
                // fall through
            case HOLD:
            case IDLE: {
                boolean checkDiscovery = false;
                // RESUME always lands in IDLE first. A pending background change leads to the
                // discovery check. With nothing pending, a resume from HOLD with Wi-Fi starts
                // normal discovery, and from IDLE it stays IDLE.
                if (event == ConnectionEvent.RESUME) {
                    mState = ConnectionState.IDLE;
                    if (mBackgroundNetworkChange) {
                        DebugLog.logInfo(TAG, "mBackgroundNetworkChange Discovery Once!");
                        mBackgroundNetworkChange = false;
                        checkDiscovery = true;
                    } else if (currentState == ConnectionState.HOLD &&
                            mWifistate == WifiState.WIFI) {
                        mState = ConnectionState.DISCOVERY_NORMAL;
                        mServers.clear();
                    }
                } else if (event == ConnectionEvent.APP_START ||
                        event == ConnectionEvent.WIFI_ON) {
                    checkDiscovery = true;
                } else if (event == ConnectionEvent.DISCOVERY) {
                    // Without Wi-Fi the state stays as it was, but the map is still cleared.
                    if (mWifistate == WifiState.WIFI) {
                        mState = ConnectionState.DISCOVERY_NORMAL;
                    }
                    mServers.clear();
                    if (currentState != ConnectionState.OFF) {
                        savePreviousOrbis("");
                        DebugLog.logInfo(TAG, "previousOrbis clear !!!");
                    }
                } else if (event == ConnectionEvent.CONNECT) {
                    // The map is cleared here so that the EXIST_CONFIRM_TIMEOUT lookup only finds
                    // the target if it is reported again after CONNECT.
                    mState = ConnectionState.EXIST_CONFIRM;
                    mServers.clear();
                }

                if (!checkDiscovery) {
                    break;
                }

                // DISCOVERY Check
                if (previousWifi == mWifistate &&
                        event == ConnectionEvent.WIFI_ON &&
                        isAutoConnect()) {
                    DebugLog.logWarning(TAG, "multi wifi on event. ignore!!");
                    autoConnect = true;
                    break;
                }

                // Discovery needs Wi-Fi and the foreground. An APP_START in the background parks
                // in HOLD, so the next RESUME starts discovery from there.
                if (mWifistate != WifiState.WIFI ||
                        mAppVisibility != AppVisibility.FOREGROUND) {
                    if (event == ConnectionEvent.APP_START &&
                            mAppVisibility != AppVisibility.FOREGROUND) {
                        mState = ConnectionState.HOLD;
                    }
                    break;
                }

                // An empty result, whether from an unset preference or from mIgnorePreviousOrbis,
                // means a plain scan.
                String previousOrbis = loadPreviousOrbis();
                if (previousOrbis.equals("")) {
                    // 前回接続していたOrbis無しの場合：通常通りディスカバリー
                    mState = ConnectionState.DISCOVERY_NORMAL;
                } else {
                    // 前回接続していたOrbisがある場合：前回接続していたOrbisを探す
                    mState = ConnectionState.DISCOVERY_AUTO;
                    mTargetOrbis = previousOrbis;
                    DebugLog.logInfo(TAG, "mTargetOrbis = previousOrbis[" + mTargetOrbis + "]");
                }
                mServers.clear();
                break;
            }
            case DISCOVERY_AUTO:
                // Only the saved target matters here. A report with status 1 returns to IDLE with
                // autoConnect true, so mAutoConnect becomes true. Any other status keeps waiting
                // until DISCOVERY_TIME_OUT returns to IDLE with the flag false.
                if(event == ConnectionEvent.ADD_SERVER) {
                    if (! scannedServerData.getGuid().trim().equals(mTargetOrbis)) {
                        break;
                    }
                    DebugLog.logDebug(TAG, "status = " + scannedServerData.getStatus());
                    if (scannedServerData.getStatus() == 1) {
                        mState = ConnectionState.IDLE;
                        autoConnect = true;
                    }
                } else if(event == ConnectionEvent.DELETE_SERVER) {
                    // 何もしない
                } else if (event == ConnectionEvent.DISCOVERY_TIME_OUT) {
                    mState = ConnectionState.IDLE;
                }
                break;
            case DISCOVERY_NORMAL:
                // Found servers collect in the map through the earlier step; only the timeout
                // leaves this state.
                if(event == ConnectionEvent.DISCOVERY_TIME_OUT) {
                    mState = ConnectionState.IDLE;
                }
                break;
            case LOGIN:
                // Saving the target makes the next app start or Wi-Fi on try DISCOVERY_AUTO for
                // it. mTargetOrbis must be non-null here, because savePreviousOrbis calls isEmpty
                // on it.
                if(event == ConnectionEvent.LOGIN_SUCCESS) {
                    mState = ConnectionState.CONNECTED;
                    savePreviousOrbis(mTargetOrbis);
                    DebugLog.logInfo(TAG, "LOGIN_SUCCESS " + mTargetOrbis);
                } else if(event == ConnectionEvent.PIN_IS_NEEDED ||
                        event == ConnectionEvent.PASSCODE_IS_NEEDED) {
                    // During an auto-connect, a PIN or passcode request is not shown to the user.
                    // Instead it drops to IDLE and forgets the saved target, so the next discovery
                    // is a plain scan.
                    if(isAutoConnect()) {
                        mState = ConnectionState.IDLE;
                        savePreviousOrbis("");
                        DebugLog.logInfo(TAG, "previousOrbis clear !!!");
                    } else {
                        mState = ConnectionState.PIN_PASSCODE;
                    }
                } else if(event == ConnectionEvent.LOGIN_FAILED) {
                    mState = ConnectionState.IDLE;
                } else if(event == ConnectionEvent.WAKEUP_TIMEOUT) {
                    mState = ConnectionState.IDLE;
                } else if(event == ConnectionEvent.LOGIN_TIMEOUT) {
                    mState = ConnectionState.IDLE;
                } else  {
                    DebugLog.logDebug(TAG, "State[" + mState+ "],Event["+ event + "]");
                    break;
                }
                break;
            case PIN_PASSCODE:
                if(event == ConnectionEvent.LOGIN_SUCCESS) {
                    // 暗証番号は成功した
                    mState = ConnectionState.CONNECTED;
                    savePreviousOrbis(mTargetOrbis);
                    DebugLog.logInfo(TAG, "LOGIN_SUCCESS WITH PIN_PASS " + mTargetOrbis);
                } else if(event == ConnectionEvent.LOGIN_FAILED) {
                    mState = ConnectionState.DISCOVERY_NORMAL;
                    savePreviousOrbis("");
                    mServers.clear();
                    mBackgroundNetworkChange = false;
                } else  {
                    DebugLog.logDebug(TAG, "State[" + mState + "],Event[" + event + "]");
                    break;
                }
                break;
            case WAKEUP:
                switch (event) {
                    case ADD_SERVER:
                    case CHANGE_SERVER:
                        // The map entry was already updated before the switch. Login starts once
                        // the target reports status 1; other servers and other statuses are
                        // ignored.
                        if(scannedServerData.getGuid().trim().equals(mTargetOrbis) &&
                                scannedServerData.getStatus() == 1) {
                            mState = ConnectionState.LOGIN;
                            DebugLog.logInfo(TAG, "Boot Complete");
                        }
                        break;
                    case WAKEUP_TIMEOUT:
                        mState = ConnectionState.IDLE;
                        break;
                    default:
                        break;

                }

                break;
            case CONNECTED:
                // A network drop goes to OFF in the foreground and to HOLD in the background, so
                // the next RESUME from HOLD rediscovers. The earlier step may also have set
                // mIgnorePreviousOrbis.
                if (event == ConnectionEvent.NETWORK_DISCONNECTED) {
                    if (mAppVisibility == AppVisibility.FOREGROUND) {
                        mState = ConnectionState.OFF;
                    } else {
                        mState = ConnectionState.HOLD;
                    }

                } else if (event == ConnectionEvent.POWER_OFF) {
                    mState = ConnectionState.POWER_OFF;
                } else if (event == ConnectionEvent.DISCONNECT) {
                    mState = ConnectionState.DISCOVERY_NORMAL;
                    mServers.clear();
                } else if (event == ConnectionEvent.LOGOUT) {
                    mState = ConnectionState.LOGOUT;
                } else  if (event == ConnectionEvent.PAUSE
                        || event == ConnectionEvent.RESUME){
                    DebugLog.logDebug(TAG, "State[" + mState + "],Event[" + event + "]");
                } else  {
                    DebugLog.logErrorText(TAG, "State[" + mState + "],Event[" + event + "]");
                }
                break;
            case EXIST_CONFIRM:
                // The target must be set through setTargetOrbis before CONNECT, or the lookup
                // returns null. Status 1 goes to LOGIN, any other status of a found server goes to
                // WAKEUP, and an absent server goes to IDLE.
                if(event == ConnectionEvent.EXIST_CONFIRM_TIMEOUT) {
                    CompanionUtilServerData serverData = findTargetServer();
                    if(serverData != null ) {
                        if(serverData.getStatus() == 1) {
                            mState = ConnectionState.LOGIN;
                            DebugLog.logInfo(TAG, "Orbis Running -> Login");
                        } else {
                            mState = ConnectionState.WAKEUP;
                            DebugLog.logInfo(TAG, "Orbis StandBy -> Wakeup");
                        }
                    } else {
                        DebugLog.logInfo(TAG, "Orbis Disabled -> Idle");
                        mState = ConnectionState.IDLE;
                    }
                    DebugLog.logDebug(TAG, "State[" + mState+ "],Event["+ event + "]");
                } else {
                    DebugLog.logDebug(TAG, "State[" + mState+ "],Event["+ event + "]");
                }
                break;
            case POWER_OFF:
                // POWER_OFF_SUCCESS and DISCONNECT restart normal discovery, POWER_OFF_FAILED
                // returns to CONNECTED and a timeout gives up to IDLE.
                if (event == ConnectionEvent.NETWORK_DISCONNECTED) {
                    if (mAppVisibility == AppVisibility.FOREGROUND) {
                        mState = ConnectionState.OFF;
                    } else {
                        mState = ConnectionState.HOLD;
                    }
                } else if (event == ConnectionEvent.DISCONNECT) {
                    mState = ConnectionState.DISCOVERY_NORMAL;
                    mServers.clear();
                } else if (event == ConnectionEvent.POWER_OFF_SUCCESS) {
                    mState = ConnectionState.DISCOVERY_NORMAL;
                    mServers.clear();
                } else if (event == ConnectionEvent.POWER_OFF_FAILED) {
                    mState = ConnectionState.CONNECTED;
                } else if (event == ConnectionEvent.POWER_OFF_TIME_OUT) {
                    mState = ConnectionState.IDLE;
                } else  if (event == ConnectionEvent.PAUSE
                        || event == ConnectionEvent.RESUME){
                    DebugLog.logDebug(TAG, "State[" + mState + "],Event[" + event + "]");

                } else {
                    DebugLog.logErrorText(TAG, "State[" + mState + "],Event[" + event + "]");
                }
                break;
            case LOGOUT:
                // A finished logout returns to CONNECTED. A network drop here is only logged, so
                // the state stays LOGOUT.
                if (event == ConnectionEvent.LOGOUT_FINISHED) {
                    mState = ConnectionState.CONNECTED;
                } else if (event == ConnectionEvent.DISCONNECT) {
                    mState = ConnectionState.DISCOVERY_NORMAL;
                    mServers.clear();
                } else if (event == ConnectionEvent.NETWORK_DISCONNECTED) {
                    DebugLog.logDebug(TAG, "State[" + mState + "],Event[" + event + "]");
                } else if (event == ConnectionEvent.PAUSE
                        || event == ConnectionEvent.RESUME){
                    DebugLog.logDebug(TAG, "State[" + mState + "],Event[" + event + "]");
                } else {
                    DebugLog.logErrorText(TAG, "State[" + mState + "],Event[" + event + "]");
                }
                break;
            default:
                DebugLog.logErrorText(TAG, "Abnormal State[" + mState + "],Event[" + event + "]");
                break;

        }

        // Runs after the switch so that it compares the state before and after this event.
        updateAutoConnect(currentState, mState, autoConnect);

        DebugLog.logInfo(TAG, "return State[" + mState + "]," + mWifistate + "," + mAppVisibility);

        return mState;
    }

    /**
     * Besides setting the target, this snapshots its current map entry into mDefaultServerData. If
     * the GUID is not in the map yet, mDefaultServerData keeps its earlier value.
     */
    void setTargetOrbis(String GUID) {
        DebugLog.logInfo(TAG,"["+GUID+"]");
        this.mTargetOrbis = GUID;
        mDefaultServerData = getTargetServerData();
    }

    WifiState getWifiState() {
        return mWifistate;
    }

    AppVisibility getVisibility() {
        return mAppVisibility;
    }

    boolean isAutoConnect() {
        return mAutoConnect;
    }

    /**
     * Returns the live map, so callers see later additions and clearing, and any changes they make
     * affect the state machine.
     */
    Map<String, CompanionUtilServerData> getServers() {
        return mServers;
    }

    /**
     * Never returns null: mDefaultServerData starts non-null and setTargetOrbis only assigns this
     * method's own result to it.
     */
    CompanionUtilServerData getTargetServerData() {
        if(mTargetOrbis != null) {
            CompanionUtilServerData serverData =
                    mServers.get(mTargetOrbis);
            if (serverData != null) {
                return serverData;
            }
        }
        return mDefaultServerData;
    }

    /**
     * Unlike getTargetServerData, this returns null when no target is set or the target is not in
     * the map. EXIST_CONFIRM relies on that null to fall back to IDLE.
     */
    CompanionUtilServerData findTargetServer() {
        if(mTargetOrbis != null) {
            CompanionUtilServerData serverData =
                    mServers.get(mTargetOrbis);
            if (serverData != null) {
                return serverData;
            }
        }
        return null;
    }

    /**
     * An empty string clears the saved target. The write uses apply, so it is queued rather than
     * finished when this returns.
     */
    private void savePreviousOrbis(String orbis) {

        if (!orbis.isEmpty()) {
            mIgnorePreviousOrbis = false;
        }

        mPreferences.edit().putString("PREVIOUS_ORBIS", orbis).apply();
    }

    private String loadPreviousOrbis() {
        if(mIgnorePreviousOrbis) {
            return "";
        }
        return mPreferences.getString("PREVIOUS_ORBIS", "");
    }

    /**
     * Acts only on a real state change. OFF, HOLD, CONNECTED and DISCOVERY_NORMAL clear the flag,
     * and IDLE takes newValue. Every other state keeps it, so a true set on DISCOVERY_AUTO to IDLE
     * survives IDLE, EXIST_CONFIRM and LOGIN until LOGIN sees PIN_IS_NEEDED.
     */
    private void updateAutoConnect(ConnectionState previousState,
                                   ConnectionState currentState,
                                   boolean newValue) {
        boolean stateChanged = previousState != currentState;
        if (stateChanged) {
            switch (currentState) {
                case OFF:
                case HOLD:
                case CONNECTED:
                case DISCOVERY_NORMAL:
                    mAutoConnect = false;
                    break;
                case IDLE:
                    mAutoConnect = newValue;
                    break;
            }

            DebugLog.logInfo(TAG, "autoConnect[" + mAutoConnect + "]");
        }
    }
}
