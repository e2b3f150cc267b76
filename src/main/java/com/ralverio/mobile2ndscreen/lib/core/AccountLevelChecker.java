package com.ralverio.mobile2ndscreen.lib.core;

import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the account service of the environment which account elements (for example an address or
 * a date of birth) the signed-in account still lacks for full use of the console; the answer comes
 * back on the main thread.
 */
public enum AccountLevelChecker {
    INSTANCE;

    private static final String TAG = "AccountLevelChecker";
    private static final String URL = "https://id.%s.account.example/v1/users/me/attributes/validate?fullAccount=%s";

    public interface Callback {
        void onResult(Result result);
    }

    /**
     * success: the service answered 200; statusCode: its HTTP status (0 when none); errorCode: the
     * code of its error answer; missingElements: the elements the account lacks, never null.
     */
    public static class Result {
        public boolean success;
        public int statusCode;
        public int errorCode;
        public List<String> missingElements = new ArrayList<String>();
    }

    /**
     * @param signedIn true for an account signed in on its own (not a sub-account)
     */
    public void check(final String accessToken, final String env, final boolean signedIn, final Callback callback) {
        HttpRequester.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread. Status 0 means there was no answer, and the body is null
                // then.
                HttpRequester.Response response = HttpRequester.request(String.format(URL, env, signedIn), accessToken, null);
                final Result result = new Result();
                result.statusCode = response.status;
                // Any parse failure is only logged. success stays false, errorCode stays 0, and
                // missingElements may hold the entries read before the failure.
                try {
                    if (response.status == 200) {
                        JSONArray elements = new JSONObject(response.body).getJSONArray("missingElements");
                        for (int i = 0; i < elements.length(); i++) {
                            result.missingElements.add(elements.getString(i));
                        }
                        result.success = true;
                    } else if (response.body != null) {
                        result.errorCode = new JSONObject(response.body).getJSONObject("error").getInt("code");
                    }
                } catch (Exception e) {
                    DebugLog.logException(TAG, e);
                }
                // The callback always runs exactly once, on the main thread, even after a failure.
                HttpRequester.deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }
}
