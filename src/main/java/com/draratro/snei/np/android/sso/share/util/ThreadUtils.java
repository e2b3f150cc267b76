/*
 * Small thread helpers: waitFor blocks once on the object's monitor, which the caller must already
 * hold, and returns after the first wake-up.
 */
package com.draratro.snei.np.android.sso.share.util;

public class ThreadUtils {

    public static void waitFor(Object obj) throws InterruptedException {
        boolean flag = false;

        while(!flag) {
            obj.wait();
            flag = true;
        }
    }

    public static void release(Object obj) {}

    public static <T> T identity(T t) {
        return t;
    }
}
