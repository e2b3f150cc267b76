/*
 * Process-wide application object that publishes itself through a static instance. At startup it
 * prepares screen scaling and analytics, initializes TrustKit below API 24, and watches
 * accessibility state. onCreate seeds the remembered locale and density that hasLocaleChanged
 * compares against on each configuration change. A locale change or an accessibility toggle
 * triggers restart, which sends the app-finish broadcast that WebViewActivity sessions listen for
 * and then kills the process shortly after.
 */
package com.ralverio.mobile2ndscreen;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import com.ralverio.companionutil.DisplayScale;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.image.AppFinishReceiver;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.view.ScreenScale;
import com.datatheorem.android.trustkit.TrustKit;

import java.util.Locale;

public class ApplicationGlobal extends Application {

    private static final String TAG = "ApplicationGlobal";
    /**
     * Set true by onCreate before analytics starts.
     */
    private static boolean initialized;
    private static ApplicationGlobal instance;

    public ApplicationGlobal() {
        super();
        // Assigned in the constructor, so getInstance returns null only before the system creates
        // the application.
        instance = this;
    }

    /**
     * Returns the application instance.
     *
     * @return the application instance.
     */
    public static ApplicationGlobal getInstance() {
        return instance;
    }

    /**
     * restart app.
     *
     * @param context
     *            context
     * @param needsLaunchOnly
     *            whether the current process is killed afterwards
     */
    public static void restart(Context context, boolean needsLaunchOnly) {
        // Restart App
        AppState.setMultiWindowMode(true);

        AppFinishReceiver.sendAppFinishBroadcast(context);

        // With false, the method stops after the broadcast; with true, it also kills this process
        // from a background thread.
        if (!needsLaunchOnly) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Half a second passes between the finish broadcast and the kill, which gives
                    // receivers a chance to handle it.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).start();
    }

    private Locale currentLocale;
    private int currentDensityDpi;

    private boolean accessibilityEnabled;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void updateLocale(Configuration newConfig) {
        // From API 24 the default locale and densityDpi are stored; below that the configuration's
        // locale is used and density stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.currentLocale = Locale.getDefault();
            this.currentDensityDpi = newConfig.densityDpi;
        }
        else {
            this.currentLocale = newConfig.locale;
            this.currentDensityDpi = 0;
        }
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean hasLocaleChanged(Configuration newConfig) {
        Locale newLocale;
        int newDensityDpi;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newLocale = Locale.getDefault();
            newDensityDpi = newConfig.densityDpi;
        }
        else {
            newLocale = newConfig.locale;
            newDensityDpi = 0;
        }

        DebugLog.logInfo(TAG, "locale: [before]" + currentLocale + " [after]" + newLocale);
        // Only the locale decides a restart, and density is just logged. For example, en_US before
        // and ja_JP after gives true.
        boolean ret = newLocale.equals(currentLocale) == false;

        // The result is computed before updateLocale overwrites currentLocale, so the next change
        // is compared with this one.
        DebugLog.logInfo(TAG, "densityDpi: [before]" + currentDensityDpi + " [after]" + newDensityDpi);
        // also stores the new locale and density
        updateLocale(newConfig);

        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.logDebug(TAG, "newConfig:" + newConfig);
        if (hasLocaleChanged(newConfig)) {
            DebugLog.logWarning(TAG, "need restart...");
            // 言語設定が変更されたのでアプリを再起動する。
            restart(getApplicationContext(), true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug(TAG, "called");
        
        Context context = getApplicationContext();

        ScreenScale.initialize(context);
        DisplayScale.initialize(context);

        Configuration configuration = getResources().getConfiguration();
        // Seeds currentLocale; if it were left null, the first configuration change of any kind
        // would compare unequal and restart the app.
        updateLocale(configuration);

        setInitialized(true);
        Analytics.INSTANCE.initialize(context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            TrustKit.initializeWithNetworkSecurityConfiguration(context);
        }

        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        accessibilityEnabled =  am.isEnabled();
        am.addAccessibilityStateChangeListener(new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                DebugLog.logDebug(TAG, "enabled:" + enabled);
                // The cached state filters out repeated callbacks, so any real toggle, on or off,
                // restarts the app.
                if (accessibilityEnabled != enabled) {
                    accessibilityEnabled = enabled;
                    DebugLog.logDebug(TAG, "restart...");
                    restart(getApplicationContext(), true);
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DebugLog.logDebug(TAG, "called");
    }
}
