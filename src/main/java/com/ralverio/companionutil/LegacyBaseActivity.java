package com.ralverio.companionutil;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

public abstract class LegacyBaseActivity extends Activity  {

    /**
     * Gets the resource id value by "drawable".
     *
     * @param resourceName : Drawable name.
     * @return The id.
     */
    public int getDrawableResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "drawable", resourceName);
    }

    /**
     * Makes status bar colors transparent.
     * TARGET: Activities which use Legacy theme.
     */
    protected void applyTransparentStatusBar() {
        // Applies the transparent colour only on API 21 or higher, through the shared helper.
        StatusBarActivity.applyStatusBarColor(this, getWindow(), ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Resets the status bar to default.
     */
    protected void applyStatusBarDefault() {
        StatusBarActivity.applyStatusBar(this, getWindow());
    }

    /**
     * Gets the resource id value by "id".
     *
     * @param resourceName : Resource ID name.
     * @return The id.
     */
    public int getIdResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "id", resourceName);
    }

    /**
     * Gets the resource id value by "layout".
     *
     * @param resourceName : Layout name.
     * @return The id.
     */
    public int getLayoutResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "layout", resourceName);
    }

    /**
     * Gets the resource id value by "string".
     *
     * @param resourceName : Strings name.
     * @return The id.
     */
    public int getStringResId(String resourceName) {
        return ResourceUtil.getResourceId(this, "string", resourceName);
    }

    /**
     * Only the three transparent activities override the theme; all others keep the one from the
     * manifest.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> cls = getClass();
        int theme;
        if (cls.equals(CompanionUtilDummyActivity.class) || cls.equals(CompanionUtilAuthorizeTransparentActivity.class) || cls.equals(CompanionUtilSigninTransparentActivity.class)) {
            theme = R.style.CompanionUtil_Legacy_Theme_NoActionBar_Translucent;
        } else {
            return;
        }
        setTheme(theme);
    }

}
