package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.SsoException;

/**
 * Common operations of every SSO delegate, whichever client type backs it.
 */
public interface SsoDelegate {

	/**
	 * Verifies the account.
	 * 
	 * @param activity
	 * @param accountType
	 * @param authTokenType
	 * @param callback
	 * @param handler
	 * @return A future object for the operation.
	 * @throws SsoException
	 */
	AccountManagerFuture<Boolean> verifyAccount(Activity activity,
			String accountType, String authTokenType,
			AccountManagerCallback<Boolean> callback, Handler handler)
					throws SsoException;

	/**
	 * Executes the sign-in process.
	 * 
	 * @param activity
	 * @param accountType
	 * @param authTokenType
	 * @param clientId
	 * @param clientSecret
	 * @param options
	 * @param callback
	 * @param handler
	 * @param shouldVerifyFirst
	 * @return
	 * @throws SsoException
	 */
	AccountManagerFuture<Bundle> signIn(Activity activity,
			String accountType, String authTokenType, String clientId,
			String clientSecret, Bundle options,
			AccountManagerCallback<Bundle> callback, Handler handler,
			boolean shouldVerifyFirst) throws SsoException;

	/**
	 * Executes the add-account process.
	 * 
	 * @param activity
	 * @param accountType
	 * @param authTokenType
	 * @param redirectUri
	 * @param clientId
	 * @param clientSecret
	 * @param options
	 * @param callback
	 * @param handler
	 * @return
	 * @throws SsoException
	 */
	AccountManagerFuture<Bundle> addAccount(Activity activity,
			String accountType, String authTokenType, String redirectUri,
			String clientId, String clientSecret, Bundle options,
			AccountManagerCallback<Bundle> callback, Handler handler)
					throws SsoException;

	/**
	 * flagPrompt chooses whether the user is prompted during sign-in.
	 */
	AccountManagerFuture<Bundle> signInWithPrompt(boolean flagPrompt,
			Activity activity, String accountType, String authTokenType,
			String redirectUri, String clientId, String clientSecret,
			Bundle options, AccountManagerCallback<Bundle> callback,
			Handler handler) throws SsoException;

	/**
	 * Returns true when the given user ID is accepted as the current user.
	 */
	public boolean isSignedInAs(String userId);

	ClientType getClientType();

	String getAppId();

	/**
	 * リソースを破棄します。
	 */
	void dispose();

}
