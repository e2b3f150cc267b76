/*
 * Holds process-wide state in static fields that any Activity can read or change without an
 * instance. This covers the current route, the multi-window flag, the analytics session, named
 * activity flags, locale values and one saved Bundle per Activity class. The maps are
 * ConcurrentHashMap, which rejects null keys and values, so the setters turn a false flag or a
 * null bundle into a removal. Values last until they are cleared or the process ends.
 */
package com.ralverio.mobile2ndscreen.support;

import android.os.Bundle;

import com.ralverio.mobile2ndscreen.core.analytics.Analytics.AnalyticsEvent;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global app state.
 */
public class AppState {
    private static final String TAG = "b";
    private static String route = null;
    private static boolean multiWindowMode = false;
    /**
     * Only true entries are ever stored, because setActive removes the key when given false.
     */
    private static final Map<String, Boolean> activeFlags = new ConcurrentHashMap<>();
    private static final Map<String, String> localeInfo = new ConcurrentHashMap<>();
    /**
     * Keyed by Activity class, so each class holds at most one bundle and a later put replaces the
     * earlier one.
     */
    private static final Map<Class<?>, Bundle> savedBundles = new ConcurrentHashMap<>();
    private static AnalyticsEvent session = null;
    public static Bundle getSavedBundle(Class<?> savedObject) {
        return savedBundles.get(savedObject);
    }

    public static void setSession(AnalyticsEvent session) {
        AppState.session = session;
    }

    public static void putSavedBundle(Class<?> savedObject,Bundle savedBundle) {
        // A null bundle cannot be stored in this map, so null is taken to mean forgetting that
        // class's saved state.
        if(savedBundle != null) {
            savedBundles.put(savedObject, savedBundle);
        } else {
            savedBundles.remove(savedObject);
        }
    }

    public static void setRoute(String route) {
        AppState.route = route;
    }

    /**
     * Sets activity state.
     * @param key name of the state.
     * @param active bool. true or false.
     */
    public static void setActive(String key, boolean active){
        if(active){
            activeFlags.put(key,true);
        } else {
            activeFlags.remove(key);
        }
    }

    public static void setMultiWindowMode(boolean multiWindowMode) {
        AppState.multiWindowMode = multiWindowMode;
    }

    public static boolean isMultiWindowMode() {
        return multiWindowMode;
    }

    public static void clearLocale() {
        localeInfo.clear();
    }

    public static void removeSavedBundle(Class<?> savedObject) {
        savedBundles.remove(savedObject);
    }
    /**
     * Returns null when no language entry exists, for example after clearLocale.
     */
    public static String getLanguage() {
        return localeInfo.get("language");
    }
    public static String getCountry() {
        return localeInfo.get("country");
    }
    /**
     * Checks activities' states.
     * @return true or false.
     */
    public static boolean isAnyActive(){
        boolean isActive = false;
        // Stops at the first true value. With no entries the result stays false, so in practice
        // this checks whether any flag is set.
        for (Map.Entry<String,Boolean> flag : activeFlags.entrySet()) {
            if(flag.getValue()) {
                isActive = true;
                break;
            }
        }
        DebugLog.logDebug(TAG, "isActive: " + isActive);
        return isActive;
    }

    /**
     * Clears activity states.
     *
     */
    public static void clearActive() {
        activeFlags.clear();
    }

    public static void clearSavedBundles() {
        savedBundles.clear();
    }

    public static AnalyticsEvent getSession() {
        return session;
    }

    public static void clearRoute() {
        route = null;
    }

    public static String getRoute() {
        return route;
    }
}
