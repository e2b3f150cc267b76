/*
 * Opens a named preference file by passing the name and mode straight to the Context, adding no
 * defaults or checks.
 */
package com.draratro.snei.np.android.sso.share.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the library's preference files.
 */
public class SharedPreferencesProvider {
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
