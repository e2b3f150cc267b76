/*
 * Binds an activity to CompanionUtilSessionService, relays the service's events to a
 * caller-supplied Handler as Messages, and opens HTTP connections authorized with the stored
 * access token. bindService starts the binding; the ServiceConnection then stores the
 * ServerRegistry, registers the event listener and completes a callback that was waiting for the
 * connection, and unbindService reverses this. openConnection needs both a bound service and a
 * token in TokenStore: it takes the base URL for a key from KeyValueCache, or on a miss fetches it
 * with BaseUrlClient and caches it, then appends the path. Static helpers report network state and
 * fill DeviceSettings with details of this app and device.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralverio.companionutil.api.BaseUrlClient;
import com.ralverio.companionutil.api.BaseUrlResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ConnectionChecker {
    private static final String tag = "v";

    /**
     * Set by onServiceConnected and cleared on disconnect or unbind; while it is null,
     * openConnection and unbind throw and bind starts a new binding.
     */
    private ServerRegistry service;
    /**
     * Callback saved by bindService while the connection is pending; a second bindService call
     * before the connection arrives replaces it, so the first callback is never notified.
     */
    private ResultCallback pendingCallback;
    private Activity activity;
    /**
     * Target for forwarded events; unbind clears it, after which the listener drops events.
     */
    private Handler handler;
    public static String label;
    private int flags;

    public ConnectionChecker(int flags) {
        this.service = null;
        this.activity = null;
        this.handler = null;
        this.flags = 0;
        this.flags = flags;
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when Build.PRODUCT contains "google_sdk" or starts with "sdk"; for example
     * "sdk_gphone_x86" passes the second test.
     */
    static boolean isEmulator() {
        if (Build.PRODUCT.contains("google_sdk")) {
            return true;
        }
        else {
            if (Build.PRODUCT.startsWith("sdk")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the stored activity and handler on every call, even when a service is already held,
     * and starts a binding only if none exists. True means the service is already connected or
     * Android accepted the request and onServiceConnected runs later; false means the request was
     * refused.
     */
    private boolean bind(Activity activity, Handler param1) {
        DisplayScale.initialize(activity.getApplicationContext());
        this.setActivity(activity);
        this.handler = param1;
        if (this.service == null) {
            Intent intent = new Intent(activity, CompanionUtilSessionService.class);
            intent.putExtra("KEY_IS_SYSTEM_COMPANION", false);
            boolean bound = activity.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            return bound;
        }
        else {
            return true;
        }
    }

    /**
     * True when the active network is of type 1 (ConnectivityManager.TYPE_WIFI) and connected, or
     * when isEmulator holds; with no active network, networkInfo is null and only the emulator
     * check decides.
     */
    static boolean isWifiOrEmulator(Context context) {
        android.net.NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean result;
        if ((networkInfo == null || networkInfo.getType() != 1 || !networkInfo.isConnected())) {
            if (!isEmulator()) {
                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    // Joins base and sub URL with exactly one slash between them
    private String buildUrl(String baseUrl, String subUrl) {
        String url;
        StringBuilder url2 = new StringBuilder();
        if (baseUrl.endsWith("/")) {
            if (subUrl.startsWith("/")) {
                url = url2.append(baseUrl).append(subUrl.substring(1)).toString();
            } else {
                url = url2.append(baseUrl).append(subUrl).toString();
            }
        }
        else if (subUrl.startsWith("/")) {
                url = url2.append(baseUrl).append(subUrl).toString();
        } else {
            url = url2.append(baseUrl).append("/").append(subUrl).toString();
        }

        return url;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            CompanionLog.warning(tag, "onServiceConnected");
            // The binder must be CompanionUtilSessionService's SessionServiceBinder; any other
            // IBinder makes this cast throw ClassCastException.
            ConnectionChecker.this.service = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (ConnectionChecker.this.service == null) {
                CompanionLog.error(tag, "getService() is failed");
                return;
            }
            ConnectionChecker.this.service.addListener(ConnectionChecker.this.listener);
            // Completes a bindService call that was waiting because the service was not yet
            // connected; the callback fires once and is then cleared.
            if (ConnectionChecker.this.pendingCallback != null) {
                ConnectionChecker.notifyCallback(ConnectionChecker.this.pendingCallback, -1);
                ConnectionChecker.this.pendingCallback = null;
            }
        }

        // Android calls this when the connection is lost, not after unbindService; the binding
        // remains, so onServiceConnected can run again and re-register the listener.
        public void onServiceDisconnected(ComponentName name) {
            CompanionLog.warning(tag, "onServiceDisconnected");
            if (ConnectionChecker.this.service != null) {
                ConnectionChecker.this.service.removeListener(ConnectionChecker.this.listener);
                ConnectionChecker.this.service = null;
            }
        }
    };

    /**
     * A null callback is ignored; each notification goes through a new CallbackPoster.
     */
    private static void notifyCallback(ResultCallback callback, int status) {
        if (callback != null) {
            new CallbackPoster(callback).notifyListener(status);
        }
    }

    /**
     * True for any connected active network, whatever its type; false when there is no active
     * network.
     */
    static boolean isNetworkConnected(Context context) {
        android.net.NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean result = (info != null) && (info.isConnected());
        return result;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * Fills the DeviceSettings singleton: port 4097, host from getAppLabel, name from the OS
     * release string, model as manufacturer and model joined by a slash ("Maker" and "Phone1" give
     * "Maker/Phone1"), app type from the package name, and credential from versionName.
     */
    static void initClientInfo(Context context) {
        DeviceSettings deviceSettings = DeviceSettings.getInstance();
        deviceSettings.setPort(4097);
        String label = getAppLabel(context);
        deviceSettings.setHost(label);
        deviceSettings.setName(Build.VERSION.RELEASE);
        String model = Build.MANUFACTURER + '/' + Build.MODEL;
        deviceSettings.setModel(model);
        String packageName = context.getPackageName();
        deviceSettings.setAppType(packageName);
        // A NameNotFoundException is swallowed, so the credential keeps whatever value
        // DeviceSettings already had.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            String versionName = info.versionName;
            deviceSettings.setCredential(versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Starts from the application label and replaces it with the label of the first launcher
     * activity found in this package, if there is one.
     */
    private static String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String into = context.getPackageName();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String label = applicationInfo.loadLabel(packageManager).toString();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(into);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : activities) {
            if (resolveInfo.activityInfo.packageName.equals(into)) {
                label = resolveInfo.activityInfo.loadLabel(packageManager).toString();
                break;
            }
        }

        return label;
    }

    /**
     * Requires a connected service: if bindService was called but onServiceConnected has not run
     * yet, service is still null and this throws. The binding is released through the activity
     * stored by bind.
     */
    private void unbind() {
        if (this.service == null) {
            throw new CompanionUtilRuntimeException("not exist bind service");
        }

        this.getActivity().unbindService(this.connection);
        // Removed here because Android does not call onServiceDisconnected after an explicit
        // unbindService.
        this.service.removeListener(this.listener);
        this.service = null;
        this.setActivity(null);
        this.handler = null;
    }


    /**
     * Reports -1 at once when a connected service already exists and 2 at once when Android
     * refuses the bind; otherwise it reports nothing now, and onServiceConnected later sends -1 to
     * the stored pendingCallback.
     */
    public void bindService(Activity activity, Handler handler, ResultCallback callback) {
        CompanionLog.warning(tag, "bindService(callback) call");
        int status = 0;
        if (this.bind(activity, handler)) {
            ServerRegistry service = this.service;
            if (service != null) {
                status = -1;
            } else {
                this.pendingCallback = callback;
                return;
            }
        }
        else {
            status = 2;
        }
        notifyCallback(callback, status);
    }

    /**
     * Reports -1 synchronously after unbind; when nothing is bound, unbind throws first and the
     * callback is not notified.
     */
    public void unbindService(ResultCallback callback) {
        CompanionLog.warning(tag, "unbindService(callback) call");
        this.unbind();
        notifyCallback(callback, -1);
    }


    // Forwards session service events to the handler as messages
    private final EventListener listener = new EventListener() {
        public void onEvent(int event, Object msg) {
            CompanionLog.warning(tag, "onResultReady recv[" + event + "]");
            // Mapping: event 8 gives what 512, 14 gives 513 and carries msg as obj, 20 gives 514,
            // and 21 gives 515; other events are ignored, and a null handler drops the event.
            switch (event) {
                case 8:
                    if (ConnectionChecker.this.handler == null){
                        return;
                    }

                    Message message = ConnectionChecker.this.handler.obtainMessage();
                    message.what = 512;
                    message.obj = null;
                    ConnectionChecker.this.handler.sendMessage(message);
                    break;
                case 14:
                    if (ConnectionChecker.this.handler == null) {
                        return;
                    }

                    Message message2 = ConnectionChecker.this.handler.obtainMessage();
                    message2.what = 513;
                    message2.obj = msg;
                    ConnectionChecker.this.handler.sendMessage(message2);
                    break;
                case 20:
                    if (ConnectionChecker.this.handler == null) {
                        return;
                    }
                    Message message3 = ConnectionChecker.this.handler.obtainMessage();
                    message3.what = 514;
                    message3.obj = null;
                    ConnectionChecker.this.handler.sendMessage(message3);

                    break;
                case 21:
                    if (ConnectionChecker.this.handler == null) {
                        return;
                    }
                    Message message4 = ConnectionChecker.this.handler.obtainMessage();
                    message4.what = 515;
                    message4.obj = null;
                    ConnectionChecker.this.handler.sendMessage(message4);

                    break;
                default:
                    break;

            }

        }
    };

    public HttpURLConnection openConnection(String key, String urlString) throws IOException {
        if (this.service == null) {
            throw new CompanionUtilRuntimeException("not exist bind service");
        }

        TokenStore tokenStore = TokenStore.getInstance();
        if (tokenStore.hasToken()) {
            // Base URLs are cached per key, so only the first call for a key reaches the network.
            KeyValueCache cache = KeyValueCache.getInstance();
            URL url = null;
            String uri = cache.getValue(key);
            if (uri != null) {
                uri = buildUrl(uri, urlString);
                url = new URL(uri);
            } else {
                // fetchBaseUrl makes a blocking HTTPS request, so a call with an uncached key must
                // not run on the Android main thread, which rejects network I/O with
                // NetworkOnMainThreadException.
                BaseUrlClient client = new BaseUrlClient(new AccessTokenLoader().getAccessToken(this.getActivity()));
                BaseUrlResult result = client.fetchBaseUrl(tokenStore.getAccessToken(), key);
                if (result == null) {
                    return null;
                }

                cache.putValue(key, result.url);
                uri = buildUrl(result.url, urlString);
                url = new URL(uri);
            }

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection != null) {
                // 0x7530 is 30000 milliseconds, used for both the connect and read timeouts.
                connection.setConnectTimeout(0x7530);
                connection.setReadTimeout(0x7530);
                // The token is read from TokenStore again, so each connection carries the current
                // token.
                connection.setRequestProperty("Authorization", "Bearer " + tokenStore.getAccessToken());
            }

            return connection;
        } else {
            throw new AccessTokenException("not exist access token");
        }
    }

}
