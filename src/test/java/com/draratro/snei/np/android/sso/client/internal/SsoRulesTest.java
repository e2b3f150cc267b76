/*
 * Checks three parts of the sign-in flow under Robolectric. SsoResultMapper turns exceptions into
 * result bundles. ServiceTask.checkResult turns an error code in a failed reply bundle into an
 * exception type. SessionStorage keeps a refresh token under the server, account, entity, redirect
 * and secret for each client type.
 */
package com.draratro.snei.np.android.sso.client.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.internal.delegate.account.ServiceTask;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.session.account.AccountSession;
import com.draratro.snei.np.android.sso.client.internal.storage.SessionStorage;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultMapper;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoErrorResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

/**
 * The rules the sign-in jobs rest on: result codes, the SSO service's error codes, and the
 * session storage that keeps the refresh token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SsoRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void failuresMapToResultCodes() throws Exception {
        assertEquals(0x800F0001, SsoResultMapper.mapError(new OperationCanceledException()).getInt("9qz"));
        // A timeout keeps its own code in the mapped bundle.
        assertEquals(0x80020003, SsoResultMapper.mapError(new SsoTimeoutException(0x80020003, null)).getInt("9qz"));
        Bundle server = SsoResultMapper.mapError(new SsoErrorResponseException(400, 20, "invalid_grant", "expired"));
        // The default true means a missing key fails this check. The server's status 400, code 20
        // and description come back under their own keys, while "invalid_grant" is not checked.
        assertFalse(server.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        assertEquals(0x80030014, server.getInt("9qz"));
        assertEquals(400, server.getInt("ndb"));
        assertEquals(20, server.getInt("Lqz"));
        assertEquals("expired", server.getString("pob"));
        try {
            // An exception type the mapper does not handle comes back out of mapError, and the
            // test expects it.
            SsoResultMapper.mapError(new IllegalArgumentException());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Builds a failed reply. A code of 0 or below leaves KEY_ERROR_CODE out, which the last check
     * expects to give ApiException. The method returns whatever checkResult threw, or null when
     * nothing was thrown.
     */
    private static Exception serviceError(Check task, int code) {
        Bundle result = new Bundle();
        result.putBoolean("booleanResult", false);
        if (code > 0) {
            result.putInt(AccountManager.KEY_ERROR_CODE, code);
        }
        try {
            task.check(result);
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /**
     * Makes the protected checkResult callable from the test. The session comes from
     * AccountSession.create with true, and the intent is empty.
     */
    abstract static class Check extends ServiceTask<Object> {
        Check(Application app) {
            super(app, new Intent(), null, null, AccountSession.create(app, true));
        }

        void check(Bundle result) throws Exception {
            checkResult(result);
        }
    }

    @Test
    public void ssoServiceErrorCodesBecomeExceptions() {
        // The four overrides do nothing; only checkResult is exercised.
        Check task = new Check(app) {
            @Override
            protected void doPrepare(DelegateStateMachine state) {
            }

            @Override
            protected Object doExecute(DelegateStateMachine state) {
                return null;
            }

            @Override
            protected Object handleResult(DelegateStateMachine state, Object result) {
                return result;
            }

            @Override
            protected Object handleError(DelegateStateMachine state, Exception e) {
                return null;
            }
        };
        assertTrue(serviceError(task, 3) instanceof IOException);
        assertTrue(serviceError(task, 4) instanceof OperationCanceledException);
        assertTrue(serviceError(task, 5) instanceof AuthenticatorException);
        assertTrue(serviceError(task, 6) instanceof UnsupportedOperationException);
        assertTrue(serviceError(task, 7) instanceof IllegalArgumentException);
        assertTrue(serviceError(task, 0) instanceof ApiException);
    }

    @Test
    public void refreshTokenIsKeptPerServerAccountAndClientAndClearedOnMismatch() {
        String server = "https://auth.api.network-one.example";
        SessionStorage webView = new SessionStorage(app, ClientType.INAPP_WEBVIEW);
        assertTrue(webView.saveSession(server, "account", "entity", "redirect", "secret", "rt1"));
        // The token must not appear as a plain value in the "rxc" preferences, yet readSecret
        // returns the saved account.
        assertFalse(app.getSharedPreferences("rxc", 0).getAll().containsValue("rt1"));
        assertEquals("account", webView.readSecret(server));
        // A restore needs all five keys to match, so changing the secret or the account gives
        // null.
        assertEquals("rt1", webView.restoreSession(server, "account", "entity", "redirect", "secret"));
        assertNull(webView.restoreSession(server, "account", "entity", "redirect", "other"));
        assertNull(webView.restoreSession(server, "other", "entity", "redirect", "secret"));

        // The same server keeps the record and returns false; a different server clears it and
        // returns true.
        assertFalse(webView.clearIfMismatch(server));
        assertEquals("account", webView.readSecret(server));
        assertTrue(webView.clearIfMismatch("https://auth.api.other.network-one.example"));
        assertNull(webView.readSecret(server));

        webView.saveSession(server, "account", "entity", "redirect", "secret", "rt2");
        SessionStorage browser = new SessionStorage(app, ClientType.WEB_BROWSER);
        // The browser storage cannot restore the web view's token, and afterwards the web view's
        // record also reads back null.
        assertNull(browser.restoreSession(server, "account", "entity", "redirect", "secret"));
        assertNull(webView.readSecret(server));
    }
}
