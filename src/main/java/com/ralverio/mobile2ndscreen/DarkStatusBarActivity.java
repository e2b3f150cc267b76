/*
 * Replaces the status bar step that WebViewActivity runs in onCreate, tinting the bar with
 * black_colorPrimaryDark instead of blue_colorPrimary.
 */
package com.ralverio.mobile2ndscreen;

import android.support.v4.content.ContextCompat;

import com.ralverio.companionutil.StatusBarActivity;

/**
 * a dark ver. base activity
 *
 */
public abstract class DarkStatusBarActivity extends WebViewActivity {
    @Override
    protected void applyStatusBarColor() {
        StatusBarActivity.applyStatusBarColor
            (this, getWindow(), ContextCompat.getColor(this, R.color.black_colorPrimaryDark));
    }
}
