package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralverio.companionutil.api.AccountInfo;
import com.ralverio.companionutil.api.UserInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInConsole;

/**
 * Test helper doing the host's part around the library's screens: a Wi-Fi that is this machine,
 * the stand-in console, a signed-in user, the session service handed to whoever binds it, and the
 * screens that a screen starts for a result run and answered as Android would.
 */
class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final StandInConsole console;
    final CompanionUtilSessionService service;
    /** Session events, as "event result" for login results (event 0). */
    final List<String> events = new CopyOnWriteArrayList<>();
    private final Intent bind;

    ScreenHost() throws Exception {
        // The progress views start their next run as one ends, so frames come only as the clock
        // goes on (step), not all at once.
        ShadowChoreographer.setPaused(true);
        console = new StandInConsole(0);
        ServerDiscoverer.discoveryPort = console.udpPort();
        wifiOfThisMachine(app);

        // what a sign-in leaves behind
        AccountInfo account = new AccountInfo();
        account.accountId = "access-token";
        account.accountType = "3600";
        TokenStore.getInstance().setToken(account);
        UserInfo user = new UserInfo();
        user.accountId = "7340000000000000001";
        CompanionSessionState.getInstance().setInfo(user);

        bind = new Intent(app, CompanionUtilSessionService.class);
        service = Robolectric.buildService(CompanionUtilSessionService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CompanionUtilSessionService.class), service.onBind(bind));
        service.addListener((event, data) -> events.add(event + (data instanceof ResultOptionMessage
                ? " " + ((ResultOptionMessage) data).getResult() : "")));
    }

    /** A connected Wi-Fi whose address and broadcast address are this machine's loopback. */
    static void wifiOfThisMachine(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        network(app, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The Wi-Fi connected, or no network at all. */
    static void network(Application app, boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(!wifi ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Logs in to the stand-in as the connection service does, and waits for the login result. */
    void login(String result) {
        ConnectionChecker.initClientInfo(app);
        ConcurrentHashMap<String, Object> selected = new ConcurrentHashMap<>();
        selected.put("ServerData", new CompanionUtilServerData("guid", StandInConsole.HOST_NAME, "127.0.0.1",
                console.tcpPort(), 1));
        service.queryStrings(1, selected);
        service.queryStrings(3, null);
        until(() -> events.contains("0 " + result));
        try {
            console.awaitPacket(30, 1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a frame's time. */
    void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds (real threads answer meanwhile). */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; events " + events);
            }
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass on the main looper's clock (a screen's timers). */
    void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <A extends Activity> ActivityController<A> start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        step();
        return controller;
    }

    /** The screen that this one started for a result with this request code, started. */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> child(ActivityController<?> parent, int requestCode) throws Exception {
        ShadowActivity shadow = shadowOf(parent.get());
        until(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        Class<Activity> type = (Class<Activity>) Class.forName(next.intent.getComponent().getClassName());
        return start(type, next.intent);
    }

    /** Waits for the started screen to finish, closes it and hands its result to its parent. */
    void answer(ActivityController<?> parent, ActivityController<?> child) {
        until(() -> child.get().isFinishing());
        ShadowActivity shadow = shadowOf(child.get());
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        child.pause().stop().destroy();
        step();
    }

    /** The dialog a screen shows, once it shows. */
    Dialog dialog() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    void close() {
        service.onUnbind(bind);
        service.onDestroy();
        console.close();
        TokenStore.getInstance().clear();
        CompanionSessionState.getInstance().reset();
    }
}
