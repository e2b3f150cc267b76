/*
 * Small string, time and map helpers shared inside the tracking package.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.util.BundleUtils;

import java.util.HashMap;

class TrackingUtils {

    /**
     * Joins the non-null parts with ":".
     */
    static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            // The separator goes only between kept parts, so join("a", null, "b") gives "a:b". A
            // call with no non-null parts gives "".
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Milliseconds since the given time.
     */
    static int elapsedTime(long since) {
        // The cast holds differences up to Integer.MAX_VALUE ms, about 24.8 days. Larger ones wrap
        // when narrowed.
        return (int) (System.currentTimeMillis() - since);
    }

    /**
     * Pads the value with leading zeros to the given length.
     */
    static String pad(String value, int length) {
        StringBuilder builder = new StringBuilder();
        // A value already at or past the length is returned whole, not cut: pad("7", 3) gives
        // "007" and pad("1234", 3) gives "1234".
        for (int i = value.length(); i < length; i++) {
            builder.append('0');
        }
        return builder.append(value).toString();
    }

    static HashMap<String, Object> toMap(Bundle bundle) {
        // Copying into a new HashMap lets callers change the result without touching the map that
        // BundleUtils returned.
        return new HashMap<String, Object>(BundleUtils.toMap(bundle));
    }
}
