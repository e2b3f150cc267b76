package com.ralverio.companionutil;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base activity with status bar and resource helpers.
 */
public abstract class StatusBarActivity extends AppCompatActivity {
    /**
     * Sets the status bar colors.
     *
     * @param activity : Activity.
     * @param window   : Window.
     */
    public static void applyStatusBar(Context activity, Window window) {
        applyStatusBarColor(activity, window, ContextCompat.getColor(activity, R.color.companionutil_status_bar_background));
    }

    /**
     * Sets the status bar colors.
     *
     * @param activity       : Activity.
     * @param window         : Window.
     * @param statusBarColor: Status bar colors.
     */
    public static void applyStatusBarColor(Context activity, Window window, int statusBarColor) {
        // Status bar colour is set only on API 21 or higher; on older versions the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (window == null) {
                return;
            }
            // The translucent flag must be cleared and the bar background flag set, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Gets the resource id value by "anim".
     *
     * @param resourceName : The anim name.
     * @return The id.
     */
    public int getAnimResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "anim", resourceName);
    }

    /**
     * Gets the resource id value by "drawable".
     *
     * @param resourceName : The drawable name.
     * @return The id.
     */
    public int getDrawableResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "drawable", resourceName);
    }

    /**
     * Resets the status bar to default.
     */
    protected void applyStatusBarDefault() {
        applyStatusBar(this, getWindow());
    }

    /**
     * Gets the resource id by "id".
     *
     * @param resourceName : The resource ID name.
     * @return The id.
     */
    public int getIdResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "id", resourceName);
    }

    /**
     * Sets the status bar color for fullscreen dialogs.
     */
    protected void applyFullscreenStatusBar() {
        applyStatusBarColor(this, getWindow(), ContextCompat.getColor(this, R.color.companionutil_fullscreen_dialog));
    }

    /**
     * Gets the resource value by "layout".
     *
     * @param resourceName : The layout name.
     * @return The id.
     */
    public int getLayoutResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "layout", resourceName);
    }

    /**
     * Gets the resource value by "string".
     *
     * @param resourceName : The string name.
     * @return The id.
     */
    public int getStringResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "string", resourceName);
    }

    /**
     * The theme is chosen after super.onCreate, so it must be set before the subclass calls
     * setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> cls = getClass();
        int theme;
        // These three activities get the translucent theme; every other activity gets the opaque
        // one. They are named, not referenced, as they join the build with the library's screens.
        String name = cls.getSimpleName();
        if (name.equals("CompanionUtilDummyActivity") || name.equals("CompanionUtilAuthorizeTransparentActivity") || name.equals("CompanionUtilSigninTransparentActivity")) {
            theme = R.style.CompanionUtil_Theme_NoActionBar_Translucent;
        } else {
            theme = R.style.CompanionUtil_Theme_NoActionBar;
        }
        setTheme(theme);
    }

}
