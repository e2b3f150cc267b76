/*
 * Drives SignInTask end to end under Robolectric. setUp starts a local sign-in server and a
 * user-info server built on it, installs the SSO service app and a WebView package, grants
 * internet and sets the client profile; tearDown resets the AuthManager and AccountManager
 * singletons before closing the servers. Each test starts the task from a host activity, usually
 * through run, which plays the SSO sign-in screen when one is expected and pumps the main looper
 * until the callback's extras arrive. The tests check the result code in those extras together
 * with AccountManager's server host and session state.
 */
package com.ralverio.mobile2ndscreen.signin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.SsoClient;
import com.draratro.snei.np.android.sso.client.SsoServiceInfo;
import com.ralverio.companionutil.AccountChangeWatchService;
import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilSessionService;
import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.companionutil.api.SsoAccountManager;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.activity.InAppSigninWebViewActivity;
import com.ralverio.mobile2ndscreen.support.SignInUserStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import stubs.sso.SignInServer;
import stubs.sso.SignInUserProviderStandIn;
import stubs.sso.SsoServiceStandIn;
import stubs.web.UserInfoServer;

/**
 * The sign-in jobs as the app runs them: SignInTask, AuthManager and the SSO client against the
 * SSO service app stand-in, then the user info from the user-info stand-in into AccountManager and
 * AuthManager's account digest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTaskTest {

    /** The SSO service app that the stand-in is, as the app would trust it. */
    public static class TrustedSsoApp extends SsoServiceInfo {
        /**
         * Returns only SsoServiceStandIn.signatureDigest(), so the SSO client accepts the
         * installed app; a failure computing it is rethrown unchecked because the override
         * declares no exceptions.
         */
        @Override
        public Set<String> getSignatures() {
            try {
                return Collections.singleton(SsoServiceStandIn.signatureDigest());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Application app;
    private Activity host;
    private SsoServiceStandIn sso;
    private SignInServer signInServer;
    private UserInfoServer userInfo;
    /**
     * Extras of each task callback in arrival order; run clears the list and returns the first
     * entry.
     */
    private final List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The user-info server is built from the sign-in server, so that one starts first; the
        // user-info server then takes HTTPS traffic as a proxy and is trusted in this JVM.
        signInServer = SignInServer.start();
        userInfo = UserInfoServer.start(signInServer);
        userInfo.useAsHttpsProxy();
        userInfo.trustInThisJvm();
        SsoServiceInfo config = new TrustedSsoApp();
        // The client gets the service info before the SSO app is installed with the same object,
        // so both sides use one signature set.
        SsoClient.setServiceInfo(config);
        sso = SsoServiceStandIn.install(app, config, signInServer);
        // A recent WebView version; checksBeforeSigningInEndTheTaskWithTheirCodes later installs
        // 53.0.2785 and expects result 20.
        installWebView("120.0.1");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // what ConnectManager sets when it connects
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        // This client id reappears as client_id in the in-app page's authorize URL.
        info.setClientId("client");
        info.setClientSecret("secret");
        info.setScope("user:account.get");
        AccountManager.getInstance().setUserProfile(info);
        // setup drives the host activity through to resumed; the canceled-caller test later
        // finishes it.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // AuthManager and AccountManager are shared singletons, so the SSO type, session and
        // server parameters are cleared before the servers close.
        AuthManager.INSTANCE.reset(ClientType.SSO_SERVICE.ordinal());
        AuthManager.INSTANCE.terminate();
        AccountManager.getInstance().setActiveSession(null);
        AccountManager.getInstance().setServerParam(null);
        userInfo.close();
        signInServer.close();
    }

    /**
     * Adds a package whose versionName the task reads as the WebView version.
     */
    private void installWebView(String version) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.chrome";
        webView.versionName = version;
        webView.applicationInfo = new ApplicationInfo();
        webView.applicationInfo.packageName = webView.packageName;
        shadowOf(app.getPackageManager()).installPackage(webView);
    }

    /**
     * Builds the task's request: signout true asks for a sign-out, and launchBrowser false is a
     * silent sign-in that must show no screen.
     */
    private static Bundle request(boolean signOut, boolean launchBrowser) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("signout", signOut);
        bundle.putBoolean("launchBrowser", launchBrowser);
        bundle.putString("npName", "np");
        return bundle;
    }

    /**
     * Polls instead of blocking: each round runs the main looper's pending tasks and sleeps 5 ms
     * so the task's background threads move on, failing after 20 seconds.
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

    /** Runs the task as HomeActivity starts it; the SSO app's sign-in screen, if shown, signs in. */
    private Map<String, Object> run(Bundle bundle, boolean screen) throws Exception {
        // Cleared first so that results.get(0) is this run's callback.
        results.clear();
        // Request code 1; the callback keeps only the extras.
        SignInTask.start(host, (id, code, extras) -> results.add(extras), 1, bundle, false);
        if (screen) {
            // Waits until the task has queued an activity start, then builds the SSO app's sign-in
            // activity from that intent; setup runs it and it signs in.
            idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent intent = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(SsoServiceStandIn.SignInActivity.class, intent).setup();
        }
        idleUntil(() -> !results.isEmpty());
        // No further activity start may be left queued, so a run that opened an unexpected screen
        // fails here.
        assertNull(shadowOf(app).getNextStartedActivity());
        return results.get(0);
    }

    private Map<String, Object> signIn() throws Exception {
        Map<String, Object> result = run(request(false, true), true);
        // Result 1 is a successful sign-in.
        assertEquals(1, result.get("result"));
        return result;
    }

    @Test
    public void signInFetchesUserInfoThenSilentSignInUsesTheSession() throws Exception {
        Map<String, Object> result = signIn();
        // A first sign-in reports the login server type, stores user1's digest as server host and
        // the first user-info token as session id, and makes user1 the current account.
        assertEquals("login", result.get("serverType"));
        assertEquals(SignInServer.digest("user1"), AccountManager.getInstance().getServerHost());
        assertEquals(userInfo.tokens.get(0), AccountManager.getInstance().getSessionId());
        assertTrue(AuthManager.isCurrentAccount(app, SignInServer.digest("user1")));
        assertFalse(AuthManager.isCurrentAccount(app, SignInServer.digest("user2")));

        // HomeActivity records the user; a silent sign-in then needs no screen
        new SignInUserStore(app).signInAndSync(AccountManager.getInstance().getOnlineId(), false);
        assertEquals(1, run(request(false, false), false).get("result"));
        // Two tokens show that the silent run fetched the user info again.
        assertEquals(2, userInfo.tokens.size());
    }

    @Test
    public void signInThroughTheAppsOwnPageAgainstTheSignInServer() throws Exception {
        // the app's own configuration, as ConnectManager sets it (configure applies a change only,
        // so from the sample app's first), with the in-app page as the SSO type tried first (the
        // session service's command 34): the library takes the app's in-app sign-in page
        SsoAccountManager.configure(app, 1);
        SsoAccountManager.configure(app, 0);
        // Resetting with the in-app WebView type makes the task open InAppSigninWebViewActivity
        // instead of the SSO app.
        AuthManager.INSTANCE.reset(ClientType.INAPP_WEBVIEW.ordinal());
        results.clear();
        SignInTask.start(host, (id, code, extras) -> results.add(extras), 1, request(false, true), false);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        WebView webView = Robolectric.buildActivity(InAppSigninWebViewActivity.class, page).setup().get()
                .findViewById(R.id.webview);
        // The page's last loaded URL is the authorize request; its client_id comes from the
        // profile set in setUp.
        Uri authorize = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("client", authorize.getQueryParameter("client_id"));
        assertEquals("com.ralverio.mobile2ndscreen.scecompcall://redirect", authorize.getQueryParameter("redirect_uri"));

        // what the page does: the server signs the user in and redirects
        HttpsURLConnection connection = (HttpsURLConnection) new URL(authorize.toString()).openConnection();
        // Redirects are not followed, so the Location header holds the redirect URL, which the
        // WebView client then handles as the page would.
        connection.setInstanceFollowRedirects(false);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        idleUntil(() -> !results.isEmpty());
        assertEquals(1, results.get(0).get("result"));
        // The code from the redirect was exchanged at the token endpoint with the
        // authorization_code grant.
        assertTrue(signInServer.requests.contains("POST /oauth/token authorization_code"));
        assertEquals(SignInServer.digest("user1"), AccountManager.getInstance().getServerHost());
    }

    @Test
    public void signInAsAnotherUserThenSignOut() throws Exception {
        signIn();
        // With no device account and user2 set, the SSO screen signs in as user2.
        sso.deviceAccount = null;
        sso.user = "user2";
        Bundle another = request(true, true);
        // A sign-in as another user with signout set; matchAccount false reports that the new
        // account differs from the old one.
        another.putBoolean("signinAsAnotherUser", true);
        another.putBoolean("isSignin", true);
        Map<String, Object> result = run(another, true);
        assertEquals(1, result.get("result"));
        assertEquals(false, result.get("matchAccount"));
        assertEquals(SignInServer.digest("user2"), AccountManager.getInstance().getServerHost());
        assertFalse(AuthManager.isCurrentAccount(app, SignInServer.digest("user1")));

        // A sign-out needs no screen and ends with result 5 and no active session.
        result = run(request(true, true), false);
        assertEquals(5, result.get("result"));
        assertFalse(AccountManager.getInstance().isSessionActive());
        assertTrue(AuthManager.isCurrentAccount(app, SignInServer.digest("user1")));
    }

    @Test
    public void closedCallerEndsTheTaskAsCanceledAndForceAuthIsReported() throws Exception {
        Bundle bundle = request(false, true);
        // forceAuth is expected back in the result extras.
        bundle.putBoolean("forceAuth", true);
        results.clear();
        SignInTask.start(host, (id, code, extras) -> results.add(extras), 1, bundle, false);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The caller finishes while the SSO screen is queued; once the screen completes, the task
        // ends with result 3 instead of success.
        host.finish();
        Robolectric.buildActivity(SsoServiceStandIn.SignInActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idleUntil(() -> !results.isEmpty());
        assertEquals(3, results.get(0).get("result"));
        assertEquals(true, results.get(0).get("forceAuth"));
    }

    @Test
    public void checksBeforeSigningInEndTheTaskWithTheirCodes() throws Exception {
        // silent sign-in of a user the store does not hold
        assertEquals(3, run(request(false, false), false).get("result"));
        // ... and of a user it holds, without a session of the SSO app: the screen would be needed
        new SignInUserStore(app).signIn("user1");
        Map<String, Object> result = run(request(false, false), false);
        // Result 16 comes with an errorCode extra; run has already asserted that no screen was
        // opened.
        assertEquals(16, result.get("result"));
        assertEquals(-2131227648, result.get("errorCode"));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(7, run(request(false, true), false).get("result"));

        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        assertEquals(17, run(request(false, true), false).get("result"));

        installWebView("53.0.2785");
        assertEquals(20, run(request(false, true), false).get("result"));
    }

    @Test
    public void userInfoFailuresGiveTheirResultCodes() throws Exception {
        // Each row is HTTP status, error code and expected result; a 403 maps to 12 with error
        // code 4114 but to 11 with 1.
        int[][] cases = {
            // HTTP status, error code, result
            { 410, 0, 9 }, { 503, 0, 10 }, { 403, 4114, 12 }, { 403, 1, 11 }, { 401, 1, 12 }, { 500, 0, 11 },
        };
        boolean screen = true;
        for (int[] c : cases) {
            userInfo.failWith(c[0], String.valueOf(c[1]));
            Map<String, Object> result = run(request(false, true), screen);
            // Only the first run signs in through the SSO screen; later runs must open none, or
            // run fails on the queued start.
            screen = false;
            assertEquals("HTTP " + c[0], c[2], result.get("result"));
            assertEquals("login", result.get("serverType"));
            assertEquals(c[0], result.get("statusCode"));
            // A failed user-info fetch leaves no active session and still reports the server type
            // and HTTP status.
            assertFalse(AccountManager.getInstance().isSessionActive());
        }
        // Status 0 clears the failure; a sub-account then ends the task with result 2.
        userInfo.failWith(0, null);
        userInfo.subAccount = true;
        assertEquals(2, run(request(false, true), false).get("result"));
    }

    @Test
    public void signedInUserIsRecordedAndAnotherAppChangingTheAccountSignsOut() throws Exception {
        // the session service, bound as the console screens bind it, follows the account events
        Intent bind = new Intent(app, CompanionUtilSessionService.class);
        // The session service is created and bound directly, so its account-change handling runs
        // inside this test.
        ServiceController<CompanionUtilSessionService> session =
                Robolectric.buildService(CompanionUtilSessionService.class, bind).create();
        session.get().onBind(bind);
        signIn();
        SignInUserProviderStandIn ssoAppUser = SignInUserProviderStandIn.install(app);
        SignInUserStore store = new SignInUserStore(app);
        // Recording with true also writes the online id into the SSO app's user provider row.
        store.signInAndSync(AccountManager.getInstance().getOnlineId(), true);
        assertEquals("user1", ssoAppUser.row.getAsString("onlineId"));
        assertTrue(store.isSignedInUser(true));
        // Once the provider row names user2, only the check that reads the provider (true) fails;
        // the stored user alone (false) still matches.
        ssoAppUser.row.put("onlineId", "user2");
        assertFalse(store.isSignedInUser(true));
        assertTrue(store.isSignedInUser(false));

        // the same account again keeps the session; another one ends it
        sso.changeAccount(app, "user1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AccountManager.getInstance().isSessionActive());
        sso.changeAccount(app, "user2");
        idleUntil(() -> !AccountManager.getInstance().isSessionActive());

        // Skips other queued service starts until the AccountChangeWatchService intent, then runs
        // its command, after which the stored user no longer counts as signed in.
        Intent watch = shadowOf(app).getNextStartedService();
        while (!watch.getComponent().getClassName().equals(AccountChangeWatchService.class.getName())) {
            watch = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(AccountChangeWatchService.class, watch).create().startCommand(0, 1);
        assertFalse(store.isSignedInUser(false));
        // Ends the binding made at the start of the test.
        session.get().onUnbind(bind);
    }
}
