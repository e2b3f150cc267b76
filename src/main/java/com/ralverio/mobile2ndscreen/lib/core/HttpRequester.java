package com.ralverio.mobile2ndscreen.lib.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.datatheorem.android.trustkit.TrustKit;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends a record to a web service with the signed-in user's access token. The request runs off the
 * main thread and its HTTP status (0 when nothing was answered) comes back on the main thread.
 * AccountLevelChecker and ImageFetcher make their requests through {@link #request}.
 */
public enum HttpRequester {
    INSTANCE;

    private static final String TAG = "HttpRequester";
    /**
     * Milliseconds, used for both connect and read, so one request can wait about 30 s for each.
     */
    private static final int TIMEOUT = 30000;

    public interface Callback {
        void onResult(int value);
    }

    /** A status and body of a web service's answer; status 0 when there was none. */
    static class Response {
        int status;
        String body;
    }

    /**
     * Posts the data as text to scheme://host/path.
     *
     * @param env the account network environment (the host is given whole)
     */
    public void send(final String accessToken, String env, String scheme, String path, String host,
                     final String data, final Callback callback) {
        final String url = scheme + "://" + host + path;
        execute(new Runnable() {
            @Override
            public void run() {
                final Response response = request(url, accessToken, data);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // Only the status reaches the caller; the body is dropped.
                        callback.onResult(response.status);
                    }
                });
            }
        });
    }

    static void execute(Runnable job) {
        // Pool threads run jobs in parallel, so results of separate requests may arrive in any
        // order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(job);
    }

    static void deliver(Runnable result) {
        // The callback runs on the main looper, after the main-thread work already queued.
        new Handler(Looper.getMainLooper()).post(result);
    }

    /**
     * GET (data null) or POST of the data as text, with "Authorization: Bearer accessToken".
     */
    static Response request(String address, String accessToken, String data) {
        Response response = new Response();
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(address);
            connection = (HttpsURLConnection) url.openConnection();
            // A 3xx answer comes back as its own status and is not followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.addRequestProperty("Authorization", "Bearer " + accessToken);
            // Below API 24, TrustKit's pinning socket factory for the host is set here. From 24
            // on, the connection keeps its default factory.
            if (Build.VERSION.SDK_INT < 24) {
                connection.setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(url.getHost()));
            }
            if (data != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(data.getBytes("UTF-8"));
                out.close();
            }
            response.status = connection.getResponseCode();
            // Answers of 400 and up are read from the error stream, which may be null; the body
            // then stays null.
            InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads until read returns -1 (or 0), and the whole body is held in memory.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                response.body = new String(body.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            // A failure is only logged. The status stays 0 if it came before getResponseCode;
            // otherwise the status is kept with a null body.
            DebugLog.logException(TAG, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        DebugLog.logDebug(TAG, address + ": " + response.status);
        return response;
    }
}
