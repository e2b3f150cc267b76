package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInConsole;

/**
 * The console host, plus the host's part around the library's own screens: the screens that a
 * screen starts run, and their results handed back, as Android would.
 */
class ScreenHost extends ConsoleHost {
    final Application app = RuntimeEnvironment.getApplication();
    /** Login results (event 0) as "0 result". */
    final List<String> events = new CopyOnWriteArrayList<>();

    ScreenHost() throws Exception {
        // The progress views start their next run as one ends, so frames come only as the clock
        // goes on, not all at once.
        ShadowChoreographer.setPaused(true);
        // Event 0, the login result, is kept as "0 <result>", e.g. "0 0"; every other event is
        // kept as its number alone.
        session.addListener((event, data) -> events.add(event + (data instanceof ResultOptionMessage
                ? " " + ((ResultOptionMessage) data).getResult() : "")));
    }

    /** The Wi-Fi connected, or no network at all. */
    static void network(Application app, boolean wifi) {
        // Without Wi-Fi the active network is null, not a disconnected one.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(!wifi ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Logs in to the stand-in as the connection service does, and waits for this login result. */
    void login(String result) throws Exception {
        ConnectionChecker.initClientInfo(app);
        ConcurrentHashMap<String, Object> selected = new ConcurrentHashMap<>();
        // Stored under the "ServerData" key with status 1, the status discovery gives an awake
        // console.
        selected.put("ServerData", new CompanionUtilServerData("guid", StandInConsole.HOST_NAME, "127.0.0.1",
                console.tcpPort(), 1));
        // Command 1 must come first, since command 3 gets no argument of its own.
        session.queryStrings(1, selected);
        session.queryStrings(3, null);
        waitFor(() -> events.contains("0 " + result));
        // Packet type 30 is the login request, as SessionProtocolTest checks.
        console.awaitPacket(30, 1000);
    }

    <A extends Activity> ActivityController<A> start(Class<A> type, Intent intent) {
        // The choreographer is paused, so the clock moves on 20 ms to let the new screen's frames
        // and posted work run.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        advance(Duration.ofMillis(20));
        return controller;
    }

    /** The screen that this one started for a result with this request code, started. */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> child(ActivityController<?> parent, int requestCode) throws Exception {
        ShadowActivity shadow = shadowOf(parent.get());
        // The parent may start the child from posted work, so this polls instead of peeking once.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        // The child is built as the class its intent names, so the real screen runs.
        Class<Activity> type = (Class<Activity>) Class.forName(next.intent.getComponent().getClassName());
        return start(type, next.intent);
    }

    /** Waits for the started screen to finish, closes it and hands its result to its parent. */
    void answer(ActivityController<?> parent, ActivityController<?> child) throws Exception {
        waitFor(() -> child.get().isFinishing());
        ShadowActivity shadow = shadowOf(child.get());
        // The child's own start intent identifies the request, so the parent gets the matching
        // request code.
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        child.pause().stop().destroy();
        advance(Duration.ofMillis(20));
    }

    /** The dialog a screen shows, once it shows. */
    Dialog dialog() throws Exception {
        // Until the new dialog shows, the latest dialog may belong to an earlier screen, hence the
        // isShowing check.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Override
    public void close() {
        super.close();
        // Clears the session state singleton after the host closes, so the next test starts empty.
        CompanionSessionState.getInstance().reset();
    }
}
