package com.ralverio.mobile2ndscreen;

import android.content.ComponentName;
import android.content.Intent;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.ConnectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README, "Start"), run by name: mvn test -Dtest=StartExample. It starts the
 * stand-ins, launches the manifest's launcher activity (or -Dstart.activity=class, with the extras
 * -Dstart.extras=key=value,...; the library's user profile set first, as the app does), follows the activities the app starts and prints what each screen
 * shows, then presses the controls named in -Dstart.press (labels, comma-separated: the home page's
 * buttons, or a button of the screen or dialog in front; default "Sign in,Search,Connect"),
 * letting the app run -Dstart.wait milliseconds after the start and each press (default 8000: a
 * discovery, also the one before a connection, runs 5 s).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        StartHost host = new StartHost(System.out);
        long wait = Long.getLong("start.wait", 8000);
        try {
            String activity = System.getProperty("start.activity");
            Intent launch = activity == null ? host.launcherIntent()
                    : new Intent().setComponent(new ComponentName(host.app, activity));
            // An empty property gives one empty entry, which is skipped for lack of "=". The split
            // limit of 2 keeps "a=b=c" as key "a" and value "b=c". Values of digits with an
            // optional minus go in as int extras, anything else as strings.
            for (String extra : System.getProperty("start.extras", "").split(",")) {
                String[] pair = extra.split("=", 2);
                if (pair.length == 2 && pair[1].matches("-?\\d+")) {
                    launch.putExtra(pair[0], Integer.parseInt(pair[1]));
                } else if (pair.length == 2) {
                    launch.putExtra(pair[0], pair[1]);
                }
            }
            // Only for a named activity: through the launcher, the app sets the profile itself.
            if (activity != null) {
                // what the library's host app sets before it starts the library's screens (the
                // app's ConnectManager does, with its client info)
                CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
                info.setClientId(ConnectManager.getClientInfoFromNDK(2));
                info.setClientSecret(ConnectManager.getClientInfoFromNDK(3));
                info.setScope("user:account.get");
                AccountManager.getInstance().setUserProfile(info);
            }
            host.start(launch);
            host.settle(wait);
            String press = System.getProperty("start.press", "Sign in,Search,Connect");
            // An empty -Dstart.press presses nothing. Splitting "" would give one empty label,
            // which no control matches.
            for (String label : press.isEmpty() ? new String[0] : press.split(",")) {
                host.press(label.trim());
                host.settle(wait);
            }
        } finally {
            host.close();
        }
    }
}
