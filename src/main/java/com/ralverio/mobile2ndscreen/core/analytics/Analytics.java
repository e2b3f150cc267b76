/*
 * The single enum instance holds the preferences, the opt-out flag and the online id that the
 * write step reads. initialize loads the saved opt-out and must run before setOptOut can store a
 * change. The tracking, lifecycle, sign-in and SSL methods each build a kind and a name, then pass
 * them to the synchronized write, which drops the line while opted out.
 */
package com.ralverio.mobile2ndscreen.core.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * App analytics: screens (states), user actions and events with their context data, written to the
 * log under the tag "Analytics". Nothing is written while the user has opted out; the opt-out is
 * kept in the app's preferences across restarts.
 */
public enum Analytics {
    INSTANCE;

    /**
     * The enum name is what gets logged, so SS_MAIN passed to trackState gives "state SS_MAIN".
     */
    public enum AnalyticsEvent {
        CANNOT_START,
        NEED_PERMISSION,
        NOT_SUPPORT_OS,
        ORBIS_CONNECT_PASS,
        ORBIS_CONNECT_PIN,
        SS_CANNOTDISPLAY_NETWORK_ERROR,
        SS_CANNOTDISPLAY_NO_OUTPUT,
        SS_COMMENT,
        SS_COMMENT_CANNOT_CONNECT,
        SS_COMMENT_LOAD_ERROR,
        SS_COMMENT_NEED_UPDATE,
        SS_COMMENT_SERVER_NOT_STARTED,
        SS_COMMENT_SETTING,
        SS_ERROR,
        SS_MAIN,
        SS_OSK,
        SS_PARTY,
        SS_PARTY_ALREADY_USED,
        SS_PARTY_INGAME_CHAT,
        SS_PARTY_LOAD_ERROR,
        SS_PARTY_NOT_JOIN_PARTY,
        SS_PARTY_SETTING,
        SS_PARTY_TTS_ERROR,
        SS_REMOTECON
    }

    /**
     * Logged by enum name, in the same way as the events.
     */
    public enum AnalyticsAction {
        ACTION_BOOT_PERFORMANCE,
        ACTION_CV_SETTINGS,
        ACTION_ERROR,
        ACTION_FS_SETTINGS,
        ACTION_LAUNCH_FROM_OTHER_APP,
        ACTION_LINK_EXIT,
        ACTION_LINK_ONSITE,
        ACTION_PC_SETTINGS,
        ACTION_TTS_PERFORMANCE
    }

    private static final String TAG = "Analytics";
    private static final String PREFS_NAME = "analytics";
    private static final String KEY_OPT_OUT = "optOut";

    /**
     * Null until initialize runs.
     */
    private SharedPreferences prefs;
    private boolean optOut = false;
    private String onlineId = null;

    public synchronized void initialize(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install starts opted in.
        optOut = prefs.getBoolean(KEY_OPT_OUT, false);
    }

    public synchronized void setOptOut(boolean optOut) {
        this.optOut = optOut;
        // Before initialize, the new value lives only in memory and is lost on restart. A later
        // initialize reloads the stored value over it.
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_OPT_OUT, optOut).apply();
        }
    }

    public synchronized boolean isOptOut() {
        return optOut;
    }

    /**
     * Kept for sendSignIn. A later call replaces it.
     */
    public synchronized void setOnlineId(Context context, String onlineId) {
        this.onlineId = onlineId;
    }

    public void sendSignIn(Context context) {
        // String.valueOf turns an unset id into "null", so the line becomes "signIn null".
        write("signIn", String.valueOf(onlineId), null);
    }

    public void trackState(AnalyticsEvent state) {
        // A null state is logged as "null" rather than throwing.
        write("state", String.valueOf(state), null);
    }

    public void trackState(String state, Map<String, Object> contextData) {
        write("state", state, contextData);
    }

    public void trackEvent(AnalyticsEvent event, Map<String, Object> contextData) {
        write("event", String.valueOf(event), contextData);
    }

    public void trackAction(AnalyticsAction action, Map<String, Object> contextData) {
        write("action", String.valueOf(action), contextData);
    }

    public void trackAction(String action, Map<String, Object> contextData) {
        write("action", action, contextData);
    }

    public void reportSslError(String host, String message) {
        // Host and message are joined with a space. A null in either prints as "null".
        write("sslError", host + " " + message, null);
    }

    public void onActivityStarted(Activity activity) {
        // Only the simple class name is logged, for example "lifecycle start HomeActivity".
        write("lifecycle", "start " + activity.getClass().getSimpleName(), null);
    }

    public void onActivityResumed(Activity activity) {
        write("lifecycle", "resume " + activity.getClass().getSimpleName(), null);
    }

    public void onActivityPaused(Activity activity) {
        write("lifecycle", "pause " + activity.getClass().getSimpleName(), null);
    }

    public void onActivityStopped(Activity activity) {
        write("lifecycle", "stop " + activity.getClass().getSimpleName(), null);
    }

    public void onActivityConfigurationChanged(Activity activity) {
        write("lifecycle", "configuration " + activity.getClass().getSimpleName(), null);
    }

    private synchronized void write(String kind, String name, Map<String, Object> contextData) {
        // The flag is checked under the same lock that setOptOut takes, so a write that starts
        // after setOptOut returns sees the new value.
        if (optOut) {
            return;
        }
        // The map prints through its toString, for example "event SS_ERROR {code=1}". A null map
        // adds nothing after the name.
        Log.i(TAG, kind + " " + name + (contextData != null ? " " + contextData : ""));
    }
}
