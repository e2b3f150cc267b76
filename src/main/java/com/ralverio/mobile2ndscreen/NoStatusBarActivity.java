package com.ralverio.mobile2ndscreen;

import android.view.WindowManager;

/**
 * a base activity that leaves the status bar color unchanged
 *
 */
public abstract class NoStatusBarActivity extends WebViewActivity {
    /**
     * Empty, so WebViewActivity.onCreate leaves the status bar color unchanged.
     */
    @Override
    protected void applyStatusBarColor() {
    }

    /**
     * Hides the status bar over this window.
     */
    protected void hideStatusBar() {
        // The base classes never call this; subclasses must call it themselves.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
