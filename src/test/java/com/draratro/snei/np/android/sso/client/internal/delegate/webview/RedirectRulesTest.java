/*
 * Checks how InAppWebViewDelegate.parseAuthCode reads the redirect that ends the sign-in page.
 * Each case wraps a query in a result Bundle and looks at the outcome. A code is returned only
 * when the redirect carries the state that buildAuthorizeUri stored in the same SsoRequestParams.
 * Other bad redirects surface as SsoProtocolException codes, server error parameters as
 * SsoErrorResponseException, and some errors, like a null result, as OperationCanceledException.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.accounts.OperationCanceledException;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.protocol.client.SsoApiClient;
import com.draratro.snei.np.android.sso.share.protocol.client.SsoRequestParams;
import com.draratro.snei.np.android.sso.share.protocol.data.AuthRequest;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoErrorResponseException;
import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The checks on the redirect that ends the sign-in page: state, code, and the server's errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RedirectRulesTest {
    private static final String REDIRECT = "app://redirect";

    private static Bundle page(String query) {
        Bundle result = new Bundle();
        result.putString("MPc", REDIRECT + "?" + query);
        return result;
    }

    /**
     * Returns the code of the SsoProtocolException thrown; a normal return reaches fail(), so
     * return 0 only satisfies the compiler.
     */
    private static int failure(Bundle result, SsoRequestParams params) throws Exception {
        try {
            InAppWebViewDelegate.parseAuthCode(result, params);
        } catch (SsoProtocolException e) {
            return e.getErrorCode();
        }
        fail();
        return 0;
    }

    @Test
    public void codeIsTakenOnlyWithTheRequestsState() throws Exception {
        SsoRequestParams params = new SsoRequestParams();
        Uri authorize = SsoApiClient.buildAuthorizeUri("https://auth.api.network-one.example", "code",
                new AuthRequest("entity", "scope", "client", REDIRECT), params);
        // parseAuthCode compares against the state kept in params, so the state sent in the
        // authorize URI must equal it.
        String state = authorize.getQueryParameter("state");
        assertEquals(state, params.getState());

        assertEquals("c1", InAppWebViewDelegate.parseAuthCode(page("code=c1&state=" + state), params));
        // A wrong state and a missing code give 0x80120002, while a missing state gives
        // 0x80120001.
        assertEquals(0x80120002, failure(page("code=c1&state=other"), params));
        assertEquals(0x80120001, failure(page("code=c1"), params));
        assertEquals(0x80120002, failure(page("state=" + state), params));
    }

    @Test
    public void serverErrorsAreReportedAndSpecialOnesCancel() throws Exception {
        SsoRequestParams params = new SsoRequestParams();
        try {
            // The server's error_code 20 (0x14) shows in the low bits of the reported code
            // 0x80030014.
            InAppWebViewDelegate.parseAuthCode(page("error=access_denied&error_code=20"), params);
            fail();
        } catch (SsoErrorResponseException e) {
            assertEquals(0x80030014, e.getErrorCode());
        }
        try {
            // This error with error_code 0x104a cancels instead of being reported as a server
            // error.
            InAppWebViewDelegate.parseAuthCode(page("error=canceled&error_code=" + 0x104a), params);
            fail();
        } catch (OperationCanceledException expected) {
        }
        try {
            // A null result, as when no redirect was reached, also cancels.
            InAppWebViewDelegate.parseAuthCode(null, params);
            fail();
        } catch (OperationCanceledException expected) {
        }
    }
}
