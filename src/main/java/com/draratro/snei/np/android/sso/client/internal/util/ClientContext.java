package com.draratro.snei.np.android.sso.client.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app that uses the library, as seen through its manifest.
 */
public class ClientContext {
    private final Context context;

    public ClientContext(Context context) {
        // Only the application context is kept, so an activity passed in is not held by this
        // object.
        this.context = context.getApplicationContext();
    }

    /**
     * Maps each required activity class to the first activity of the app's manifest that extends
     * it, or to null when there is none.
     */
    public Map<Class<? extends Activity>, Class<? extends Activity>> resolveDependencies(
            List<Class<? extends Activity>> required) {
        // Stays null when the app's own package is not found, and every required class then maps
        // to null.
        ActivityInfo[] declared = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            declared = info.activities;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing resolves
        }
        Map<Class<? extends Activity>, Class<? extends Activity>> dependencies =
                new HashMap<Class<? extends Activity>, Class<? extends Activity>>();
        for (Class<? extends Activity> type : required) {
            // Every required class gets an entry, even when no declared activity extends it.
            dependencies.put(type, findSubclass(type, declared));
        }
        return dependencies;
    }

    private Class<? extends Activity> findSubclass(Class<? extends Activity> type, ActivityInfo[] declared) {
        if (declared == null) {
            return null;
        }
        for (ActivityInfo activity : declared) {
            try {
                // The class is loaded without initializing it, so the type check runs no static
                // initializer of the activity.
                Class<?> c = Class.forName(activity.name, false, context.getClassLoader());
                if (type.isAssignableFrom(c)) {
                    return c.asSubclass(Activity.class);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // declared but not in this build
            }
        }
        return null;
    }
}
