/*
 * Static helpers for Android runtime permissions: checking grants, requesting only the missing
 * ones and judging request results. Every check made through isPermissionGranted also stores the
 * current shouldShowRequestPermissionRationale answer in a static cache. checkPermissionsStatus
 * later compares that cached answer with the current one. It therefore depends on
 * requestPermissions or checkActivityPermissions having run earlier for the same names. An
 * uncached name counts as having had no rationale.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PermissionUtil {
    /**
     * Permission name to the rationale flag seen at its last isPermissionGranted check; static, so
     * it is shared by all callers for the life of the process.
     */
    private static final Map<String, Boolean> permissionCache;
    private static final String TAG;

    static {
        TAG = "bn";
        permissionCache = new HashMap<String, Boolean>();
    }

    /**
     * Null entries are skipped and granted ones dropped, so the system dialog lists only missing
     * permissions; if none are missing no request is made and no result for requestcode follows.
     */
    public static void requestPermissions(Activity activity, Set<String> requested, int requestcode) {
        List<String> list = new ArrayList<String>();
        for (String current_permission : requested) {
            if (current_permission == null) {
                continue;
            }
            if (!(isPermissionGranted(activity, current_permission))) {
                list.add(current_permission);
            }
        }
        if (list.size() > 0) {
            ActivityCompat.requestPermissions(activity, list.toArray(new String[list.size()]), requestcode);
        }
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        boolean result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        CompanionLog.debug(TAG, "shouldShowRequestPermissionRationale(" + result + "):" + permission);
        return result;
    }

    /**
     * Stops at the first missing permission, so only names up to that one get their rationale
     * cached; an empty set returns true.
     */
    public static boolean checkActivityPermissions(Activity activity, Set<String> requested) {
        boolean result = true;
        for (String permission : requested) {
            if (!isPermissionGranted(activity, permission)) {
                result = false;
                break;
            }
        }
        CompanionLog.debug(TAG, "checkSelfPermissions(" + result + ")");
        return result;
    }

    /**
     * An empty array returns false. A permission passes when it is granted or when rationale is
     * false both now and in the cache. E.g. a denied permission whose rationale is true now makes
     * the result false.
     */
    public static boolean checkPermissionsStatus(Activity activity, String[] permissions) {
        boolean result = permissions.length > 0;
        for (String permission : permissions) {
            boolean potential_rationale = shouldShowRationale(activity, permission);
            // Despite its name, this holds the cached rationale flag, not a grant state.
            boolean is_granted = getCachedPermissionState(permission);
            if ((PermissionChecker.checkSelfPermission(activity, permission) == 0) || (!potential_rationale && !is_granted)) {
                continue;
            }
            result = false;
        }
        return result;
    }

    /**
     * With no ApplicationInfo the target is assumed to be 23, so runtime permissions count as
     * supported; any target below 23 returns false.
     */
    public static boolean isRuntimePermissionSupported(Context context) {
        boolean result = true;
        ApplicationInfo app_info = context.getApplicationInfo();
        int sdk_version = 23;
        if (app_info != null) {
            sdk_version = app_info.targetSdkVersion;
        }
        if (sdk_version < 23) {
            result = false;
        }
        return result;
    }

    public static boolean hasPermission(Context context, String permission) {
        // 0 is PERMISSION_GRANTED; unlike isPermissionGranted this leaves the cache untouched.
        return PermissionChecker.checkSelfPermission(context, permission) == 0;
    }

    /**
     * Same all-granted test as checkActivityPermissions but needs only a Context and caches
     * nothing; an empty set returns true.
     */
    public static boolean checkSelfPermissions2(Context context, Set<String> required) {
        boolean result = true;
        for (String permission : required) {
            if (!hasPermission(context, permission)) {
                result = false;
                break;
            }
        }
        CompanionLog.debug(TAG, "checkSelfPermissions(" + result + ")");
        return result;
    }

    /**
     * A name never cached reads as false.
     */
    private static boolean getCachedPermissionState(String permission) {
        boolean result = false;
        if (permissionCache.containsKey(permission)) {
            result = permissionCache.get(permission);
        }
        return result;
    }

    /**
     * Needs at least one result and every result granted; an empty array or any denied entry
     * returns false.
     */
    public static boolean verifyPermissions2(int[] grantResults) {
        boolean result = false;
        if (grantResults.length < 1) {
            CompanionLog.notice(TAG, "verifyPermissions(false)");
            return false;
        }
        for (int grandResult : grantResults) {
            if (grandResult != PackageManager.PERMISSION_GRANTED) {
                CompanionLog.notice(TAG, "verifyPermissions(false)");
                return false;
            }
        }
        result = true;
        CompanionLog.debug(TAG, "verifyPermissions(true)");
        return result;
    }

    /**
     * The cache entry is refreshed before the grant test, so every query through here updates it.
     */
    private static boolean isPermissionGranted(Activity activity, String permission) {
        cachePermissionState(activity, permission);
        return hasPermission(activity, permission);
    }

    private static void cachePermissionState(Activity activity, String permission) {
        permissionCache.put(permission, shouldShowRationale(activity, permission));
    }
}
