package com.ralverio.mobile2ndscreen.lib.core;

import com.ralverio.mobile2ndscreen.log.DebugLog;

import org.json.JSONObject;

/**
 * Fetches the signed-in user's store account id (the account hash) from the account service of
 * the environment; the id, or null when it could not be had, comes back on the main thread.
 */
public enum ImageFetcher {
    INSTANCE;

    private static final String TAG = "ImageFetcher";
    private static final String URL = "https://store.%s.account.example/v1/users/me/accountHash";

    public interface Callback {
        void onResult(String value);
    }

    public void fetch(final String accessToken, final String env, final Callback callback) {
        HttpRequester.execute(new Runnable() {
            @Override
            public void run() {
                HttpRequester.Response response = HttpRequester.request(String.format(URL, env), accessToken, null);
                String accountId = null;
                // Any status other than 200, a body without "accountId", or a parse failure leaves
                // null. The callback is still called once, on the main thread.
                if (response.status == 200) {
                    try {
                        accountId = new JSONObject(response.body).getString("accountId");
                    } catch (Exception e) {
                        DebugLog.logException(TAG, e);
                    }
                }
                final String value = accountId;
                HttpRequester.deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(value);
                    }
                });
            }
        });
    }
}
