/*
 * Robolectric tests that start the entry screen with a request code, follow the screen it hands on
 * to, and check the result code and serialized extra that screen finishes with. Each test gets a
 * fresh sign-in server and user-info server. The singletons TokenStore, CompanionSessionState,
 * AccountManager's profile and AuthManager are reset around each test, so no test sees another's
 * token, session or saved account. forwarded and started both take the next intent from the shadow
 * application's started queue, so they must be called in the order the app starts its screens.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.draratro.snei.np.android.sso.client.SsoClient;
import com.draratro.snei.np.android.sso.client.SsoServiceInfo;
import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.companionutil.api.SsoAccountManager;
import com.ralverio.mobile2ndscreen.signin.task.SignInTaskTest;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.sso.SignInServer;
import stubs.sso.SsoServiceStandIn;
import stubs.web.UserInfoServer;

/**
 * The library's sign-in and authorize screens from the entry screen (request_code 261 to 267),
 * through AuthManager and the SSO client against the sign-in stand-ins: the browser pages, the SSO
 * service app, and the user-info service.
 */
@RunWith(RobolectricTestRunner.class)
public class SigninScreensTest {
    /**
     * Owns every activity started in a test; it is closed last in tearDown, after the servers.
     */
    private ScreenHost host;
    private SignInServer signInServer;
    private UserInfoServer userInfo;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        TokenStore.getInstance().clear();
        CompanionSessionState.getInstance().reset();
        // Started before the user-info server, which is built on it.
        signInServer = SignInServer.start();
        userInfo = UserInfoServer.start(signInServer);
        userInfo.useAsHttpsProxy();
        userInfo.trustInThisJvm();
        // Granted by default; refusedPermissionEndsWithSix denies it again.
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET);
        // what ConnectManager sets when it connects
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("client");
        info.setClientSecret("secret");
        info.setScope("user:account.get");
        AccountManager.getInstance().setUserProfile(info);
    }

    @After
    public void tearDown() throws Exception {
        // Terminating AuthManager and clearing its saved token keeps an account saved in one test
        // from counting as current in the next.
        AuthManager.INSTANCE.terminate();
        AuthManager.clearToken(host.app);
        userInfo.close();
        signInServer.close();
        host.close();
    }

    /** Starts the entry screen, which hands its caller's result on to the screen it starts. */
    private ActivityController<Activity> forwarded(int requestCode, Class<?> screen) throws Exception {
        // The entry screen finishes at once with no result of its own; the caller's result is
        // forwarded to the screen it starts.
        ActivityController<CompanionUtilDummyActivity> entry = host.start(CompanionUtilDummyActivity.class,
                new Intent().putExtra("request_code", requestCode));
        assertTrue(entry.get().isFinishing());
        return started(screen);
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> started(Class<?> screen) throws Exception {
        // Waits because the screen may be started later; peek leaves the intent queued for
        // getNextStartedActivity.
        host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen receives the intent the app started, so its request_code extra and flags
        // reach it unchanged.
        return host.start((Class<Activity>) screen, intent);
    }

    private static <T> T result(Activity screen, int resultCode, String key) {
        // The result code is asserted before the extra is read; a wrong extra type fails only at
        // the caller's assignment, with a ClassCastException.
        assertEquals(resultCode, shadowOf(screen).getResultCode());
        @SuppressWarnings("unchecked")
        T data = (T) shadowOf(screen).getResultIntent().getSerializableExtra(key);
        return data;
    }

    private void useSsoApp() {
        SsoServiceInfo config = new SignInTaskTest.TrustedSsoApp();
        SsoClient.setServiceInfo(config);
        SsoServiceStandIn.install(host.app, config, signInServer);
    }

    @Test
    public void signinThroughTheBrowserPagesFetchesTheUser() throws Exception {
        // the app's own configuration (configure applies a change only, so from the sample app's
        // first): no SSO service app here, and the browser pages come first
        SsoAccountManager.configure(host.app, 1);
        SsoAccountManager.configure(host.app, 0);
        ActivityController<Activity> signin = forwarded(261, CompanionUtilSigninActivity.class);
        // The sign-in screen starts the browser screen, which then starts the VIEW intent for the
        // page, so the queue yields them in this order.
        ActivityController<Activity> browser = started(CompanionUtilBrowserActivity.class);
        Intent page = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Stopped as if the device's browser had come to the front.
        browser.pause().stop();

        // what the browser does: the page signs the user in and redirects to the app
        HttpsURLConnection connection = (HttpsURLConnection) new URL(page.getDataString()).openConnection();
        // Redirects are not followed, so the Location header holds the app's redirect URI rather
        // than what it points to.
        connection.setInstanceFollowRedirects(false);
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
        // Resolving checks that the manifest routes the redirect to the receiver screen.
        ActivityInfo receiver = host.app.getPackageManager().resolveActivity(redirect, 0).activityInfo;
        assertEquals(CompanionUtilBrowserRedirectReceiverActivity.class.getName(), receiver.name);
        host.start(CompanionUtilBrowserRedirectReceiverActivity.class, redirect);
        // The browser screen comes back to the front, and finishes on resume once the receiver has
        // the redirect.
        browser.restart().resume();
        assertTrue(browser.get().isFinishing());

        host.waitFor(() -> signin.get().isFinishing());
        PsnErrorInfo signedIn = result(signin.get(), Activity.RESULT_OK, "SigninData");
        // An error of -1 means the sign-in succeeded.
        assertEquals(-1, signedIn.getError());
        assertTrue(TokenStore.getInstance().hasToken());
        assertEquals(userInfo.tokens.get(0), TokenStore.getInstance().getAccessToken());
        assertNotNull(CompanionSessionState.getInstance().getModelName());
        // Only the account of user1 is saved as current; user2 is checked so a match on any digest
        // would fail.
        assertTrue(AuthManager.isCurrentAccount(host.app, SignInServer.digest("user1")));
        assertFalse(AuthManager.isCurrentAccount(host.app, SignInServer.digest("user2")));
    }

    @Test
    public void signinWithoutUiEndsWithSevenOrHandsOnToTheSigninScreen() throws Exception {
        useSsoApp();
        ActivityController<Activity> silent = forwarded(264, CompanionUtilSigninTransparentActivity.class);
        host.waitFor(() -> silent.get().isFinishing());
        // Request code 264 never shows UI, so the screen ends with result code 7; the detail error
        // is checked by its exact value.
        PsnErrorInfo needsUi = result(silent.get(), 7, "SigninData");
        assertEquals(-2131228159, needsUi.getDetailError());

        // Request code 263 instead hands on to the sign-in screen as request 261 with
        // FORWARD_RESULT, so the sign-in screen answers the entry screen's caller.
        ActivityController<Activity> handsOn = forwarded(263, CompanionUtilSigninTransparentActivity.class);
        host.waitFor(() -> handsOn.get().isFinishing());
        ActivityController<Activity> signin = started(CompanionUtilSigninActivity.class);
        assertEquals(261, signin.getIntent().getIntExtra("request_code", 0));
        assertTrue((signin.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    @Test
    public void authorizeGetsTheCodeOnTheSsoAppScreen() throws Exception {
        useSsoApp();
        ActivityController<Activity> authorize = forwarded(265, CompanionUtilAuthorizeActivity.class);
        started(SsoServiceStandIn.SignInActivity.class);
        host.waitFor(() -> authorize.get().isFinishing());
        AuthResult code = result(authorize.get(), Activity.RESULT_OK, "AuthorizationCodeData");
        assertEquals(-1, code.getError());
        assertTrue(code.getAuthCode().startsWith("at-"));
    }

    @Test
    public void authorizeWithoutUiGetsTheCodeOfTheSignedInUser() throws Exception {
        useSsoApp();
        SsoServiceStandIn.current.deviceAccount = "user1";
        AuthManager.saveToken(host.app, SignInServer.digest("user1"));
        ActivityController<Activity> authorize = forwarded(267, CompanionUtilAuthorizeTransparentActivity.class);
        host.waitFor(() -> authorize.get().isFinishing());
        AuthResult code = result(authorize.get(), Activity.RESULT_OK, "AuthorizationCodeData");
        assertTrue(code.getAuthCode().startsWith("at-"));
    }

    @Test
    public void refusedPermissionEndsWithSix() throws Exception {
        // Overrides the grant made in setUp.
        shadowOf(host.app).denyPermissions(Manifest.permission.INTERNET);
        ActivityController<Activity> signin = forwarded(262, CompanionUtilSigninActivity.class);
        host.waitFor(() -> shadowOf(signin.get()).getLastRequestedPermission() != null);
        String[] asked = shadowOf(signin.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.INTERNET));
        // Delivers the refusal directly, as the system would after the permission dialog.
        signin.get().onRequestPermissionsResult(100, asked, new int[] { PackageManager.PERMISSION_DENIED });
        // A refused permission ends the screen with result code 6 and error 6.
        assertEquals(6, ((PsnErrorInfo) result(signin.get(), 6, "SigninData")).getError());
    }
}
