package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.callback.ResultSender;
import com.draratro.snei.np.android.sso.client.internal.util.ClientContext;
import com.draratro.snei.np.android.sso.share.model.ErrorCodes;

import java.util.Collections;

/**
 * Receives the URI the browser opens at the end of the sign-in page: the redirect URI gives the
 * result {"MPc": uri}, "sneiprls://error?code=N" the error 0x80130000|N and "sneiprls://close"
 * 0x8F0000FF. It then brings the {@link BrowserActivity} back, which closes.
 */
public class BrowserRedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            deliver(uri);
        }
        // Resolves the class that stands for BrowserActivity in this app. When none resolves, no
        // screen is brought back and only this one closes.
        Class<? extends Activity> browser = new ClientContext(this)
                .resolveDependencies(Collections.<Class<? extends Activity>>singletonList(BrowserActivity.class))
                .get(BrowserActivity.class);
        if (browser != null) {
            Intent intent = new Intent(this, browser);
            // CLEAR_TOP with SINGLE_TOP returns to the existing BrowserActivity instead of
            // stacking a new one, and its onResume then closes it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    private void deliver(Uri uri) {
        ResultSender sender = ResultSender.getInstance();
        Bundle result = new Bundle();
        // Any URI of another scheme is taken as the redirect and returned whole as the success
        // result.
        if (!"sneiprls".equals(uri.getScheme())) {
            result.putString("MPc", uri.toString());
            sender.sendSuccess(result);
        } else if ("error".equals(uri.getAuthority())) {
            try {
                // Integer.parseInt throws NumberFormatException for a missing (null) code as well
                // as for a non-numeric one.
                result.putInt("pD3", ErrorCodes.combine(-2146238464, Integer.parseInt(uri.getQueryParameter("code"))));
                sender.sendError(result);
            } catch (NumberFormatException e) {
                // no code: nothing is reported
            }
        } else if ("close".equals(uri.getAuthority())) {
            // Any other authority under this scheme reports nothing.
            result.putInt("pD3", -1895825153);
            sender.sendError(result);
        }
    }
}
