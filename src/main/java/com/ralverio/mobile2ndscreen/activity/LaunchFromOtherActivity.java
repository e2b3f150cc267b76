/*
 * Handles a deep link whose host is "launch" and never shows a screen of its own.
 * parseLaunchIntent copies every query parameter into a JSON string, URL-encodes it, and stores it
 * under "jsonData" in a LaunchRequest's extras. dispatchLaunch reports the smcid parameter to
 * analytics, adds smcid, url and from to the same bundle, and hands it to
 * ActivityLauncher.launchHome. onCreate runs parsing and dispatch in that order, then always
 * finishes without a transition animation, whether the link matched, did not match, or threw.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralverio.mobile2ndscreen.NoStatusBarActivity;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchFromOtherActivity extends NoStatusBarActivity {

    private static final String TAG = LaunchFromOtherActivity.class.getSimpleName();

    /**
     * Carries the matched link between parsing and dispatch; parseLaunchIntent fills extras with
     * "jsonData", and dispatchLaunch adds further keys to the same Bundle.
     */
    private static class LaunchRequest {

        private Bundle extras = new Bundle();

        private Uri uri = null;

        LaunchRequest() {
        }

        private Uri getUri() {
            return uri;
        }

        /**
         * Yields an empty string when there is no uri or no smcid parameter, so analytics and the
         * extras never receive null.
         */
        private String getSmcid() {
            String smcid = (uri != null) ? uri.getQueryParameter("smcid") : null;
            return (smcid != null) ? smcid : "";
        }
    }

    /**
     * Returns null when the intent has no data or the host is not "launch", and onCreate then
     * launches nothing; the encoding and JSON exceptions propagate to onCreate's catch.
     */
    private LaunchRequest parseLaunchIntent(Intent intent)
            throws UnsupportedEncodingException, JSONException {
        Uri uri = intent.getData();
        if (uri != null) {
            DebugLog.logDebug(TAG, "uri:" + uri.toString());

            if (isSameIgnoringCase(uri.getHost(), "launch")) {
                LaunchRequest request = new LaunchRequest();
                request.uri = uri;

                Set<String> uriQueryParameters = uri.getQueryParameterNames();
                if (uriQueryParameters != null) {
                    JSONObject jsonObject = new JSONObject();
                    for (String key : uriQueryParameters) {
                        // Uri.getQueryParameter returns the first value for a repeated key, so
                        // "?a=1&a=2" becomes {"a":"1"}.
                        jsonObject.put(key, uri.getQueryParameter(key));
                    }
                    // Strips the backslash before each slash, so escaped slashes that JSONObject
                    // adds (for example "a\/b") come out as "a/b".
                    String launchParameters =
                            jsonObject.toString().replace("\\/", "/");
                    // The JSON is URL-encoded before storing, for example {"smcid":"x"} becomes
                    // %7B%22smcid%22%3A%22x%22%7D.
                    request.extras.putString("jsonData",
                            URLEncoder.encode(launchParameters, "UTF-8"));
                }
                return request;
            }
        }
        return null;
    }

    /**
     * Sends the analytics action before filling the extras, then passes the completed bundle to
     * the home launcher; request must come from parseLaunchIntent so getUri is non-null.
     */
    private void dispatchLaunch(LaunchRequest request) {
        Bundle extra = request.extras;
        String smcid = request.getSmcid();

        HashMap<String, Object> m = new HashMap<>();
        m.put("launch.smcid", smcid);
        Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_LAUNCH_FROM_OTHER_APP, m);

        extra.putString("smcid", smcid);
        extra.putString("url",
                request.getUri().toString());
        extra.putString("from",
                LaunchFromOtherActivity.class.getSimpleName());

        ActivityLauncher.launchHome(this, extra);
    }

    private boolean isSameIgnoringCase(String str1, String str2) {
        return str1.toLowerCase(Locale.ENGLISH).equals(str2.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppState.setMultiWindowMode(false);
            LaunchRequest launchRequest = parseLaunchIntent(getIntent());
            if (launchRequest != null) {
                dispatchLaunch(launchRequest);
            }
        } catch (Exception ex) {
            DebugLog.logError(TAG, ex);

        } finally {
            // Runs in finally, so the activity closes on success, no match or error; the zero
            // animations make the hand-off invisible.
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
