/*
 * Keeps one shared ScreenScale that initialize builds; later calls to initialize are ignored, and
 * getInstance returns null until the first call. The scale field is static, so every caller reads
 * the same value.
 */
package com.ralverio.mobile2ndscreen.view;

import android.content.Context;

import com.ralverio.mobile2ndscreen.log.DebugLog;

public class ScreenScale {

    private static final String TAG = "b";

    private static float scale;
    private static ScreenScale instance;

    private final float density;
    private final float scaledDensity;

    public static synchronized ScreenScale getInstance() {
        return instance;
    }

    public static synchronized void initialize(Context context) {
        DebugLog.logVerbose(TAG, "### initialize ####");
        if (instance == null) {
            DebugLog.logVerbose(TAG, "### initialize new ####");
            instance = new ScreenScale(context);
        }
    }

    private ScreenScale(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources()
                .getDisplayMetrics().scaledDensity;

        scale = ScreenScale.computeScale(context) / 10.0f;

        // The computed scale is overridden; a fixed scale is used.
        scale = 1.0f;
    }

    /**
     * A smallest width of 600 dp or more counts as a tablet.
     */
    public static boolean isTablet(Context context) {

        int screenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;

        if (screenWidth >= 600) {
            return true;
        } else {

            return false;
        }
    }

    /**
     * Maps smallestScreenWidthDp to a value around 10. Phones get 10 plus 6 per 280 dp above 320,
     * so 360 dp gives about 10.86. Tablets get 8.5 plus 6 per 424 dp above 600, so 1024 dp gives
     * 14.5.
     */
    public static float computeScale(Context context) {
        float computedScale = 10.0f;

        int screenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;

        if (isTablet(context)) {
            computedScale = (8.5f + ((float) ((screenWidth - 600) * 6) / 424));
        } else {
            computedScale = (10.0f + ((float) ((screenWidth - 320) * 6) / 280));
        }

        return computedScale;
    }

    public float getScale() {
        return scale;
    }

    public float getDensity() {
        return this.density;
    }
}
