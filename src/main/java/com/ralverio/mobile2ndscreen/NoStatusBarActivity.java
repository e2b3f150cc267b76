package com.ralverio.mobile2ndscreen;

/**
 * a base activity that leaves the status bar color unchanged
 *
 */
public abstract class NoStatusBarActivity extends WebViewActivity {
    @Override
    protected void applyStatusBarColor() {
    }
}
