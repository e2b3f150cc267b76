/*
 * Runs a bound Android service that owns at most one session to a selected server, the discovery
 * and wakeup tasks that find and wake servers, and the fan-out of events to registered listeners.
 * Clients bind, receive a SessionServiceBinder, then drive everything through queryStrings with a
 * numeric command id and a command-specific argument object. Discovery callbacks and the handle
 * overloads from the session come back into this class, update shared singleton stores, and reach
 * every listener through notifyCallbacks under an integer key. While a session runs, a 30-second
 * repeating alarm, a 10-minute disconnect alarm and a 10-second foreground check cooperate so that
 * the session is force-closed once the app stops being in the foreground. initialize (on bind and
 * rebind) and releaseResources (on unbind) bracket all of this state and must stay paired.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.ralverio.companionutil.api.SsoAccountManager;
import com.ralverio.companionutil.api.SsoEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Discovery callbacks from the main discovery task, the handle overloads and reset from the
 * session, and the command and listener calls from bound clients all arrive here as overrides of
 * these three interfaces.
 */
public class CompanionUtilSessionService extends Service implements ServerListener, PacketHandler, ServerRegistry {
    private static final String TAG = CompanionUtilSessionService.class.getSimpleName();

    /**
     * At most one foreground-check task runs: startActiveCheck stops the previous one before
     * creating a new one, and stopActiveCheck nulls the field.
     */
    private ActiveCheckTask activeCheckTask;
    /**
     * Handles both alarm actions registered in initialize. The repeat alarm re-arms the disconnect
     * alarm while the app is in the foreground; the disconnect alarm either re-arms itself or,
     * when the app is no longer active, force-closes the session with command 5.
     */
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context poContext, Intent poIntent) {

            // With no live session there is nothing to supervise, so all alarms and the check task
            // are cancelled; otherwise the 30-second repeat alarm would keep firing forever.
            if (session == null || !session.isSessionActive()) {
                cancelAlarms();
                return;
            }

            // Value last written by ActiveCheckTask, so it can be up to about 10 seconds old.
            boolean loActive = isActive();
            CompanionLog.debug(TAG, "onReceive : " + loActive);

            // Example: app in the foreground, repeat alarm fires every 30000 ms, and each tick
            // schedules a fresh disconnect alarm 600000 ms from that moment.
            if (poIntent.getAction().equals("com.ralverio.companionutil.ACTION_REPEAT_ALARM")) {
                CompanionLog.warning(TAG, "ACTION_REPEAT_ALARM time up");
                if (loActive) {
                    startDisconnectAlarm();
                }
                return;
            }

            // Any other action is ignored.
            if (!poIntent.getAction().equals("com.ralverio.companionutil.ACTION_DISCONNECT_ALARM")) {
                return;
            }

            CompanionLog.warning(TAG, "ACTION_DISCONNECT_ALARM time up");

            // The disconnect alarm is one-shot, so it has to be re-armed to keep the check alive;
            // when the app is no longer in the foreground the session is dropped instead.
            if (loActive) {
                startDisconnectAlarm();
            } else {
                queryStrings(5, (Object)null);
            }
        }
    };


    /**
     * Listeners registered through addListener; duplicates are kept, and the size is used by
     * command 4 to decide whether the session may be closed.
     */
    private final ArrayList<EventListener> callbacks = new ArrayList<EventListener>();
    /**
     * Current session, or null when none was requested. Replaced by command 3 and by a successful
     * wakeup in onServerUpdated; nulled by commands 5 and 4 and by releaseResources.
     */
    private SessionManager session = null;
    /**
     * Created lazily by command 21 with this service as its listener, and discarded only when
     * startDiscovery fails. Its state is set to 1 while waking a server, 2 after login starts from
     * a wakeup, and 0 when the woken server disappears.
     */
    private ServerDiscoverer discoveryTask = null;
    /**
     * Separate discovery task whose callbacks go to serverCallbackRelay, so its findings collect
     * in anonymousResult instead of reaching listeners one server at a time.
     */
    private ServerDiscoverer anonymousDiscoveryTask = null;
    private SsoAccountManager accountManager;
    private WakeupSender wakeupTask = null;
    /**
     * Set by command 21 and required by the standby branch of command 3.
     */
    private boolean discoveryStarted = false;
	/**
	 * True from the standby branch of command 3 until the woken server is updated or removed,
	 * discovery is stopped, or resources are released.
	 */
	private boolean wakeupActive = false;
    /**
     * TokenStore singleton; its token is what checkMatchDigest compares against the account event.
     */
    private TokenStore sessionCommandData;
    /**
     * Set by command 15, returned by command 25, and passed to main discovery and to the game boot
     * request of command 8.
     */
    private ArrayList<String> titleIds = null;
    /**
     * The server chosen through command 1; onServerDiscovered and onServerUpdated may replace it
     * with a fresher copy of the same GUID.
     */
    private CompanionUtilServerData serverData;
    /**
     * Cached connectivity state; onWifiStateChanged acts only when a broadcast changes it.
     */
    private boolean wifiConnected = false;
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Task waiting for a standby result from command 17; it is notified with -1 when the result
     * arrives or no session exists, and dropped by the close, reset and standby-reset paths.
     */
    private ScheduledTask standbyRequest;
    private ServiceHandler serviceHandler;
    private ServerCallbackRelay serverCallbackRelay;
    /**
     * Collected result of the current anonymous search, delivered with key 14 when message 768 is
     * handled.
     */
    private DiscoveryResult anonymousResult;
    /**
     * Guards active, which is read and written only through isActive and setActive.
     */
    private final Object stateLock = new Object();
    private boolean active = false;
    /**
     * The fields from here to pairFlagStore hold singletons fetched in initialize and reset
     * together in releaseResources.
     */
    private CompanionSessionState sessionState;
    private AuthConfigManager authConfigManager;
    private KeyValueCache keyValueCache;
    private DeviceSettings deviceSettings;
    private ConnectionSettings connectionSettings;
    private IntBoolStore intBoolStore;
    private FlagStore flagStore;
    private PairFlagStore pairFlagStore;
    /**
     * Reacts to account events from the account manager; when the signed-in account no longer
     * matches the stored token, the session is torn down.
     */
    private final SsoEventListener sessionListener = new SsoEventListener() {
        // Acts only while a token is stored: clears it, resets the session state, force-closes the
        // session with command 5 and reports the reason under key 20. With no token the event is
        // only logged.
        public void notifyAccountUpdated(SsoAccountManager.SsoEvent poReason) {
            boolean loStatus = TokenStore.getInstance().hasToken();
            CompanionLog.debug(TAG, "notifyAccountUpdated:[" + loStatus + "]" + poReason);
            if (loStatus) {
                TokenStore.getInstance().clear();
                CompanionSessionState.getInstance().reset();
                queryStrings(5, (Object)null);
                notifyCallbacks(20, poReason);
            }
        }

        @Override
        public void onEvent(SsoAccountManager.SsoEvent poReason, Bundle poBundle) {
            CompanionLog.warning(TAG, "onEvent:" + poReason);
            // Sign-out, invalidation and removal always count as an account update; a change
            // counts only when the new digest differs from the stored token.
            switch (poReason) {
                case ACCOUNT_SIGNED_OUT:
                case INSTANCE_INVALIDATED:
                case ACCOUNT_REMOVED:
                    notifyAccountUpdated(poReason);
                    break;
                case ACCOUNT_CHANGED: {
                    if (!checkMatchDigest(poBundle)) {
                        notifyAccountUpdated(poReason);
                    }
                    break;
                }
                default:
                    //NOP
            }
        }

        // True only when the bundle carries a non-empty "pl1" string equal to the stored token.
        // Example: "pl1" equal to the current token gives true, so the change is ignored; a null
        // bundle or missing key gives false, so the account is treated as updated.
        private boolean checkMatchDigest(Bundle poBundle) {
            boolean loReason = false;

            if (poBundle != null) {
                String lsNowDigest;
                String lsChgDigest;
                // The empty default makes a missing key fail the isEmpty check below.
                lsChgDigest = poBundle.getString("pl1", "");
                lsNowDigest = sessionCommandData.getToken().token;
                CompanionLog.debug(TAG, "[now]:" + lsNowDigest + " [chg]:" + lsChgDigest);

                if (!lsChgDigest.isEmpty() && lsChgDigest.equals(lsNowDigest)) {
                    loReason = true;
                }
            }

            CompanionLog.debug(TAG, "checkMatchDigest: " + loReason);
            return loReason;
        }
    };

    /**
     * Runs on every bind and rebind, with type 2, and sets up exactly what releaseResources tears
     * down; both receivers must be registered here before any alarm or connectivity broadcast can
     * be handled.
     */
    private void initialize(int piType) {

        // Captured before the receiver is registered, so the first connectivity broadcast only
        // acts if the state actually differs.
        wifiConnected = ConnectionChecker.isWifiOrEmulator(getApplicationContext());
        accountManager = new SsoAccountManager(getApplicationContext(), sessionListener);
        accountManager.start(piType);

        connectivityReceiver.register(this);

        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.ralverio.companionutil.ACTION_REPEAT_ALARM");
        alarmFilter.addAction("com.ralverio.companionutil.ACTION_DISCONNECT_ALARM");
        // The alarms are broadcasts limited to this package, so only this registration receives
        // them.
        registerReceiver(alarmReceiver, alarmFilter);

        sessionCommandData = TokenStore.getInstance();
        sessionState = CompanionSessionState.getInstance();
        authConfigManager = AuthConfigManager.getInstance();
        keyValueCache = KeyValueCache.getInstance();
        deviceSettings = DeviceSettings.getInstance();
        connectionSettings = ConnectionSettings.getInstance();
        intBoolStore = IntBoolStore.getInstance();
        flagStore = FlagStore.getInstance();
        pairFlagStore = PairFlagStore.getInstance();
        serverCallbackRelay = new ServerCallbackRelay();
        // The handler binds to the looper of the thread running initialize; the
        // anonymous-discovery timeout is delivered on it.
        serviceHandler = new ServiceHandler(this);
        standbyRequest = null;
    }


    /**
     * Repeated broadcasts with an unchanged state are ignored. Losing the connection force-closes
     * the session with command 5; regaining it only updates the flag.
     */
    private void onWifiStateChanged(boolean poConnectState) {
        if (poConnectState == wifiConnected) {
            return;
        }

        wifiConnected = poConnectState;

        if (!poConnectState) {
            CompanionLog.warning(TAG, "Wifi Disconnected!!");
            queryStrings(5, (Object)null);
        }
    }

    /**
     * Ignores the intent's extras and re-reads the connection state on every connectivity
     * broadcast.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        public void register(Context poContext) {
            IntentFilter loFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            poContext.registerReceiver(this, loFilter);
        }

        @Override
        public void onReceive(Context poContext, Intent poIntent) {
            onWifiStateChanged(ConnectionChecker.isWifiOrEmulator(getApplicationContext()));
        }
    }

    private String toIpString(int piIpAddress) {
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                (piIpAddress >> 0) & 0xff,
                (piIpAddress >> 8) & 0xff,
                (piIpAddress >> 16) & 0xff,
                piIpAddress >> 24 & 0xff
        );
    }

    /**
     * Static with a weak reference so a pending delayed message does not keep the service alive; a
     * message arriving after the service is collected is dropped.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<CompanionUtilSessionService> serviceRef;

        public ServiceHandler(CompanionUtilSessionService poService) {
            this.serviceRef = new WeakReference<CompanionUtilSessionService>(poService);
        }

        @Override
        public void handleMessage(Message poMsg) {
            CompanionLog.debug(TAG, "what[" + poMsg.what + "]");
            CompanionUtilSessionService loService = serviceRef.get();
            if (loService == null) {
                return;
            }

            switch (poMsg.what) {
                // anonymous discovery timeout
                case 768 :
                    // Shared by the 5000 ms timeout and the immediate failure path of command 27:
                    // stops the anonymous search, then hands whatever anonymousResult holds to
                    // listeners with key 14.
                    if (loService.anonymousDiscoveryTask != null) {
                        loService.anonymousDiscoveryTask.stopDiscovery();
                    }
                    loService.notifyCallbacks(14, loService.anonymousResult);
                    break;
                default:
                    //NOP
            }
        }
    }

    /**
     * Iterates a snapshot, so a listener may add or remove listeners inside onEvent without a
     * ConcurrentModificationException. An exception from one listener propagates to the caller and
     * skips the rest. Each key carries one payload type: 9, 10 and 11 server data, 19, 21 and 26
     * Boolean, 14 the anonymous result, 8 null, and so on.
     */
    private void notifyCallbacks(int piKey, Object poValue) {
        ArrayList<EventListener> loList =
                new ArrayList<EventListener>(callbacks);
        for (Iterator<EventListener> loIterator = loList.iterator(); loIterator.hasNext();) {
            EventListener loItem = loIterator.next();
            loItem.onEvent(piKey, poValue);
        }
    }

    private void setActive(boolean poActive) {
    	synchronized (stateLock) {
        	active = poActive;
    	}
    }

    /**
     * Inverse of initialize. Both receivers must still be registered, because unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered. The task objects
     * themselves are kept and reused after a rebind.
     */
    private void releaseResources() {
        if (session != null) {
            cancelAlarms();
        }

        if (discoveryTask != null) {
            discoveryTask.stopDiscovery();
        }

        if (anonymousDiscoveryTask != null) {
            // Removing the pending timeout first keeps a released service from delivering a late
            // key 14 event.
            serviceHandler.removeMessages(768);
            anonymousDiscoveryTask.stopDiscovery();
        }

        if (wakeupTask != null) {
            wakeupTask.stop();
        }
        wakeupActive = false;

        if (session != null) {
            session.requestStopSession();
            session = null;
        }

        // Every shared store is cleared, so state never leaks from one binding into the next.
        sessionCommandData.clear();
        sessionState.reset();
        authConfigManager.reset();
        keyValueCache.clearAll();
        deviceSettings.reset();
        connectionSettings.reset();
        intBoolStore.reset();
        flagStore.reset();
        pairFlagStore.reset();

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(alarmReceiver);
        accountManager.shutdown();
        standbyRequest = null;
    }

    /**
     * Called immediately before session.startSession in both login paths, so supervision covers
     * the whole session.
     */
    private void startAlarms() {
        CompanionLog.warning(TAG, "startAlarm");
        startRepeatAlarm();
        startDisconnectAlarm();
        startActiveCheck();
    }

    @SuppressLint("ShortAlarm")
    private void startRepeatAlarm() {
        CompanionLog.warning(TAG, "startRepeatAlarm");
        Intent loIntent = new Intent();
        loIntent.setAction("com.ralverio.companionutil.ACTION_REPEAT_ALARM");
        loIntent.setPackage(getPackageName());
        // Action, package and request code 0 must match in cancelRepeatAlarm so
        // AlarmManager.cancel finds this alarm; FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same identity.
        PendingIntent loSender = PendingIntent.getBroadcast(this, 0, loIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // First fire 30000 ms from now, then every 30000 ms. ELAPSED_REALTIME does not wake the
        // device, so ticks wait until it is awake. The lint ShortAlarm check warns about intervals
        // below 60 seconds, hence the suppression.
        long loAlarmTime = SystemClock.elapsedRealtime() + 30000L;
        AlarmManager loAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        loAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, loAlarmTime, 30000L, loSender);
    }

    private void startDisconnectAlarm() {
        CompanionLog.warning(TAG, "startDisconnectAlarm");
        Intent loIntent = new Intent();
        loIntent.setAction("com.ralverio.companionutil.ACTION_DISCONNECT_ALARM");
        loIntent.setPackage(getPackageName());
        PendingIntent loSender = PendingIntent.getBroadcast(this, 0, loIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // One-shot, 600000 ms (10 minutes) from now; the WAKEUP variant fires even while the
        // device sleeps.
        long loAlarmTime = SystemClock.elapsedRealtime() + 600000L;
        AlarmManager loAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        loAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, loAlarmTime, loSender);
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR because the task loops indefinitely and would otherwise occupy
     * the serial default executor.
     */
    private void startActiveCheck() {
        if (activeCheckTask != null) {
            activeCheckTask.setRunning(false);
            activeCheckTask.cancel(true);
        }
        activeCheckTask = new ActiveCheckTask();
        activeCheckTask.setRunning(true);
        activeCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelAlarms() {
        CompanionLog.warning(TAG, "cancelAlarm");
        cancelRepeatAlarm();
        cancelDisconnectAlarm();
        stopActiveCheck();
    }

    /**
     * Rebuilds the same intent as startRepeatAlarm so the two PendingIntents compare equal for
     * cancel.
     */
    private void cancelRepeatAlarm() {
        CompanionLog.warning(TAG, "cancelRepeatAlarm");
        Intent loIntent = new Intent();
        loIntent.setAction("com.ralverio.companionutil.ACTION_REPEAT_ALARM");
        loIntent.setPackage(getPackageName());
        PendingIntent loSender = PendingIntent.getBroadcast(this, 0, loIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager loAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        loAlarmManager.cancel(loSender);
    }

    private void cancelDisconnectAlarm() {
        CompanionLog.warning(TAG, "cancelDisconnectAlarm");
        Intent loIntent = new Intent();
        loIntent.setAction("com.ralverio.companionutil.ACTION_DISCONNECT_ALARM");
        loIntent.setPackage(getPackageName());
        PendingIntent loSender = PendingIntent.getBroadcast(this, 0, loIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager loAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        loAlarmManager.cancel(loSender);
    }

    /**
     * setRunning(false) ends the loop, and cancel(true) interrupts the current sleep so it ends
     * promptly.
     */
    private void stopActiveCheck() {
        if (activeCheckTask != null) {
            activeCheckTask.setRunning(false);
            activeCheckTask.cancel(true);
            activeCheckTask = null;
        }
    }

    /**
     * Background loop that publishes progress every 10000 ms; onProgressUpdate runs on the main
     * thread and stores whether the app is in the foreground through setActive.
     */
    private class ActiveCheckTask extends AsyncTask<Void, String, String> {
        private boolean running = false;

        @Override
        protected String doInBackground(Void... voParam) {
            CompanionLog.debug(TAG, "doInBackground start");
            while (running) {
                // Publishing before sleeping updates active as soon as the task starts.
                publishProgress("");
                try {
                    Thread.sleep(10000L);
                } catch (Exception e) {
                    CompanionLog.error(TAG, e.getClass() + " : " + e.getCause());
                }
            }
            CompanionLog.debug(TAG, "doInBackground end");
            return null;
        }

        @Override
        protected void onPostExecute(String poParam) {
            super.onPostExecute(poParam);
            CompanionLog.debug(TAG, "onPostExecute");
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        protected void onProgressUpdate(String... vsParam) {
            super.onProgressUpdate(vsParam);
            setActive(isApplicationActive());
        }

        /**
         * True only when a process named exactly as the package has IMPORTANCE_FOREGROUND. A null
         * process list or any exception also counts as active, so an unknown state keeps the
         * session rather than dropping it.
         */
        private boolean isApplicationActive() {
            CompanionLog.debug(TAG, "isApplicationActive");
            
            try {
                ActivityManager loActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> loAppProcesses = loActivityManager.getRunningAppProcesses();

                if (loAppProcesses == null) {
                    CompanionLog.notice(TAG, "isApplicationActive:true[appProcesses is null]");
                    return true;
                }

                String lsPackageName = getPackageName();
                for (ActivityManager.RunningAppProcessInfo loRunInfo : loAppProcesses) {
                    if (loRunInfo.processName.equals(lsPackageName)) {
                        CompanionLog.debug(TAG, "isApplicationActive:true:importance = " + loRunInfo.importance);
                        if (loRunInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            CompanionLog.debug(TAG, "isApplicationActive:true");
                            return true;
                        }
                    }
                }

                CompanionLog.debug(TAG, "isApplicationActive:false");
            } catch (Exception e) {
                CompanionLog.error(TAG, e.getClass() + " : " + e.getCause());
                CompanionLog.notice(TAG, "isApplicationActive:true[unknown]");
                return true;
            }

            return false;
        }
    }


    private boolean isActive() {
    	boolean active;
    	
	    synchronized (stateLock) {
	    	active = this.active;
	    }
	    
    	return active;
    }

    /**
     * Returns a copy, so callers cannot change the selected server; null when command 1 has not
     * set one.
     */
    @Override
    public CompanionUtilServerData getServerData() {
        CompanionUtilServerData foundData = null;
        
        if (serverData != null) {
            foundData = serverData.copy();
        }

        return foundData;
    }

    /**
     * Every discovered server reaches listeners under key 9; the selection is only refreshed when
     * the GUID matches.
     */
    @Override
    public void onServerDiscovered(CompanionUtilServerData poServerData) {
        CompanionLog.debug(TAG + ":addServer", poServerData.toString());
        notifyCallbacks(9, poServerData);
        if (serverData != null) {
            //既に選択されている同じGUIDのサーバーの場合は
            //情報を入れ替える
            if (poServerData.getGuid().equals(serverData.getGuid())) {
                this.serverData = poServerData.copy();
            }
        }

    }

    @Override
    public void onServerUpdated(CompanionUtilServerData poServerData) {
        CompanionLog.debug(TAG + ":changeServer", poServerData.toString());
        notifyCallbacks(11, poServerData);
        if (serverData != null) {

            //ウェイクアップ中の選択済みサーバーが変化した場合

            if (wakeupActive && poServerData.getGuid().equals(serverData.getGuid())) {
                discoveryTask.stopDiscovery();
                wakeupTask.stop();
                wakeupActive = false;

                //ステータスが1になっていれば、ログインを開始する
                if (poServerData.getStatus() == 1) {
                    this.serverData = poServerData.copy();
                    if (session != null) {
                        session.requestStopSession();
                    }
                    // Same login sequence as command 3: stop the old session, build a new one,
                    // register this service, start alarms, then start.
                    session = new SessionManager(serverData.getAddress(), serverData.getPort());
                    session.setSessionInfo(this);
                    startAlarms();
                    session.startSession();
                    discoveryTask.setState(2);
                }
            }
        }
    }

    @Override
    public void onServerRemoved(CompanionUtilServerData poServerData) {
        CompanionLog.debug(TAG + ":deleteServer", poServerData.toString());
        notifyCallbacks(10, poServerData);
        if (serverData != null) {

            if(wakeupActive && poServerData.getGuid().equals(serverData.getGuid())) {
                notifyCallbacks(0, new ResultOptionMessage(2050, 0));
                discoveryTask.stopDiscovery();
                wakeupTask.stop();
                wakeupActive = false;
                discoveryTask.setState(0);
            }
        }

    }

    @Override
    public EncryptSettings getListener() {
        return null;
    }

    /**
     * Each handle overload logs the packet and forwards it unchanged under its own key; listeners
     * tell packet types apart only by that key.
     */
    @Override
    public void handle(ResultMessage poAction) {
        CompanionLog.warning(TAG, "PacketBootResult Result " + poAction);
        notifyCallbacks(1, poAction);
    }

    @Override
    public void handle(ObstructionMessage poResult) {
        CompanionLog.warning(TAG, "PacketBootResult2 Result " + poResult);
        notifyCallbacks(13, poResult);
    }

    @Override
    public void handle(TypeInfoMessage poEvent) {
        CompanionLog.warning(TAG, "commentViewerEventCallback Result " + poEvent);
        notifyCallbacks(18, poEvent);
    }

    @Override
    public void handle(CommentInfo poComment) {
        CompanionLog.warning(TAG, "commentViewerNewCommentCallback Result " + poComment);
        notifyCallbacks(16, poComment);
    }

    @Override
    public void handle(CommentInfoResponse poResult) {
        CompanionLog.warning(TAG, "commentViewerNewCommentHalfCallback Result " + poResult);
        notifyCallbacks(17, poResult);
    }

    @Override
    public void handle(ResultInfoMessage poResult) {
        CompanionLog.warning(TAG, "commentViewerStartResultCallback Result " + poResult);
        notifyCallbacks(15, poResult);
    }

    /**
     * The ten values are written to ConnectionSettings before notifying key 6, so a listener
     * handling that key reads the new values; reset() and releaseResources clear them again.
     */
    @Override
    public void handle(PortStatusMessage poStatus) {
        CompanionLog.warning(TAG, "httpdStatusCallback Result " + poStatus);

        connectionSettings.setRetryCount(poStatus.getStatusCode());
        connectionSettings.setPort(poStatus.getPort());
        connectionSettings.setTimeoutMs(poStatus.getOptionCode());
        connectionSettings.setUseSsl(poStatus.isExtended());
        connectionSettings.setInterval(poStatus.getSlot());
        connectionSettings.setMaxAttempts(poStatus.getSubLevel());
        connectionSettings.setBufferSize(poStatus.getExtFlag());
        connectionSettings.setPriority(poStatus.getOffset());
        connectionSettings.setMode(poStatus.getLevel());
        connectionSettings.setDebug(poStatus.isLocked());

        notifyCallbacks(6, poStatus);
    }

    @Override
    public void handle(ResultOptionMessage poResult) {
        CompanionLog.warning(TAG, "loginResultCallback Result" + poResult);

        if (serverData != null) {
            serverData.setSupportStandbyMode(poResult.getOptionFlagA() == 0);
        }

        pairFlagStore.setFlagA((poResult.getOptionFlagB() == 1));

        notifyCallbacks(0, poResult);

        if (discoveryTask != null) {
            discoveryTask.stopDiscovery();
        }
    }

    @Override
    public void handle(IdRequest poResult) {
        CompanionLog.warning(TAG, "logoutResultCallback Result" + poResult);
        notifyCallbacks(12, poResult);
    }

    @Override
    public void handle(TextEditMessage poStart) {
        CompanionLog.warning(TAG, "oskChangeStringsCallback Result " + poStart);
        notifyCallbacks(3, poStart);
    }

    @Override
    public void handle(TokenRequest poRequest) {
        CompanionLog.warning(TAG, "oskControlCallback Option [" + poRequest.getValue() + "]");
        notifyCallbacks(4, poRequest);
    }

    @Override
    public void handle(TextInputResponse poResult) {
        CompanionLog.warning(TAG, "oskStartResultCallback Result " + poResult);
        notifyCallbacks(2, poResult);
    }

    @Override
    public void handle(TypeInfoRequest poRequest) {
        CompanionLog.warning(TAG, "pAccsEventCallback Result " + poRequest);
        notifyCallbacks(24, poRequest);
    }

    @Override
    public void handle(OnlineUserInfo poComment) {
        CompanionLog.warning(TAG, "pAccsNewCommentCallback Result " + poComment);
        notifyCallbacks(23, poComment);
    }

    @Override
    public void handle(ResultMsgIdMessage poResult) {
        CompanionLog.warning(TAG, "pAccsSendCommentResultCallback Result " + poResult);
        notifyCallbacks(25, poResult);
    }

    @Override
    public void handle(RoomNameMessage poResult) {
        CompanionLog.warning(TAG, "pAccsStartResultCallback Result " + poResult);
        notifyCallbacks(22, poResult);
    }

    @Override
    public void handle(StatusMessage poStatus) {
        CompanionLog.warning(TAG, "screenStatusCallback Result " + poStatus);
        // Stores the status so it can be read back from IntBoolStore outside this event.
        intBoolStore.setCount(poStatus.getStatus());
        notifyCallbacks(7, poStatus);
    }

    @Override
    public void handle(ServerStatusPacket poPacket) {
        CompanionLog.warning(TAG, "serverStatusCallback Result " + poPacket);

        boolean loActive = intBoolStore.getFlag();
        boolean loNewActive = poPacket.isStatusReady();
        intBoolStore.setFlag(loNewActive);
        if (loActive != loNewActive) {
            notifyCallbacks(19, loNewActive);
        }

        loActive = flagStore.isEnabled();
        loNewActive = poPacket.isStatusFlagSet();
        flagStore.setEnabled(loNewActive);
        if (loActive != loNewActive) {
            notifyCallbacks(21, loNewActive);
        }

        loActive = pairFlagStore.getFlagB();
        loNewActive = poPacket.isStatusModeSet();
        pairFlagStore.setFlagB(loNewActive);
        if (loActive != loNewActive) {
            notifyCallbacks(26, loNewActive);
        }

    }

    @Override
    public void handle(StandbyPacket poStandby) {
        CompanionLog.warning(TAG, "standbyResultCallback Result " + poStandby);
        notifyCallbacks(5, poStandby);
        if (standbyRequest != null) {
            standbyRequest.notifyHandler(-1);
            standbyRequest = null;
            queryStrings(5, (Object)null);
        }
    }

    /**
     * Reports key 21 with false before the stores are reset, so listeners see the flag drop; the
     * per-connection stores are cleared, alarms stop, and key 8 follows last. The session field
     * itself is left as it is.
     */
    @Override
    public void reset() {
        CompanionLog.warning(TAG, "socketCloseCallback");

        if (flagStore.isEnabled()) {
            notifyCallbacks(21, (Boolean)false);
        }

        connectionSettings.reset();
        intBoolStore.reset();
        flagStore.reset();
        cancelAlarms();
        standbyRequest = null;

        notifyCallbacks(8, null);
    }

    @Override
    public String getHost() {
        return getNetworkAddresses();
    }

    @Override
    public void addListener(EventListener callback) {
        callbacks.add(callback);
        final int lsCount = callbacks.size();
        CompanionLog.warning(TAG, "ISessionService.Stub registerCallback[" + lsCount + "]");
    }

    @Override
    public void removeListener(EventListener callback) {
        callbacks.remove(callback);
        final int lsCount = callbacks.size();
        CompanionLog.warning(TAG, "ISessionService.Stub unregisterCallback[" + lsCount + "]");
    }

    @Override
    public String[] queryStrings(int poQxID, Object context) {
        CompanionLog.warning(TAG, "ISessionService.serviceCommand[" + poQxID + "]");
        StringList result = new StringList();

        switch (poQxID) {
            case 0: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_SESSION_ALIVE");
                // The five values are appended only when a session is active and a server is
                // selected; otherwise nothing is appended.
                if (session == null) {
                    CompanionLog.debug(TAG, "ISessionService.serviceCommand session==null");
                } else if (!session.isSessionActive()) {
                	CompanionLog.debug(TAG, "ISessionService.serviceCommand isSocketAlive==false");
                } else {
                    CompanionLog.debug(TAG, "ISessionService.serviceCommand isSocketAlive==true");
                    if(serverData != null){
                        result.append(serverData.getGuid());
                        result.append(serverData.getName());
                        result.append(serverData.getAddress());
                        result.appendInt(serverData.getPort());
                        result.appendInt(serverData.getStatus());
                    }
                }
                break;
            }
                
            case 1: {
                // The argument must be a ConcurrentHashMap holding the key "ServerData"; a missing
                // key selects null. Reselecting the same GUID keeps the standby flag learned at
                // login, while switching to a different GUID force-closes the session to the old
                // server.
                ConcurrentHashMap<String, CompanionUtilServerData> listSet = (ConcurrentHashMap<String, CompanionUtilServerData>) context;
                CompanionUtilServerData serverDataOld = serverData;
                serverData = listSet.get("ServerData");
                CompanionLog.debug(TAG, "SERVICE_COMMAND_SET_SERVERDATA[" + serverData + "]");
                if(serverDataOld != null && serverData != null){
                    if(serverDataOld.getGuid().equals(serverData.getGuid())){
                        serverData.setSupportStandbyMode(serverDataOld.isSupportStandbyMode());
                    }
                    else{
                        queryStrings(5, (Object)null);
                    }
                }
                break;
            }

            case 3: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_LOGIN");
                // a server in standby (status 2) is woken up first instead of logging in
                if (discoveryStarted && discoveryTask != null && serverData.getStatus() == 2) {
                    // Requires command 21 to have run. Login then continues in onServerUpdated
                    // once the server reports status 1.
                    wakeupActive = true;
                    CompanionLog.debug(TAG, "STATUS_STANDBY .. start wakeup");
                    String lsCredential = DeviceSettings.getInstance().getCredential();
                    if (wakeupTask != null) {
                        wakeupTask.stop();
                    }
                    // Wakeup goes to the discovery port, not the session port; any earlier sender
                    // is stopped first so only one runs.
                    wakeupTask = new WakeupSender(serverData.getAddress(), ServerDiscoverer.discoveryPort, lsCredential);
                    wakeupTask.start();
                    discoveryTask.setState(1);
                    break;
                }
                // Any current session is stopped before the new one replaces it.
                if (session != null) {
                    session.requestStopSession();
                }
                session = new SessionManager(serverData.getAddress(), serverData.getPort());
                session.setSessionInfo(this);
                startAlarms();
                session.startSession();
                break;
            }

            case 15: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_SET_TITLE_ID");
                // The argument must be an ArrayList of strings or null.
                titleIds = (ArrayList<String>) context;
                break;
            }

            case 25: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_GET_TITLE_ID");
                // Returns directly. Until command 15 sets titleIds the list is empty.
                if (titleIds == null) {
                    break;
                }
                return titleIds.toArray(new String[titleIds.size()]);
            }

            case 23: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_LOGOUT");
                if (session != null) {
                    session.requestLogout();
                }
                // Callers must handle a null return here and from commands 21 and 22.
                return null;
            }

            case 20: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
                if (session != null) {
                    session.requestRetryLogin();
                }
                break;
            }

            case 5: {
                // Closes unconditionally, no matter how many listeners are registered.
                CompanionLog.debug(TAG, "SERVICE_COMMAND_FORCE_CLOSE");
                cancelAlarms();
                standbyRequest = null;
                if (session != null) {
                    session.requestStopSession();
                    session = null;
                }
                break;
            }

            case 4: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_CLOSE [" + callbacks.size() + "]");
                cancelAlarms();
                standbyRequest = null;
                // The session is stopped only when at most one listener remains, so one client
                // closing does not drop another client's session; alarms stop in every case.
                // Example: two listeners, size 2, so the session stays.
                if (session != null && callbacks.size() <= 1) {
                    session.requestStopSession();
                    session = null;
                }
                break;
            }

            case 21: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_START_DISCOVERY");

                discoveryStarted = true;

                // The task is reused across calls once it exists.
                if (discoveryTask == null) {
                    final boolean isEmulator = ConnectionChecker.isEmulator();
                    discoveryTask = new ServerDiscoverer(isEmulator, ConnectionChecker.label);
                    discoveryTask.setListener(this);
                }

                // On failure the task is discarded so the next call builds a fresh one, and the
                // caller gets {"false"}; success returns null.
                if (!discoveryTask.startDiscovery(null, titleIds)) {
                    discoveryTask = null;
                    String[] loRet = {"false"};
                    return loRet;
                }

                return null;
            }

            case 22: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");

                // The task object is kept for reuse; stopping discovery also ends any wakeup in
                // progress.
                if (discoveryTask != null) {
                    discoveryTask.stopDiscovery();
                }

                if (wakeupTask != null) {
                    wakeupTask.stop();
                }
                wakeupActive = false;

                return null;
            }

            case 26: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
                if (anonymousDiscoveryTask != null && anonymousDiscoveryTask.isRunning()) {
                    result.append("true");
                } else {
                    result.append("false");
                }
                break;
            }

            case 27: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
                // The relay listener collects found servers into anonymousResult instead of
                // notifying listeners per server. Both outcomes end in message 768 and one key 14
                // event: after 5000 ms on success, right away on failure.
                if (anonymousDiscoveryTask == null) {
                    final boolean isEmulator = ConnectionChecker.isEmulator();
                    anonymousDiscoveryTask = new ServerDiscoverer(isEmulator, ConnectionChecker.label);
                    anonymousDiscoveryTask.setListener(serverCallbackRelay);
                }

                // Searching is only tried on Wi-Fi or on an emulator.
                if (wifiConnected || ConnectionChecker.isEmulator()) {
                    if (anonymousDiscoveryTask.startDiscovery(null, (ArrayList<String>)context)) {
                        anonymousResult = new DiscoveryResult();
                        anonymousResult.setErrorCode(-1);
                        anonymousResult.setDetailError(0);
                        anonymousResult.setStatus(0);

                        // Removing a pending timeout first leaves exactly one scheduled delivery.
                        serviceHandler.removeMessages(768);
                        serviceHandler.sendEmptyMessageDelayed(768, 5000L);
                        result.append("true");
                        break;
                    } else {
                        // A task that failed to start is dropped, so the next call recreates it.
                        anonymousDiscoveryTask = null;
                    }
                }

                anonymousResult = new DiscoveryResult();
                anonymousResult.setErrorCode(3);
                anonymousResult.setDetailError(-2131228671);
                anonymousResult.setStatus(1);

                serviceHandler.removeMessages(768);
                // The message is queued on the handler, so the failure event reaches listeners
                // after this call has returned "false".
                serviceHandler.sendEmptyMessage(768);

                result.append("false");
                break;
            }

            case 28: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
                // Removing the timeout means a cancelled search produces no key 14 event.
                if (anonymousDiscoveryTask != null && anonymousDiscoveryTask.isRunning()) {
                    serviceHandler.removeMessages(768);
                    anonymousDiscoveryTask.stopDiscovery();
                }
                break;
            }

            case 8: {
                // Appends -1 when the request is sent and 3 when there is no session; the titles
                // come from command 15.
                CompanionLog.debug(TAG, "SERVICE_COMMAND_GAME_BOOT");
                if (session != null) {
                    session.requestGameBoot(titleIds);
                    result.appendInt(-1);
                } else {
                    result.appendInt(3);
                }
                break;
            }

            case 24: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_GAME_BOOT2");
                if (session != null) {
                    session.requestGameBoot2(context);
                    result.appendInt(-1);
                } else {
                    result.appendInt(3);
                }
                break;
            }

            case 16: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");
                if (session != null) {
                    session.requestGameBootReset();
                }
                break;
            }

            case 29: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
                if (session != null) {
                    session.requestBootDialogCancel2(context);
                }
                break;
            }

            case 34: {
                // The argument must be an Integer.
                CompanionLog.debug(TAG, "SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE");
                if(context != null){
                    accountManager.resetSso((Integer) context);
                }
                break;
            }

            case 11: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_OSK_START");
                if (session != null) {
                    session.requestOskStart();
                }
                break;
            }

            case 12: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");
                if (session != null) {
                    session.requestOskChangeString(context);
                }
                break;
            }

            case 13: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_OSK_CONTROL");
                if (session != null) {
                    session.requestOskControl(context);
                }
                break;
            }

            case 17: {
                // Only a ScheduledTask argument counts. With a task but no session, the task gets
                // -1 at once; with a session, its deadline goes to the request, and
                // handle(StandbyPacket) finishes it later. Without a task, standby is requested
                // with 0.
                CompanionLog.debug(TAG, "SERVICE_COMMAND_STANDBY");
                standbyRequest = null;
                if (context != null && context instanceof ScheduledTask) {
                    standbyRequest = (ScheduledTask)context;
                }

                if (standbyRequest != null) {
                    if (session == null) {
                        standbyRequest.notifyHandler(-1);
                        standbyRequest = null;
                    } else {
                        session.requestStandby(standbyRequest.getDeadline());
                    }
                } else if (session != null) {
                    session.requestStandby(0L);
                }
                break;
            }

            case 18: {
                // Drops any pending standby task without notifying it.
                CompanionLog.debug(TAG, "SERVICE_COMMAND_STANDBY_RESET");
                standbyRequest = null;
                if (session != null) {
                    session.requestStandbyReset();
                }
                break;
            }

            case 30: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_SEND_CLIENT_STATUS");
                if (session != null) {
                    session.requestClientStatus();
                }
                break;
            }

            case 19: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_RC_STATUS");
                if (session != null) {
                    session.requestRemoteControl(context);
                }
                break;
            }

            case 31: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
                if (session != null) {
                    session.requestCommentViewerStart(context);
                }
                break;
            }

            case 32: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
                if (session != null) {
                    session.requestCommentViewerEvent(context);
                }
                break;
            }

            case 33: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT");
                if (session != null) {
                    session.requestCommentViewerSendComment(context);
                }
                break;
            }

            case 35: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_PACCS_START_REQUEST");
                if (session != null) {
                    session.requestPAccsStart(context);
                }
                break;
            }

            case 36: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_PACCS_EVENT");
                if (session != null) {
                    session.requestPAccsEvent(context);
                }
                break;
            }

            case 37: {
                CompanionLog.debug(TAG, "SERVICE_COMMAND_PACCS_SEND_COMMENT_REQUEST");
                if (session != null) {
                    session.requestPAccsSendComment(context);
                }
                break;
            }

            // An unknown id returns the empty result.
            default: {
                break;
            }
        }

        return result.toArray();
    }

    /**
     * Nothing is set up here; all state exists only between bind and unbind.
     */
    @SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
    @Override
    public void onCreate() {
        super.onCreate();
        CompanionLog.debug(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CompanionLog.debug(TAG, "onDestroy");
    }


    /**
     * Each bind runs initialize and returns a new binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        CompanionLog.debug(TAG, "onBind");
        initialize(2);
        return new SessionServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        CompanionLog.debug(TAG, "onUnbind");
        releaseResources();
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        CompanionLog.debug(TAG, "onRebind");
        initialize(2);
    }


    // IBinderの実装
    public class SessionServiceBinder extends Binder {
        /**
         * Package-private, and exposes the service only as a ServerRegistry.
         */
        ServerRegistry getService() {
            return CompanionUtilSessionService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CompanionLog.debug(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener for the anonymous discovery task. Each callback writes into whatever
     * anonymousResult holds at that moment.
     */
    class ServerCallbackRelay implements ServerListener {
        @Override
        public void onServerDiscovered(CompanionUtilServerData poServerData) {
            CompanionLog.debug(TAG, "Anonymous:addServer");
            anonymousResult.addServer(poServerData);
        }

        @Override
        public void onServerUpdated(CompanionUtilServerData poServerData) {
            CompanionLog.debug(TAG, "Anonymous:changeServer");
            anonymousResult.updateServer(poServerData);
        }

        @Override
        public void onServerRemoved(CompanionUtilServerData poServerData) {
            CompanionLog.debug(TAG, "Anonymous:deleteServer");
            anonymousResult.removeServer(poServerData);
        }

        @Override
        public String getHost() {
            return getNetworkAddresses();
        }
    }

    public String getNetworkAddresses() {
        if (!PermissionUtil.hasPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE)) {
            CompanionLog.notice(TAG, "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
            return null;
        }
        
        final WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }

        final int ipAddr = wifiInfo.getIpAddress();
        // At this point this holds the device's own address.
        String gatewayIp = toIpString(ipAddr);
        DhcpInfo info = wifiMgr.getDhcpInfo();
        if (info == null) {
            return gatewayIp;
        }


        // own address followed by the broadcast address of the subnet
        gatewayIp = gatewayIp + ",";
        // Example: the netmask int 0x00FFFFFF inverts to 0xFF000000, and ORing with 0x1701A8C0
        // gives 0xFF01A8C0, which is 192.168.1.255.
        gatewayIp = gatewayIp + toIpString(ipAddr | ~info.netmask);

        return gatewayIp;
    }
}
