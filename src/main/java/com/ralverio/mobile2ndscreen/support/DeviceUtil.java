package com.ralverio.mobile2ndscreen.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.view.ScreenScale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Device utility.
 */
public class DeviceUtil {
    private static final String TAG = "c";

    public static void applyOrientation(Activity activity) {
        // Phones are locked to portrait; tablets follow the user's rotation setting.
        activity.setRequestedOrientation(!DeviceUtil.isTablet(activity) ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public static void setFullscreen(Activity activity,boolean full) {
        if(full) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Returns whether the [platform/screen configuration] is
     * a landscape or not in current (latest arrange of) screen orientation.
     *
     * @param context a context
     * @return true if landscape, otherwise false
     */
    public static boolean isLandscape(Context context) {
        // Only ORIENTATION_LANDSCAPE yields true; portrait and undefined both yield false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE?true:context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT?false:false;
    }

    /**
     * Get CPU max frequency
     *
     * @return the Max frequency(GHz)
     */
    public static float getCpuMaxFreqGhz() throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")), "UTF-8"));
            // The file holds kHz, so dividing by 1,000,000 gives GHz: 2,000,000 kHz becomes 2.0. A
            // missing file or non-numeric line throws to the caller.
            int maxFreqKHz = Integer.parseInt(reader.readLine());
            return maxFreqKHz / 1000000.0f;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    DebugLog.logError(TAG, e);
                }
            }
        }
    }

    /**
     * Is in multi-window mode
     *
     * @return true if in multi window mode
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean isInMultiWindow(Activity activity) {
        boolean isInMultiWindowMode = false;
        // isInMultiWindowMode exists only from API 24; older devices always report false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            isInMultiWindowMode = activity.isInMultiWindowMode();
        }
        return isInMultiWindowMode;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The processor core number
     *
     * @return the number of cores
     * @throws FileNotFoundException if the cpu directory cannot be listed
     */
    public static int getCpuCoreCount() throws FileNotFoundException {
        File dir = new File("/sys/devices/system/cpu/");

        File[] coreFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The single-digit pattern matches cpu0 to cpu9 only, so cpu10 and above are not
                // counted and the result is at most 10.
                return Pattern.matches("cpu[0-9]", pathname.getName());
            }
        });
        // listFiles returns null when the directory is missing or unreadable; this is turned into
        // a checked exception for the caller.
        if(coreFiles == null){
            throw new FileNotFoundException("listFiles not found");
        }
        return coreFiles.length;
    }

    public static int getMinScreenSize(Activity activity) {
        Point size = DeviceUtil.getRealScreenSize(activity);
        DebugLog.logDebug(TAG, "size [rs]" + size);
        if (DeviceUtil.isInMultiWindow(activity)) {
            DebugLog.logWarning(TAG,"in MultiWindow Mode");
        }
        return Math.min(size.x, size.y);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            // With no active network, airplane mode reports availability only if Wi-Fi is on;
            // outside airplane mode it still returns true, so this is deliberately optimistic.
            return isAirplaneModeOn(context) ? isWifiOn(context) : true;
        }
    }

    public static boolean isUnsupported(){
        return false;
    }

    public static int getMaxScreenSize(Activity activity) {
        Point size = DeviceUtil.getRealScreenSize(activity);
        DebugLog.logDebug(TAG, "size [rs]" + size);
        if (DeviceUtil.isInMultiWindow(activity)) {
            DebugLog.logWarning(TAG, "in MultiWindow Mode");
        }
        return Math.max(size.x, size.y);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isWifiOn(Context context) {
        // Both 1 and 2 mean Wi-Fi is enabled
        int wifiState = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0);
        // Settings WIFI_ON values 1 and 2 both count as enabled; 0 and any other value count as
        // off.
        boolean isWifiOn = wifiState == 1 || wifiState == 2;
        return isWifiOn;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        boolean isAirplaneModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        return isAirplaneModeOn;
    }

    /**
     * Checks whether the {@link Context} is a Tablet or not
     *
     * @param context a context
     * @return true if Tablet, otherwise false
     */
    public static boolean isTablet(Context context) {
        // The application context is used so the result is the same for every activity, regardless
        // of window size.
        boolean isTablet = ScreenScale.isTablet(context.getApplicationContext());
        return isTablet;
    }

    /**
     * Gets a screen size which contains Navigation Bar and Status Bar
     *
     * @param context a context
     * @return a screen size
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes system decorations, unlike getSize in getAppScreenSize;
        // getNavigationBarHeight relies on that difference.
        display.getRealSize(size);
        return size;
    }

    /**
     * Gets an application's screen size deducted Navigation Bar and Status Bar
     *
     * @param context a context
     * @return an application size
     */
    public static Point getAppScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Gets the Status Bar height
     *
     * @param context a context
     * @return Status Bar height
     */
    public static int getStatusBarHeight(Context context) {
        double dp24 = 24 * context.getResources().getDisplayMetrics().density;
        double dp25 = 25 * context.getResources().getDisplayMetrics().density;
        // Default of 24dp rounded up: at density 2.75, 66.0 becomes 66 px.
        int heightDpPx = (int) Math.ceil(dp24);
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the platform dimen is absent, so the dp fallbacks
            // apply: 24dp from API 23, 25dp before.
            if (resourceId > 0) {
                heightDpPx = context.getResources().getDimensionPixelSize(resourceId);
            } else {
                int sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion >= Build.VERSION_CODES.M) {
                    heightDpPx = (int) Math.ceil(dp24);
                } else {
                    heightDpPx = (int) Math.ceil(dp25);
                }
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
        return heightDpPx;
    }

    /**
     * Gets the Navigation Bar height
     *
     * @param context a context
     * @return Navigation Bar height
     */
    public static int getNavigationBarHeight(Context context) {
        Point realScreenSize = getRealScreenSize(context);
        Point appScreenSize = getAppScreenSize(context);
        Point navSize = new Point(realScreenSize.x - appScreenSize.x,
                realScreenSize.y - appScreenSize.y);
        // Whichever axis lost space is taken, so a side navigation bar in landscape is measured by
        // its width; 0 when no bar takes space.
        int height = Math.max(navSize.x, navSize.y);
        DebugLog.logDebug(TAG, "height:" + height);
        return height;
    }

    /**
     * Get display performance factor.
     * @param context a context
     * @return display performance factor (float).
     */
    public static float getPerformanceFactor(Context context) {
        try {
            Point size = DeviceUtil.getRealScreenSize(context);
            int cpuCore = DeviceUtil.getCpuCoreCount();
            float cpuFreq = DeviceUtil.getCpuMaxFreqGhz();

            float refWH = 1024000;
            float refCoreNum = 2;

            // Ratio against a reference of 1,024,000 pixels and 2 cores: a 1280x800 screen with 4
            // cores at 2.0 GHz gives 1.0 * (8 / 2) = 4.0.
            return refWH / (size.x * size.y) * ((cpuCore * cpuFreq) / refCoreNum);
        } catch (Exception e) {
            return 1.0f;
        }
    }

    /**
     * Get display font scale
     * @param context a context
     * @return display font scale (float).
     */
    public static float getFontScale(Context context) {
        return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
    }
}
