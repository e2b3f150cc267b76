package com.ralverio.companionutil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ralverio.companionutil.api.AccountInfo;
import com.ralverio.companionutil.api.UserInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import standin.StandInConsole;

/**
 * Test helper doing the host's part around the library: a Wi-Fi that is this machine, the stand-in
 * console, a signed-in user, the library's services created and handed to binders as Android
 * would, and a handler that keeps what the front-ends post.
 */
class AppHost {
    final Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
    final StandInConsole console;
    final Activity activity;
    final List<String> messages = new ArrayList<>();
    /**
     * The callback returns true, so messages stop here. Each is kept as "what obj", and message()
     * matches it by substring: for example "4 " matches a message whose what is 4.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        messages.add(msg.what + " " + msg.obj);
        return true;
    });
    final ConnectManager manager = new ConnectManager();
    private final List<Service> services = new ArrayList<>();
    private final List<android.os.IBinder> binders = new ArrayList<>();

    AppHost() throws Exception {
        console = new StandInConsole(0);
        ServerDiscoverer.discoveryPort = console.udpPort();
        // discoverConnectAndLogIn expects "standin-client" as the user name once logged in.
        System.setProperty("standin.clientInfo.2", "standin-client");
        System.setProperty("standin.clientInfo.3", "standin-secret");

        ConsoleHost.wifiOfThisMachine(app);

        // What a sign-in leaves behind.
        AccountInfo account = new AccountInfo();
        account.accountId = "access-token";
        account.accountType = "3600";
        account.token = "digest-1";
        AccountManager.getInstance().setActiveSession(account);
        UserInfo user = new UserInfo();
        user.accountId = "7340000000000000001";
        AccountManager.getInstance().setServerParam(user);

        // session() reads binders.get(0), so the session service must stay the first one bound.
        bindable(CompanionUtilSessionService.class);
        bindable(SecondScreenService.class);
        bindable(ConnectService.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Creates a service and hands its binder to whoever binds it, as the system does. */
    private void bindable(Class<? extends Service> type) {
        // Each service is created and onBind is called once. The same binder then answers every
        // bind of that intent.
        Service service = Robolectric.buildService(type).create().get();
        services.add(service);
        binders.add(service.onBind(new Intent(app, type)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
                binders.get(binders.size() - 1));
    }

    /** Runs the main looper (and its delayed messages up to the given time) until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds with a 50 ms sleep in each, about 5 s in all, then it fails and lists
        // the messages left. idle() runs only the messages already due, so delayed ones need
        // advance().
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; messages: " + messages);
    }

    void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for a posted message containing this text, and returns it. */
    String message(String text) throws Exception {
        String[] found = new String[1];
        waitFor(() -> {
            for (String m : messages) {
                if (m.contains(text)) {
                    found[0] = m;
                    // The loop returns right after the removal, so the changed list is not
                    // iterated further. Removing the message also keeps a later call with the same
                    // text from matching it again.
                    messages.remove(m);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Binds ConnectManager as HomeActivity does, in the foreground. */
    void bindManager() throws Exception {
        manager.bind(activity, handler);
        // resume() waits until the bind has posted message 4.
        message("4 ");
        manager.resume();
    }

    /** Discovers the stand-in and returns its host id from the page's "Orbis Found" command. */
    String discover(String status) throws Exception {
        manager.discover();
        message("Searching");
        assertNotNull(console.awaitDatagram("SRCH", 3000));
        Thread.sleep(300);
        advance(5);
        String found = message("Orbis Found");
        assertTrue(found, found.contains("\"name\":\"" + StandInConsole.HOST_NAME + "\""));
        assertTrue(found, found.contains("\"status\":\"" + status + "\""));
        // the page's JSON escapes "/" in the Base64 host id
        return found.replaceAll(".*\"host-id\":\"([^\"]*)\".*", "$1").replace("\\", "");
    }

    /** Connects to the stand-in, which answers the confirming search. */
    void connect(String hostId) throws Exception {
        manager.connect(hostId);
        message("Connecting");
        assertNotNull(console.awaitDatagram("SRCH", 3000));
        Thread.sleep(300);
        advance(3);
    }

    void connected() throws Exception {
        connect(discover("Boot"));
        assertNotNull(console.awaitPacket(38, 5000));
        message("Connected");
    }

    ServerRegistry session() {
        return ((CompanionUtilSessionService.SessionServiceBinder) binders.get(0)).getService();
    }

    void close() {
        manager.unbind();
        // Services are torn down in the reverse order of their creation.
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).onUnbind(null);
            services.get(i).onDestroy();
        }
        console.close();
        // Clearing the token store means the next test starts signed out.
        TokenStore.getInstance().clear();
    }
}
