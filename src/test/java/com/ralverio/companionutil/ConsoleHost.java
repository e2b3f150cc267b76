package com.ralverio.companionutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.ralverio.companionutil.api.AccountInfo;
import com.ralverio.companionutil.api.UserInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInConsole;

/**
 * Test helper doing the host's part for the console feature screens: a Wi-Fi that is this machine,
 * the stand-in console, a signed-in user, the library's session and second-screen services created
 * and handed to whoever binds them as Android would, and the session logged in to the stand-in as
 * the home screen's connect leaves it.
 */
public class ConsoleHost {
    public final StandInConsole console;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Service> services = new ArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    final ServerRegistry session;

    public ConsoleHost() throws Exception {
        console = new StandInConsole(0);
        ServerDiscoverer.discoveryPort = console.udpPort();
        wifiOfThisMachine(app);

        // What a sign-in leaves behind.
        AccountInfo account = new AccountInfo();
        account.accountId = "access-token";
        account.accountType = "3600";
        // 3,600,000 ms puts the expiry one hour after the test starts.
        account.expiry = System.currentTimeMillis() + 3600000L;
        AccountManager.getInstance().setActiveSession(account);
        UserInfo user = new UserInfo();
        user.accountId = "7340000000000000001";
        user.onlineId = "me";
        user.region = "US";
        AccountManager.getInstance().setServerParam(user);

        // The session service is bound first and its binder is unwrapped into the ServerRegistry.
        // The listener is added only once that registry exists.
        session = ((CompanionUtilSessionService.SessionServiceBinder) bindable(CompanionUtilSessionService.class)).getService();
        bindable(SecondScreenService.class);
        session.addListener((event, obj) -> events.add(event + " " + obj));
    }

    /** A Wi-Fi that is this machine (127.0.0.1, mask 255.255.255.255): discovery finds the stand-in. */
    public static void wifiOfThisMachine(Application app) {
        // The permission is granted before the Wi-Fi state is read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Creates a service and hands its binder to whoever binds it, as the system does. */
    private IBinder bindable(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        services.add(service);
        IBinder binder = service.onBind(new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
        return binder;
    }

    /** Finds the stand-in and logs in to it, then waits for its second-screen status (event 6). */
    public void login() throws Exception {
        CompanionUtilServerData[] found = new CompanionUtilServerData[1];
        // A one-slot array, because the lambda can only capture effectively final locals. Event 9
        // carries the server data found.
        session.addListener((event, obj) -> {
            if (event == 9) {
                found[0] = (CompanionUtilServerData) obj;
            }
        });
        session.queryStrings(21, null);
        waitFor(() -> found[0] != null);
        // Order matters: 1 needs the found server data, so it runs only after event 9. Login (3)
        // is last.
        session.queryStrings(22, null);
        ConcurrentHashMap<String, CompanionUtilServerData> select = new ConcurrentHashMap<>();
        select.put("ServerData", found[0]);
        session.queryStrings(1, select);
        session.queryStrings(3, null);
        waitFor(() -> events.toString().contains("6 "));
    }

    /** Runs the main looper, its clock going with the stand-in's, until the condition holds. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Unlike AppHost.waitFor, each round moves the looper clock 50 ms, so delayed messages
            // fall due as real time passes. 100 rounds give 5 s on both clocks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; session events: " + events);
    }

    /** Lets the screens' timers run for this long. */
    public void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    public void close() {
        // Reverse order of creation. Nothing is unbound here, since no manager is bound.
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).onUnbind(null);
            services.get(i).onDestroy();
        }
        console.close();
        TokenStore.getInstance().clear();
    }
}
