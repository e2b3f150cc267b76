/*
 * Tracking state opened when an auth flow is entered. Its name joins the given levels, and its
 * context data describes the page path, the device locale, the network type and the calling app.
 * Each Action created under it reads its storefront from here. When sent, it passes the name and a
 * map of its data to onState.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.util.Logger;

import java.util.HashMap;
import java.util.Locale;

class State extends Event {

    private final String name;
    private final Bundle contextData;

    public State(Context context, String level0, String level1, String level2, String caller) {
        this.name = TrackingUtils.join(level0, level1, level2);
        Bundle buf = new Bundle();
        fillStateBundle(buf, context, level0, level1, level2, caller);
        this.contextData = buf;
    }

    @SuppressLint("MissingPermission")
    private static AppConstants.NetworkType detectNetworkType(Context context) {
        NetworkInfo info;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = manager.getActiveNetworkInfo();
        } catch (SecurityException ex) {
            Logger.infoFormat("AA(core)", "ACCESS_NETWORK_STATE permission is undefined.", new Object[0]);
            return AppConstants.NetworkType.UNKNOWN;
        }

        // No active network is reported as DISCONNECTED. UNKNOWN covers a missing permission or a
        // connection type not listed below.
        if (info == null) {
            return AppConstants.NetworkType.DISCONNECTED;
        }

        switch (info.getType()) {
        case ConnectivityManager.TYPE_WIFI:
        // WiMAX is grouped with Wi-Fi, and every listed mobile subtype maps to MOBILE.
        case ConnectivityManager.TYPE_WIMAX:
            return AppConstants.NetworkType.WIFI;
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_DUN:
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
        case ConnectivityManager.TYPE_MOBILE_MMS:
        case ConnectivityManager.TYPE_MOBILE_SUPL:
            return AppConstants.NetworkType.MOBILE;
        case ConnectivityManager.TYPE_ETHERNET:
            return AppConstants.NetworkType.ETHERNET;
        }

        return AppConstants.NetworkType.UNKNOWN;
    }

    private static void fillStateBundle(Bundle bundle, Context context, String level0, String level1, String level2, String caller) {
        bundle.putString("page.server", "mobile app");

        // Each page level extends the one above, so the path nests: storefront is appTag, channel
        // adds level0, contentlevel1 adds level1 and contentlevel2 adds level2. For authorize,
        // level0 is "signin", level1 is "authorize" and level2 is null.
        String level_0 = AppConstants.appTag;
        bundle.putString("page.storefront", level_0);

        String level_1 = TrackingUtils.join(new String[] {level_0, level0});
        bundle.putString("page.channel", level_1);

        String level_2 = TrackingUtils.join(new String[] {level_1, level1});
        bundle.putString("page.contentlevel1", level_2);

        bundle.putString("page.contentlevel2", TrackingUtils.join(new String[] {level_2, level2}));

        // The locale is stored in Locale.toString form, such as "en_US".
        Locale locale = context.getResources().getConfiguration().locale;
        bundle.putString("device_locale", locale.toString());

        AppConstants.NetworkType netType = detectNetworkType(context);
        bundle.putString("network_type", netType.getLabel());

        bundle.putString("caller_app", caller);
    }

    public String getName() {
        return this.name;
    }

    @Override
    protected void dispatch(EventListener callback) {
        HashMap<String, Object> contextMap = TrackingUtils.toMap(this.contextData);
        callback.onState(getName(), contextMap);
    }

    /**
     * Returns the appTag value that fillStateBundle stored under this key.
     */
    public String getStorefront() {
        return this.contextData.getString("page.storefront");
    }

    @Override
    public String toString() {
        return String.format("State [name=%s, contextData=%s]", new Object[] { this.name, this.contextData });
    }
}
