/*
 * Drives SsoClient sign-ins from start to end under Robolectric. Each test builds a client over an
 * ordered list of ClientType back ends and starts a sign-in with signInWithPrompt. The test then
 * acts as the screen or browser that the client launches, and waits on the returned
 * AccountManagerFuture. setUp starts a SignInServer used as the HTTPS proxy, registers a Config
 * that hands out the server's client socket factory and the SsoServiceStandIn signature digest,
 * and declares Page and Browser with the package manager. Results arrive through the main looper,
 * so idleUntil keeps running that looper until a condition holds, while the listener records every
 * ClientEvent type and the info of the last one.
 */
package com.draratro.snei.np.android.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.sso.SignInServer;
import stubs.sso.SsoServiceStandIn;

/**
 * The sign-in jobs through SsoClient, DelegateManager and the delegates, against the stand-in
 * sign-in server and SSO service app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsoClientTest {
    /**
     * The redirect URI passed into every sign-in; the in-app test checks that the page intent
     * carries it under "jYf".
     */
    static final String REDIRECT = "com.ralverio.mobile2ndscreen.scecompcall://redirect";

    /** The app's in-app sign-in screen. */
    public static class Page extends AuthWebActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The only view of the screen is a WebView with id 1, and the same id is the first
            // argument to setup; webView() later finds this view by walking the decor view.
            WebView webView = new WebView(this);
            webView.setId(1);
            setContentView(webView);
            setup(1, null, null, savedInstanceState);
            startLoading();
        }
    }

    /** The app's browser screen. */
    public static class Browser extends BrowserActivity {
    }

    /**
     * Service info that answers every host with the one socket factory it was given and reports
     * exactly one accepted signature, the digest passed in setUp.
     */
    static class Config extends SsoServiceInfo {
        private final SSLSocketFactory factory;
        private final String signature;

        Config(SSLSocketFactory factory, String signature) {
            this.factory = factory;
            this.signature = signature;
        }

        @Override
        public SSLSocketFactory getSocketFactory(String host) {
            return factory;
        }

        @Override
        public Set<String> getSignatures() {
            return Collections.singleton(signature);
        }
    }

    private Application app;
    private SignInServer server;
    private Config config;
    private Activity host;
    /**
     * Grows with each event for the whole test and is never cleared, so assertions that compare
     * the full list fail on any extra event.
     */
    private final List<ClientEvent.Type> events = new ArrayList<ClientEvent.Type>();
    private Bundle lastEventInfo;
    /**
     * Keeps only the info of the latest event; the SSO service test reads a nested bundle from it.
     */
    private final ClientEventListener listener = (type, info) -> {
        events.add(type);
        lastEventInfo = info;
    };

    /**
     * The service info is registered before any test builds a client. INTERNET is granted here
     * because the first test shows that a client constructor throws when that permission is
     * denied.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SignInServer.start();
        server.useAsHttpsProxy();
        config = new Config(server.clientSocketFactory(), SsoServiceStandIn.signatureDigest());
        SsoClient.setServiceInfo(config);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        declare(Page.class);
        declare(Browser.class);
        // A plain resumed activity that is passed to each sign-in as the activity that starts it.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Adds the activity under the app's own package to the shadow package manager, so that intents
     * naming Page or Browser refer to a declared activity.
     */
    private void declare(Class<? extends Activity> activity) {
        ActivityInfo info = new ActivityInfo();
        info.name = activity.getName();
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    /**
     * Each type gets a ClientInfo with the same value 5, in the order given; that order is the
     * preference that the back-end choice test checks.
     */
    private SsoClient client(ClientType... types) throws Exception {
        List<ClientInfo> clients = new ArrayList<ClientInfo>();
        for (ClientType type : types) {
            clients.add(new ClientInfo(type, 5));
        }
        return new SsoClient(app, clients, listener);
    }

    private AccountManagerFuture<Bundle> signIn(SsoClient client, boolean prompt) throws Exception {
        // Only the prompt flag varies between tests; the other arguments are fixed strings and the
        // last three are null.
        return client.signInWithPrompt(prompt, host, "entity", "scope", REDIRECT, "client", "secret", null, null, null);
    }

    /**
     * Polls with a 20-second limit. Each round runs all queued main-looper tasks, then sleeps 5 ms
     * so that background threads can post more; fail ends the test once the time has passed. For
     * example, a future that is done after two rounds returns after about 10 ms of sleep.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static <V> V await(AccountManagerFuture<V> future) throws Exception {
        // getResult is called only after isDone holds, so it returns at once instead of waiting on
        // work that still sits in the looper.
        idleUntil(future::isDone);
        return future.getResult();
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        // peek leaves the intent queued, and get then removes it, so the next wait sees only a
        // later start.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private <A extends Activity> ActivityController<A> start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent has to name one; resolve()
        // supplies it for VIEW intents. The activity is then driven through create, start and
        // resume.
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).create().start().resume();
    }

    /** The app's activity that answers a VIEW intent of the browser. */
    private Intent resolve(Intent intent) {
        // resolveActivity returns null when no activity matches, and this line then throws.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        return intent.setClassName(info.packageName, info.name);
    }

    /** What a browser does with the sign-in page: loads it, and returns where it redirects. */
    private String browse(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(server.clientSocketFactory());
        // Redirects are not followed, so the server's Location header is returned; the assertion
        // requires a 302 first.
        connection.setInstanceFollowRedirects(false);
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search in child order that returns the first WebView it finds; the loop
        // stops at once for a view that is not a ViewGroup, and null comes back when there is
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The in-app page as a WebView runs it: it loads the page and follows the redirect. */
    private void runPage(Intent pageIntent, String navigation) throws Exception {
        WebView webView = webView(start(pageIntent).get().getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        // With no navigation given, the URL the page loaded is fetched and its redirect is used. A
        // given navigation skips the server, as the error test does with an error URL.
        if (navigation == null) {
            navigation = browse(url);
        }
        // The navigation is handed to the page's WebViewClient the way a WebView would report it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, navigation);
    }

    @Test
    public void choosesFirstAvailableBackEndAfterPermissionCheck() throws Exception {
        // Before the SSO app is installed, SSO_SERVICE is passed over for the next type in the
        // order; after install it is chosen.
        ClientType[] order = { ClientType.SSO_SERVICE, ClientType.WEB_BROWSER, ClientType.INAPP_WEBVIEW };
        SsoClient client = client(order);
        assertEquals(ClientType.WEB_BROWSER, client.getClientType());
        client.dispose();
        assertEquals(ClientType.INAPP_WEBVIEW, client(ClientType.SSO_SERVICE, ClientType.INAPP_WEBVIEW).getClientType());

        SsoServiceStandIn.install(app, config, server);
        client = client(order);
        assertEquals(ClientType.SSO_SERVICE, client.getClientType());
        client.dispose();

        // With INTERNET denied, the constructor throws AuthorizationCodeData, whose message names
        // the permission.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        try {
            client(order);
            fail();
        } catch (AuthorizationCodeData expected) {
            assertTrue(expected.getMessage().contains(Manifest.permission.INTERNET));
        }
    }

    @Test
    public void preferredBackEndAppearingInvalidatesClient() throws Exception {
        SsoClient client = client(ClientType.SSO_SERVICE, ClientType.WEB_BROWSER);
        assertEquals(ClientType.WEB_BROWSER, client.getClientType());
        SsoServiceStandIn.install(app, config, server);
        // A package-added broadcast for the service's package makes the client report
        // INSTANCE_INVALIDATED exactly once, and every later signIn on it throws SsoException.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + config.getPackageName())));
        idleUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList(ClientEvent.Type.INSTANCE_INVALIDATED), events);
        try {
            signIn(client, false);
            fail();
        } catch (SsoException expected) {
        }
    }

    @Test
    public void inAppPageSignsInAndRefreshTokenIsUsedNextTime() throws Exception {
        SsoClient client = client(ClientType.INAPP_WEBVIEW);
        AccountManagerFuture<Bundle> future = signIn(client, false);
        Intent page = awaitStartedActivity();
        assertEquals(REDIRECT, page.getStringExtra("jYf"));
        runPage(page, null);
        Bundle result = await(future);
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(SignInServer.digest("user1"), result.getString("pl1"));
        assertEquals("user1", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertNotNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        // The first sign-in exchanged an authorization code.
        assertTrue(server.requests.contains("POST /oauth/token authorization_code"));

        // The second sign-in, without prompt, starts no activity, and its last server request is a
        // refresh_token grant.
        result = await(signIn(client, false));
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("POST /oauth/token refresh_token", server.requests.get(server.requests.size() - 1));
    }

    /** The browser screen opens the sign-in page, whose redirect comes back to the app. */
    private void runBrowser(Intent browserIntent) throws Exception {
        ActivityController<Activity> browser = start(browserIntent);
        // The browser screen has started a VIEW intent with the sign-in URL; pausing and stopping
        // the screen follows what happens when the browser takes over.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        browser.pause().stop();

        // The redirect from the server goes out as a VIEW intent to whichever app activity
        // resolves it; resuming the browser screen afterwards leaves it finishing.
        start(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(browse(view.getDataString())))));
        browser.restart().resume();
        assertTrue(browser.get().isFinishing());
        // the redirect receiver brought the browser screen back
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void browserSignsInThroughRedirectReceiver() throws Exception {
        SsoClient client = client(ClientType.WEB_BROWSER);
        AccountManagerFuture<Bundle> future = signIn(client, true);
        runBrowser(awaitStartedActivity());
        Bundle result = await(future);
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(SignInServer.digest("user1"), result.getString("pl1"));
    }

    @Test
    public void refusedRefreshTokenSignsInThroughThePageAgain() throws Exception {
        SsoClient inApp = client(ClientType.INAPP_WEBVIEW);
        AccountManagerFuture<Bundle> future = signIn(inApp, false);
        runPage(awaitStartedActivity(), null);
        assertTrue(await(future).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // Once refresh tokens are refused, a sign-in without prompt still opens the page again and
        // succeeds; the refresh_token request shows that the token was tried first.
        server.refuseRefreshTokens();
        future = signIn(inApp, false);
        runPage(awaitStartedActivity(), null);
        assertTrue(await(future).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertTrue(server.requests.contains("POST /oauth/token refresh_token"));
        inApp.dispose();

        SsoClient browser = client(ClientType.WEB_BROWSER);
        future = signIn(browser, true);
        runBrowser(awaitStartedActivity());
        assertTrue(await(future).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        server.refuseRefreshTokens();
        // The request list is cleared here, so the check below covers only the second browser
        // sign-in.
        server.requests.clear();
        future = signIn(browser, false);
        runBrowser(awaitStartedActivity());
        assertTrue(await(future).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertTrue(server.requests.contains("POST /oauth/token refresh_token"));
    }

    @Test
    public void ssoServiceSignsInWithItsScreenThenResumes() throws Exception {
        SsoServiceStandIn sso = SsoServiceStandIn.install(app, config, server);
        SsoClient client = client(ClientType.SSO_SERVICE);
        AccountManagerFuture<Bundle> future = signIn(client, true);
        // The started activity of the SSO app only needs to be resumed; the future then completes
        // without any page.
        start(awaitStartedActivity());
        Bundle result = await(future);
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(SignInServer.digest("user1"), result.getString("pl1"));

        result = await(signIn(client, false));
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertNull(shadowOf(app).getNextStartedActivity());

        // another account in the SSO app signs this client out
        sso.changeAccount(app, "user2");
        idleUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList(ClientEvent.Type.ACCOUNT_SIGNED_OUT), events);
        // The signed-out event's info holds a bundle under "D7o" whose "pl1" is the first user's
        // digest.
        assertEquals(SignInServer.digest("user1"), lastEventInfo.getBundle("D7o").getString("pl1"));
    }

    @Test
    public void signOutEndsServerSessionAndDropsRefreshToken() throws Exception {
        SsoClient client = client(ClientType.INAPP_WEBVIEW);
        AccountManagerFuture<Bundle> future = signIn(client, false);
        runPage(awaitStartedActivity(), null);
        assertTrue(await(future).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

        // verifyAccount resolves true, the server sees GET /signout, and exactly one
        // ACCOUNT_SIGNED_OUT event is raised.
        assertTrue(await(client.verifyAccount(host, "entity", "client", null, null)));
        assertTrue(server.requests.contains("GET /signout"));
        assertEquals(Arrays.asList(ClientEvent.Type.ACCOUNT_SIGNED_OUT), events);

        // no refresh token is left: the page opens; closing it cancels
        future = signIn(client, false);
        start(awaitStartedActivity()).get().finish();
        // Finishing the page gives the same code that SsoRulesTest expects for an
        // OperationCanceledException.
        assertEquals(0x800F0001, await(future).getInt("9qz"));
    }

    @Test
    public void signInPagesReportErrorAndClose() throws Exception {
        SsoClient client = client(ClientType.INAPP_WEBVIEW);
        AccountManagerFuture<Bundle> future = signIn(client, true);
        // An error URL is handed straight to the page, and the future completes with the result
        // below instead of a sign-in.
        runPage(awaitStartedActivity(), "sneiprls://error?code=102");
        Bundle result = await(future);
        assertFalse(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(0x80130066, result.getInt("9qz"));
        client.dispose();

        client = client(ClientType.WEB_BROWSER);
        future = signIn(client, true);
        ActivityController<Activity> browser = start(awaitStartedActivity());
        browser.pause().stop();
        // A close URL sent while the browser screen is stopped ends the sign-in with this code.
        start(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("sneiprls://close"))));
        assertEquals(0x8F0000FF, await(future).getInt("9qz"));
    }
}
