package com.draratro.snei.np.android.sso.share.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A collection of utilities related to {@link Bundle}.
 * 
 */
public final class BundleUtils {

    /**
     * Convert the specified {@link Bundle} to a Map. All values are converted to String.
     * 
     * @param bundle the Bundle to convert.
     * @return a Map that contain all keys and values from the Bundle.
     */
    public static Map<String, String> toMap(Bundle bundle) {
        // A null bundle yields an empty map rather than null, so callers never need a null check
        // on the result.
        Map<String, String> m = new HashMap<String, String>();

        if(bundle != null) {
            for(String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Keys whose value is null are dropped, so the map can hold fewer entries than the
                // bundle has keys.
                if(value != null) {
                    m.put(key, String.valueOf(value));
                }
            }
        }
        return m;
    }
}
