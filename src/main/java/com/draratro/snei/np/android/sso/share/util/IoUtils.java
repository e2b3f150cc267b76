package com.draratro.snei.np.android.sso.share.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes the stream, ignoring null and any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed. A RuntimeException from close() still propagates.
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
