package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.internal.callback.ResultSender;
import com.draratro.snei.np.android.sso.share.util.Logger;

/**
 * Opens the sign-in page (extra "GnH") in the external browser and stays under it until
 * {@link BrowserRedirectActivity} has delivered the outcome; then it closes. Finishing without an
 * outcome reports the canceled code.
 */
public class BrowserActivity extends Activity {
    private static final String _TAG = "Browser";
    /**
     * Saved across recreation so that a recreated screen does not open the browser a second time.
     */
    private static final String KEY_BROWSER_OPENED = BrowserActivity.class.getCanonicalName().concat(".opened");

    private boolean browserOpened = false;
    /**
     * Set on the first pause, which opening the browser causes. A later resume means the user came
     * back here.
     */
    private boolean left = false;

    /**
     * Whether coming back to this screen while the browser has not answered cancels the sign-in.
     */
    protected boolean shouldCancelOnReturn() {
        return true;
    }

    /**
     * Does nothing once no receiver is registered, so at most the first reported outcome reaches
     * the caller.
     */
    private void sendError(int reasonCode) {
        ResultSender sender = ResultSender.getInstance();
        if (sender.hasReceiver()) {
            Bundle bundle = new Bundle();
            bundle.putInt("pD3", reasonCode);
            sender.sendError(bundle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            browserOpened = savedInstanceState.getBoolean(KEY_BROWSER_OPENED);
        }
        // The screen was recreated after the browser had opened, so it waits for the redirect
        // instead of reopening the page.
        if (browserOpened) {
            return;
        }
        String requestUri = getIntent().getStringExtra("GnH");
        // A null or empty sign-in URI reports the same code as the page's close redirect.
        if (TextUtils.isEmpty(requestUri)) {
            sendError(-1895825153);
            finish();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestUri)));
            // Set only after the launch succeeded, so a failed launch is never saved as opened.
            browserOpened = true;
        } catch (ActivityNotFoundException e) {
            Logger.verboseFormat(_TAG, "%s: %s", e.getClass().getSimpleName(), e.getMessage());
            sendError(-1895825153);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The outcome was delivered while the browser was in front, or the user came back without
        // one.
        if (!ResultSender.getInstance().hasReceiver() || (left && shouldCancelOnReturn())) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        left = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_BROWSER_OPENED, browserOpened);
    }

    @Override
    public void finish() {
        // Every finish reports the canceled code. It reaches the caller only while a receiver is
        // still registered.
        sendError(-2146500607);
        super.finish();
    }
}
