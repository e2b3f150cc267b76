/*
 * Checks, requests and judges Android runtime permissions for an Activity. On API 23 and later,
 * hasPermission both checks the grant and records the current show-rationale flag in a static map.
 * isNotBlocked reads that record alongside the live flag, so the record only counts once
 * hasPermission has seen the same permission, directly or through requestPermissions or
 * hasAllPermissions. verifyGrantResults judges the array passed to the permission result callback.
 */
package com.ralverio.mobile2ndscreen.support;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PermissionHelper {
    private static final String TAG = "h";

    /**
     * Holds the last rationale flag seen per permission name, shared by every caller for the life
     * of the process. Each hasPermission call overwrites it, and it is never cleared.
     */
    private static final Map<String, Boolean> rationaleCache = new HashMap<String, Boolean>();

    /**
     * Asks only for permissions not yet granted. When all are granted, no request is made, so no
     * result callback arrives for requestCode.
     */
    public static void requestPermissions(Activity activity, List<String> requestPermissions, int requestCode) {
        List<String> permissionList = new ArrayList<String>();

        for (String permission : requestPermissions) {
            if (!hasPermission(activity, permission)) {
                permissionList.add(permission);
            }
        }

        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), requestCode);
        }
    }

    public static void requestPermissions(Activity activity, Set<String> requestPermissions, int requestCode) {
        List<String> permissionList = new ArrayList<String>();

        for (String permission : requestPermissions) {
            if (!hasPermission(activity, permission)) {
                permissionList.add(permission);
            }
        }

        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), requestCode);
        }
    }

    /**
     * Below API 23 permissions are granted at install, so true is returned without any check or
     * caching. Otherwise the rationale flag is cached on every call, before the grant check.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        boolean has;

        cacheRationale(activity, permission);

        has = (PermissionChecker.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);

        DebugLog.logDebug(TAG, "(" + has + "):" + permission);

        return has;
    }

    /**
     * Stops at the first missing permission, so only permissions up to that one get their
     * rationale flag cached. An empty list gives true.
     */
    public static boolean hasAllPermissions(Activity activity, List<String> permissions) {
        boolean has = true;

        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                has = false;

                break;
            }
        }

        DebugLog.logDebug(TAG, "(" + has + ")");

        return has;
    }

    public static boolean hasAllPermissions(Activity activity, Set<String> permissions) {
        boolean has = true;

        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                has = false;

                break;
            }
        }

        DebugLog.logDebug(TAG, "(" + has + ")");

        return has;
    }

    // False when any denied permission has a rationale to show now or had one when last checked
    public static boolean isNotBlocked(Activity activity, String[] permissions) {
        // An empty array gives false. A denied permission whose live flag is now false but whose
        // cached flag is true still makes the result false. A permission with no cache entry
        // counts as cached false.
        boolean isNotBlocked = (permissions.length > 0);

        for (String permission : permissions) {
            boolean shouldShow = shouldShowRationale(activity, permission);
            boolean isRationaleCached = isRationaleCached(permission);
            boolean isNotGranted = (PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED);

            if (isNotGranted && (shouldShow || isRationaleCached)) {
                isNotBlocked = false;
            }
        }

        return isNotBlocked;
    }

    public static boolean isNotBlocked(Activity activity, Set<String> permissions) {
        return isNotBlocked(activity, permissions.toArray(new String[permissions.size()]));
    }

    private static boolean isRationaleCached(String permission) {
        boolean isRationaleCached = false;

        if (rationaleCache.containsKey(permission)) {
            isRationaleCached = rationaleCache.get(permission);
        }

        return isRationaleCached;
    }

    /**
     * Returns true only when the array is non-empty and every entry is PERMISSION_GRANTED. An
     * empty array, which the platform delivers when a request is interrupted, gives false.
     */
    public static boolean verifyGrantResults(int[] grantResults) {
        boolean verified = false;

        boolean allPermissionGranted = true;

        if (grantResults.length >= 1) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionGranted = false;
                    break;
                }
            }
        } else {
            allPermissionGranted = false;
        }

        if (allPermissionGranted) {
            DebugLog.logDebug(TAG, "ret:true");

            verified = true;
        } else {
            DebugLog.logWarning(TAG, "ret:false");
        }

        return verified;
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        DebugLog.logDebug(TAG, "(" + shouldShow + "):" + permission);

        return shouldShow;
    }

    /**
     * Uses only the live flag, not the cache, and checks every permission without stopping early.
     */
    public static boolean shouldShowAnyRationale(Activity activity, String[] permissions) {
        boolean shouldShowAny = false;

        for (String permission : permissions) {
            boolean shouldShow = shouldShowRationale(activity, permission);

            boolean isNotGranted = (PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED);

            if (isNotGranted && shouldShow) {
                shouldShowAny = true;
            }
        }

        return shouldShowAny;
    }

    private static void cacheRationale(Activity activity, String permission) {
        rationaleCache.put(permission, shouldShowRationale(activity, permission));
    }
}
