package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;

/**
 * The helper for calling the SSO service.
 */
public class SsoServiceRequester {
	/**
	 * The requester owns this session; the service task closes it.
	 */
	private final SsoServiceSession session;
	private final String packageName;

	public SsoServiceRequester(Context context, Intent intent) {
		session = new SsoServiceSession(context, intent);
		packageName = context.getPackageName();
	}

	/**
	 * The caller's params are copied, then the protocol type and this app's package name are
	 * added, so the caller's Bundle is never modified.
	 */
	private Bundle buildRequest(int protocolType, Bundle params) {
		Bundle data = new Bundle(params);
		data.putInt("kxl", protocolType);
		data.putString("androidPackageName", packageName);
		return data;
	}

	/**
	 * Starts the SSO Service's activity.
	 * @param activity
	 *        The parent activity.
	 * @param intent
	 *        The parameters.
	 * @return The result. (maybe null)
	 * @throws SsoProtocolException
	 */
	public Bundle startServiceActivity(Activity activity, Intent intent) throws SsoProtocolException {
		return  session.startServiceActivity(activity, intent);
	}

	/**
	 * Sends a request of protocol type 1.
	 * @param params
	 *        The parameters.
	 * @return The response.
	 * @throws SsoProtocolException
	 */
	public Bundle sendRequest1(Bundle params) throws SsoProtocolException {
	    // Each sendRequestN differs only in the protocol type number put under "kxl".
	    Bundle data = buildRequest(1, params);
	    return session.invokeService(data);
	}

	/**
	 * Sends a request of protocol type 2.
	 * @param params
	 *        The parameters.
	 * @return The response.
	 * @throws SsoProtocolException
	 */
	public Bundle sendRequest2(Bundle params) throws SsoProtocolException {
		Bundle data = buildRequest(2, params);
	    return session.invokeService(data);
	}

	/**
	 * Sends a request of protocol type 6.
	 * @param params
	 *        The parameters.
	 * @return The response.
	 * @throws SsoProtocolException
	 */
	public Bundle sendRequest6(Bundle params) throws SsoProtocolException {
		Bundle data = buildRequest(6, params);
	    return session.invokeService(data);
	}

	/**
	 * Sends a request of protocol type 3.
	 * @param params
	 *        The parameters.  
	 * @return The response.
	 * @throws SsoProtocolException
	 */
	public Bundle sendRequest3(Bundle params) throws SsoProtocolException {
		Bundle data = buildRequest(3, params);
	    return session.invokeService(data);
	}

	/**
	 * Sends a request of protocol type 4.
	 * @param params
	 *        The parameters.
	 * @return The response.
	 * @throws SsoProtocolException
	 */
	public Bundle sendRequest4(Bundle params) throws SsoProtocolException {
		Bundle data = buildRequest(4, params);
	    return session.invokeService(data);
	}

	/**
	 * Sends a request of protocol type 5.
	 * @param params
	 *        The parameters.
	 * @return The response.
	 * @throws SsoProtocolException
	 */
	public Bundle sendRequest5(Bundle params) throws SsoProtocolException {
		Bundle data = buildRequest(5, params);
	    return session.invokeService(data);
	}

	/**
	 * Sends a request of protocol type 7.
	 * @param params
	 *        The parameters.
	 * @return The response.
	 * @throws SsoProtocolException
	 */
	public Bundle sendRequest7(Bundle params) throws SsoProtocolException {
		Bundle data = buildRequest(7, params);
	    return session.invokeService(data);
	}

	public SsoServiceSession getSession() {
		return session;
	}
}
