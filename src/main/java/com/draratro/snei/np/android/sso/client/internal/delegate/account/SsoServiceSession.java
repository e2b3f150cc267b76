/*
 * Turns the asynchronous SSO service exchange into blocking calls. startServiceActivity and
 * invokeService attach an SsoServiceResponse wrapping this object under "TnA", then wait on the
 * shared lock until onResult stores a result pair and calls notifyAll. invokeService first binds
 * the service when none is held and waits for a connection callback. Because ServiceConnection
 * callbacks arrive on the main thread and these calls block until they come, the blocking methods
 * must run on another thread. close cancels an outstanding request and unbinds.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.protocol.exception.SsoProtocolException;
import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;
import com.draratro.snei.np.android.sso.share.util.Logger;

/**
 * The session of the SSO Service. <br>
 * Handles starting the activity and the service operations.<br>
 */
public class SsoServiceSession extends ISsoServiceResponse.Stub implements ServiceConnection {
	private final Context context;
	private final Intent intent;

	/**
	 * The monitor for every wait and notifyAll here; result, responseReceived, connected and
	 * pendingRequest are changed only while holding it.
	 */
	private final Object lock;
	private ISsoService service = null;

	/**
	 * first is the request params passed back by the service, second is the response bundle handed
	 * to callers.
	 */
	private Pair<Bundle, Bundle> result = null;
	/**
	 * Descriptor of the call still in flight; close passes it to validate to cancel that call;
	 * null when nothing is outstanding.
	 */
	private Bundle pendingRequest = null;

	/**
	 * Set true by both connection callbacks and used as a wake-up flag, so it is reset to false
	 * before each wait that depends on it.
	 */
	private boolean connected = false;
	private boolean responseReceived = false;

	public SsoServiceSession(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		this.lock = new Object();
	}

	private void setResult(Pair<Bundle, Bundle> result) {
		this.result = result;
		this.responseReceived = true;
	}

	private Pair<Bundle, Bundle> getResult() {
		return this.result;
	}

	private void clearResult() {
		this.result = null;
		this.responseReceived = false;
	}

	private boolean isResponseReceived() {
		return this.responseReceived;
	}

	protected Intent getIntent() {
		return intent;
	}

	/**
	 * Starts the SSO Service's activity.
	 * 
	 * @param activity
	 *        The parent activity.
	 * @param intent
	 *        The parameters.
	 * @return The result. (maybe null)
	 * @throws SsoProtocolException
	 */
	public Bundle startServiceActivity(Activity activity, Intent intent) throws SsoProtocolException {
		try {
			Logger.verboseFormat(SsoServiceSession.class.getSimpleName(),
					"[%08X] startServiceActivity:1", new Object[] { hashCode() });

			if (activity == null) {
				throw new IllegalArgumentException();
			}
			if (intent == null) {
				throw new IllegalArgumentException();
			}

			Logger.verboseFormat(SsoServiceSession.class.getSimpleName(),
					"[%08X] startServiceActivity:2", new Object[] { hashCode() });

			final Pair<Bundle, Bundle> result;
			synchronized (lock) {
				// Clears any earlier response so a leftover one cannot end the wait at once.
				clearResult();

				intent.putExtra("TnA", new SsoServiceResponse(this));

				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					throw new SsoProtocolException(-2146369531, "start activity", e);
				}

				// The loop guards against spurious wakeups; wait releases the lock so onResult can
				// enter, and it has no timeout, ending only on a response or an interrupt.
				while(!isResponseReceived()) {
					lock.wait();
				}

				result = getResult();
			}

			Logger.verboseFormat(SsoServiceSession.class.getSimpleName(),
					"[%08X] startServiceActivity:3", new Object[] { hashCode() });

			if (result == null) {
				throw new SsoProtocolException(-2146369532, "null response activity result");
			}
			// Unlike invokeService, a null response bundle is returned as is.
			return result.second;

		} catch (InterruptedException ex) {
			throw new SsoProtocolException(-2146500607, "interrupted", ex);
		}
	}

	/**
	 * Request a service.
	 * @param request
	 *        The request.
	 * @return The response.
	 * @throws SsoProtocolException
	 */
	public Bundle invokeService(Bundle request) throws SsoProtocolException {
		try {
			ISsoService service = this.service;
			Logger.verboseFormat(SsoServiceSession.class.getSimpleName(),
					"[%08X] invoke:1", new Object[] { hashCode() });

			// Binds only when no service is held; the binding is kept for later calls until close
			// or a disconnect clears service.
			if (service == null) {
				synchronized (lock) {
					connected = false;
					if (!context.bindService(getIntent(), this, Context.BIND_AUTO_CREATE)) {
						throw new SsoProtocolException(-2146369535, "bindService");
					}
					// Either connection callback ends this wait; a connection whose name does not
					// match the intent's component leaves service null, which fails the check
					// below.
					while (!connected) {
						lock.wait();
					}
					service = this.service;
					// Reset so the request wait below ends only on a new connection event or a
					// response.
					connected = false;
				}
			}

			if (service == null) {
				throw new SsoProtocolException(-2146369535, "null service");
			}

			Logger.verboseFormat(SsoServiceSession.class.getSimpleName(),
					"[%08X] invoke:2", new Object[] { hashCode() });

			// Attach this object to receive the response.
			final Pair<Bundle, Bundle> response;
			// Copies the request so the caller's bundle does not get the "TnA" entry.
			final Bundle data = new Bundle(request);
			data.putParcelable("TnA", new SsoServiceResponse(this));

			synchronized (lock) {
				connected = false;
				pendingRequest = null;
				clearResult();

				try {
					Bundle requestDescriptor = service.request(data);
					if (requestDescriptor == null) {
						throw new SsoProtocolException(-2146369534);
					}
					int requestId = requestDescriptor.getInt("M8j", 0);
					// A missing or zero id means the service did not accept the request; its error
					// code is read from "9qz", defaulting to the same code used for a null
					// descriptor.
					if (requestId == 0) {
						throw new SsoProtocolException(
								requestDescriptor.getInt("9qz", -2146369534),
								"no request id returned");
					}
					pendingRequest = new Bundle(requestDescriptor);
				} catch (RemoteException e) {
					throw new SsoProtocolException(-2146369533, "invoke", e);
				}

				// A disconnect also ends this wait; result then stays null and the call fails with
				// "null response".
				while(!(connected || isResponseReceived())) {
					lock.wait();
				}

				pendingRequest = null;
				response = getResult();
			}
			Logger.verboseFormat(SsoServiceSession.class.getSimpleName(),
					"[%08X] invoke:3", new Object[] { hashCode() });

			if (response == null) {
				throw new SsoProtocolException(-2146369532, "null response");
			}
			if (response.second == null) {
				throw new SsoProtocolException(-2146369532, "null response bundle");
			}
			return response.second;

		} catch (InterruptedException ex) {
			throw new SsoProtocolException(-2146500607, "interrupted", ex);
		}
	}

	/**
	 * Receives the response from the remote SSO Service.
	 */
	@Override
	public void onResult(Bundle requestParams, Bundle result) {
		Logger.verboseFormat(SsoServiceSession.class.getSimpleName(), "[%08X] onResponse", new Object[]{ hashCode() });

		synchronized (lock) {
			// setResult marks the response as received, and notifyAll wakes whichever call is
			// waiting.
			setResult(new Pair<Bundle, Bundle>(requestParams, result));
			lock.notifyAll();
		}
	}

	/**
	 * Cancels an incomplete service call and unbinds the service.
	 */
	public void close() {
		Logger.verboseFormat(SsoServiceSession.class.getSimpleName(), "[%08X] close", new Object[]{ hashCode() });

		synchronized (lock) {
			if (service != null) {
				// A non-null pendingRequest means invokeService is still waiting; a
				// RemoteException from validate is ignored so unbinding still happens.
				if (pendingRequest != null) {
					try {
						Logger.verboseFormat(SsoServiceSession.class.getSimpleName(),
								"[%08X] close: Cancel incompleted service call.", new Object[] { hashCode() });
						
						service.validate(pendingRequest);
						
					} catch (RemoteException e) {
						// Ignored.
					} finally {
						pendingRequest = null;
					}
				}
				context.unbindService(this);
			}
			// With service cleared, the next invokeService binds again.
			service = null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Logger.verboseFormat(SsoServiceSession.class.getSimpleName(), "[%08X] onServiceConnected", new Object[] { hashCode() });
		synchronized (lock) {
			// Dereferences the intent's component, so the session's intent must name an explicit
			// component.
			if (getIntent().getComponent().equals(name)) {
				service = ISsoService.Stub.asInterface(binder);
			}
			connected = true;
			lock.notifyAll();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.verboseFormat(SsoServiceSession.class.getSimpleName(), "[%08X] onServiceDisconnected", new Object[] { hashCode() });
		synchronized (lock) {
			// Drops the service and wakes any waiter; a pending request then ends without a
			// result.
			service = null;
			connected = true;
			lock.notifyAll();
		}
	}
}
