package com.ralverio.mobile2ndscreen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.CompanionUtilSessionService;
import com.ralverio.companionutil.ConnectService;
import com.ralverio.companionutil.ConsoleHost;
import com.ralverio.companionutil.SecondScreenService;
import com.ralverio.companionutil.ServerDiscoverer;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInConsole;
import stubs.sso.SignInServer;
import stubs.web.WebServices;

/**
 * The host's part around the app under Robolectric, for the start example and the start tests:
 * the stand-ins on this machine (sign-in server, web services, console) reached through settings,
 * a device whose Wi-Fi is this machine, the library's services bound as Android binds them, and an
 * activity stack that starts each activity the app starts, passes on results and new intents, and
 * prints what each screen shows. On the home page it sends the page's own commands, as the WebView
 * does when the page calls alert(), and keeps the page's answers.
 */
public class StartHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SignInServer signIn;
    public final WebServices web;
    public final StandInConsole console;
    /** The page's answers, e.g. "setNativeVersion('1.0.0')". */
    public final List<String> answers = new ArrayList<String>();
    /** The intents that went to other apps. */
    public final List<Intent> outside = new ArrayList<Intent>();
    /** The activities the app started, by class name. */
    public final List<String> started = new ArrayList<String>();
    /** Activities (class names) that are noted when started, and not opened. */
    public final java.util.Set<String> leaveClosed = new java.util.HashSet<String>();
    /** The values of the page's input fields that the user typed or the page filled in. */
    public final Map<String, String> fields = new HashMap<String, String>();

    private final PrintStream out;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Service> services = new ArrayList<Service>();
    /** For each activity started for a result: the activity that asked, and the intent it started. */
    private final Map<Activity, Request> requests = new HashMap<Activity, Request>();
    private String page;
    private String lastScript;
    private Dialog lastDialog;
    private Activity anyActivity;
    private final Map<WebView, String> browsed = new HashMap<WebView, String>();

    private static final class Request {
        final Activity caller;
        final Intent intent;

        Request(Activity caller, Intent intent) {
            this.caller = caller;
            this.intent = intent;
        }
    }

    public StartHost(PrintStream out) throws Exception {
        this.out = out;
        signIn = SignInServer.start();
        web = WebServices.start(signIn);
        web.useAsHttpsProxy();
        web.trustInThisJvm();
        console = new StandInConsole(0);
        ServerDiscoverer.discoveryPort = console.udpPort();
        // Values given with -D are kept.
        setDefault("standin.clientInfo.2", "standin-client");
        setDefault("standin.clientInfo.3", "standin-secret");
        setDefault("standin.environment", "np");

        // the loading animations restart themselves at each end: frames run as the clock moves
        ShadowChoreographer.setPaused(true);

        // a device whose Wi-Fi is this machine
        ConsoleHost.wifiOfThisMachine(app);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

        // its WebView
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.chrome";
        webView.versionName = "120.0.1";
        webView.applicationInfo = new ApplicationInfo();
        webView.applicationInfo.packageName = webView.packageName;
        shadowOf(app.getPackageManager()).installPackage(webView);

        bindable(CompanionUtilSessionService.class);
        bindable(SecondScreenService.class);
        bindable(ConnectService.class);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** Creates the service and hands its binder to whoever binds it, as the system does. */
    private void bindable(Class<? extends Service> type) {
        // One instance per service, bound once: every bind of this intent gets the same binder.
        Service service = Robolectric.buildService(type).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }

    /** The manifest's launcher activity, as the home screen of the device starts it. */
    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the activity of the intent as the system would, and follows what it starts. */
    public void start(Intent intent) {
        follow(intent, -1);
        // 300 ms lets the first screen's posted work run.
        settle(300);
    }

    private void follow(Intent intent, int requestCode) {
        // Implicit intents are resolved. Any that land outside this package are only recorded, and
        // sign-in pages among them are browsed.
        if (intent.getComponent() == null) {
            android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
                print("  -> outside the app: " + intent);
                outside.add(intent);
                browseSignInPage(intent);
                return;
            }
            intent.setClassName(app, target.activityInfo.name);
        }
        String name = intent.getComponent().getClassName();
        started.add(name);
        // Listed in started but never put on the stack, so it neither runs nor answers.
        if (leaveClosed.contains(name)) {
            print("== " + name + " (not opened here)");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.get(stack.size() - 1));
            }
        }
        int clearTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        boolean reorder = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        // CLEAR_TOP alone does not match here and builds a new instance. Both flags, or
        // REORDER_TO_FRONT, reuse a live instance. Finishing ones are passed over.
        if (reorder || (intent.getFlags() & clearTop) == clearTop) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()) {
                    print("== " + c.get().getClass().getSimpleName() + " (new intent)");
                    if (reorder) {
                        stack.remove(c);
                        pauseTop();
                        stack.add(c);
                    }
                    // After a reorder the reused one is already on top, and nothing is closed.
                    // Otherwise everything above it is closed.
                    while (top() != c.get()) {
                        close(stack.get(stack.size() - 1));
                    }
                    // The reused activity gets onNewIntent; request and FORWARD_RESULT are ignored
                    // on this path.
                    c.newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        // an activity started for a result answers the one that started it; with FORWARD_RESULT it
        // answers the request of that one instead
        Request request = requestCode >= 0 && top() != null ? new Request(top(), intent)
                : (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 ? requests.remove(top()) : null;
        // The one below is paused and stopped before the new one is built.
        pauseTop();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            stack.add(c);
            anyActivity = c.get();
            if (request != null) {
                // Registered before setup: an activity that finishes in onCreate still finds its
                // request when step closes it.
                requests.put(c.get(), request);
            }
            print("== " + type.getSimpleName() + (requestCode >= 0 ? " (for result " + requestCode + ")" : ""));
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Nothing is printed for an activity that finished during setup.
        describe(top());
    }

    /**
     * The device's browser on a page of the sign-in server (one for a client, as the sign-in and
     * sign-out pages are): the page sends the user back to the app, or the user comes back.
     */
    private void browseSignInPage(Intent intent) {
        android.net.Uri uri = intent.getData();
        // Only https VIEW intents with a client_id count as sign-in pages. Anything else stays in
        // outside.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null || !"https".equals(uri.getScheme())
                || uri.getQueryParameter("client_id") == null) {
            return;
        }
        String location = null;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
            connection.setInstanceFollowRedirects(false);
            location = connection.getHeaderField("Location");
            print("  browser " + uri + " (" + connection.getResponseCode() + ")");
        } catch (Exception e) {
            print("  browser " + uri + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A non-http Location is the app's redirect and re-enters as a VIEW intent. An http(s)
        // redirect, no redirect or a failure counts as the user coming back: the top screen is
        // stopped and restarted.
        if (location != null && !location.startsWith("http")) {
            follow(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(location)), -1);
        } else if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop().restart().resume();
        }
    }

    private void pauseTop() {
        // A finishing top is left alone; step closes it.
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
    }

    private void close(ActivityController<? extends Activity> c) {
        stack.remove(c);
        if (!c.get().isDestroyed()) {
            c.pause().stop().destroy();
        }
    }

    /** Runs the app for this long, in step with real time (its background work is real). */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the app until the condition holds; fails after the time given. */
    public void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the time, so one that already holds returns without
            // a step.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; answers " + answers);
            }
            step();
        }
    }

    /** Waits for the page's answer starting with this text, and returns it. */
    public String answer(String start) {
        // Each answer is consumed once, so a second call with the same start waits for a new one.
        // Returning right after remove keeps the loop clear of concurrent modification.
        String[] found = new String[1];
        await(() -> {
            for (String a : answers) {
                if (a.startsWith(start)) {
                    found[0] = a;
                    answers.remove(a);
                    return true;
                }
            }
            return false;
        }, 20000);
        return found[0];
    }

    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Moving the clock 20 ms per 20 ms slept keeps app time close to wall time. For example,
        // settle(8000) runs at most 400 steps and advances the clock by at most 8 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            // The shadow keeps only the last evaluated script, so the page is checked after every
            // task. Otherwise an answer followed by another in the same drain would be lost.
            watchPage();
        }
        // Robolectric keeps the started intents twice, with and without their request codes
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // This queue is drained in step with the plain one, so each intent gets its own
            // request code, or -1 when none is recorded.
            ShadowActivity.IntentForResult forResult = shadowOf(anyActivity).getNextStartedActivityForResult();
            follow(next, forResult != null ? forResult.requestCode : -1);
        }
        browse(top() == null ? null : top().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            print("  dialog:");
            describe(dialog.getWindow().getDecorView(), "    ");
        }
        // Walks backwards so that removing one entry does not shift the ones still to visit. Only
        // a finishing top answers its caller and resumes the one below. A finishing activity lower
        // down is closed, and its request dropped.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                Request request = requests.remove(c.get());
                close(c);
                print("== " + c.get().getClass().getSimpleName() + " finished");
                if (wasTop && !stack.isEmpty()) {
                    if (request != null && !request.caller.isDestroyed()) {
                        // The result reaches the caller before it is resumed, the order Android
                        // uses for onActivityResult.
                        shadowOf(request.caller).receiveResult(request.intent, shadowOf(c.get()).getResultCode(),
                                shadowOf(c.get()).getResultIntent());
                    }
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
    }

    /**
     * A web screen's WebView does what a browser does with its https page: it loads it, hands a
     * redirect to the screen's WebViewClient (or follows it), and tells the client the page is
     * shown.
     */
    private void browse(View view) {
        // The home page's WebView is driven by watchPage, not fetched here.
        if (view instanceof WebView && view != pageView()) {
            WebView webView = (WebView) view;
            String url = shadowOf(webView).getLastLoadedUrl();
            // put returns the previous URL, so each WebView fetches a URL once. Loading the same
            // URL again does not fetch it again.
            if (url != null && url.startsWith("https://") && !url.equals(browsed.put(webView, url))) {
                WebViewClient client = shadowOf(webView).getWebViewClient();
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(url).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    int status = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    print("  web page " + url + " (" + status + ")");
                    if (location != null) {
                        // When the client does not take the redirect, loadUrl changes the last
                        // loaded URL, and the next step fetches it.
                        if (!client.shouldOverrideUrlLoading(webView, location)) {
                            webView.loadUrl(location);
                        }
                    } else {
                        client.onPageStarted(webView, url, null);
                        client.onPageFinished(webView, url);
                    }
                } catch (Exception e) {
                    print("  web page " + url + ": " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                browse(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The home page's WebView: what it evaluates are the page's answers. */
    public WebView pageView() {
        Activity activity = top();
        View view = activity == null ? null : activity.findViewById(R.id.main_webview);
        return view instanceof WebView ? (WebView) view : null;
    }

    private void watchPage() {
        WebView view = pageView();
        if (view == null) {
            return;
        }
        String url = shadowOf(view).getLastLoadedUrl();
        if (url != null && url.startsWith("file:///android_asset/") && !url.equals(page)) {
            page = url;
            print("  page " + url);
            // the page's onload calls
            Matcher onload = Pattern.compile("window\\.onload = function \\(\\) \\{(.*?)\\};", Pattern.DOTALL).matcher(pageSource());
            if (onload.find()) {
                Matcher call = Pattern.compile("call\\(\"([^\"]*)\"\\)").matcher(onload.group(1));
                while (call.find()) {
                    send(call.group(1));
                }
            }
        }
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // Compared by reference: the shadow returns the same string object until something new is
        // evaluated.
        if (script != null && script != lastScript) {
            lastScript = script;
            // For example "javascript:if (nativeCommand) {
            // nativeCommand.setNativeVersion('1.0.0')}" becomes "setNativeVersion('1.0.0')".
            String answer = script.replaceFirst("^javascript:if \\(nativeCommand\\) \\{ nativeCommand\\.", "").replaceFirst("\\}$", "");
            answers.add(answer);
            print("  <- " + answer);
            Matcher hostId = Pattern.compile("\"host-id\":\"([^\"]*)\"").matcher(answer);
            if (answer.startsWith("setOrbisInfo") && hostId.find()) {
                // the page fills its Console field with the first console
                fields.put("hostId", hostId.group(1).replace("\\/", "/"));
            }
        }
    }

    private String pageSource() {
        try (InputStream in = app.getAssets().open(page.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a command as the page does: alert("scecompcall://" + command). */
    public boolean send(String command) {
        return send(page, command);
    }

    /** The same from a page at this URL. */
    public boolean send(String pageUrl, String command) {
        WebView view = pageView();
        print("  -> " + command);
        JsResult result = new JsResult(r -> {
        });
        return shadowOf(view).getWebChromeClient().onJsAlert(view, pageUrl, "scecompcall://" + command, result);
    }

    /**
     * Presses the control with this label: a button of the home page (its command, filled from the
     * page's fields), or else a view of the top dialog or screen showing this text.
     */
    public void press(String label) {
        // && binds before ||: the page is shown and either no dialog was seen or the last one is
        // gone.
        if (pageView() != null && lastDialog == null || pageView() != null && !lastDialog.isShowing()) {
            Matcher button = Pattern.compile("<button data-call=\"([^\"]*)\">" + Pattern.quote(label) + "</button>")
                    .matcher(pageSource());
            if (button.find()) {
                send(fill(button.group(1).replace("&amp;", "&")));
                settle(100);
                return;
            }
        }
        View root = lastDialog != null && lastDialog.isShowing() ? lastDialog.getWindow().getDecorView()
                : top().getWindow().getDecorView();
        View view = find(root, label);
        if (view == null) {
            throw new IllegalArgumentException("no control \"" + label + "\" on " + top().getClass().getSimpleName());
        }
        print("  [" + label + "] pressed");
        // a row of a list is pressed through its list
        View row = view;
        // Climbs to the child of the nearest AdapterView. A row goes through performItemClick so
        // the list's item listener runs, which a click on the row view would not call.
        while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle(100);
    }

    private String fill(String template) {
        String source = pageSource();
        // {id} is URL-encoded and [id] goes in raw. The value comes from fields, else from the
        // input's value attribute, else "". For example, a hostId of "a b/c" fills {hostId} with
        // "a%20b%2Fc".
        Matcher m = Pattern.compile("\\{(\\w+)\\}|\\[(\\w+)\\]").matcher(template);
        StringBuffer filled = new StringBuffer();
        while (m.find()) {
            String id = m.group(1) != null ? m.group(1) : m.group(2);
            String value = fields.get(id);
            if (value == null) {
                Matcher input = Pattern.compile("<input id=\"" + id + "\" value=(?:'([^']*)'|\"([^\"]*)\")").matcher(source);
                value = !input.find() ? "" : input.group(1) != null ? input.group(1) : input.group(2);
            }
            if (m.group(1) != null) {
                value = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
            }
            // Quoted so that "$" or "\" in a value is taken literally.
            m.appendReplacement(filled, Matcher.quoteReplacement(value));
        }
        m.appendTail(filled);
        return filled.toString();
    }

    private static View find(View view, String text) {
        // Only a shown TextView with exactly this text matches; the first in depth order wins.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void describe(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            describe(activity.getWindow().getDecorView(), "  ");
        }
    }

    private void describe(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText().toString();
            print(indent + kind);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    public void close() throws Exception {
        while (!stack.isEmpty()) {
            close(stack.get(stack.size() - 1));
        }
        // Services are torn down in the reverse order of creation.
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).onUnbind(null);
            services.get(i).onDestroy();
        }
        console.close();
        web.close();
        signIn.close();
        // the next start is a fresh one
        AccountManager.getInstance().setActiveSession(null);
        AccountManager.getInstance().setServerParam(null);
    }
}
