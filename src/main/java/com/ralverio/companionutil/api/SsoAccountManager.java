/*
 * Connects the app to an SSO client library and turns its callbacks and account broadcasts into
 * SsoEvent values for one SsoEventListener. The static configure picks a package name and app
 * type, hands a new SsoConfig to SsoClient only when it differs from the current one, and clears
 * AuthManager state when isDebugPackage accepts it. An instance calls start to initialize
 * AuthManager with the client listener and register the account receiver, and later calls shutdown
 * to terminate and unregister, in that order.
 */
package com.ralverio.companionutil.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionLog;
import com.datatheorem.android.trustkit.TrustKit;
import com.draratro.snei.np.android.sso.client.ClientEvent;
import com.draratro.snei.np.android.sso.client.ClientEventListener;
import com.draratro.snei.np.android.sso.client.ClientType;
import com.draratro.snei.np.android.sso.client.SsoClient;
import com.draratro.snei.np.android.sso.client.SsoServiceInfo;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

public class SsoAccountManager {

	private static final String TAG = "e";

	/**
	 * Service settings handed to SsoClient. For configurations that isDebugPackage accepts, it
	 * reports the given package name and adds an extra signature; otherwise it defers to the base
	 * class.
	 */
	private static final class SsoConfig extends SsoServiceInfo {
		private final int appType;
		private final String packageName;

		private static final java.util.HashSet<String> debugSignatures = new HashSet<>();
		static {
			debugSignatures.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0");
		}

		public SsoConfig(String packageName, int appType) {
			this.packageName = packageName;
			this.appType = appType;
		}

		@Override
		public String getPackageName() {
			if (isDebugPackage())
				return packageName;
			else
				return super.getPackageName();
		}

		@Override
		public SSLSocketFactory getSocketFactory(String keyStoreType) {
			// Below API 24 the TrustKit factory is used, and ApplicationGlobal.onCreate
			// initializes TrustKit on the same API range.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return TrustKit.getInstance().getSSLSocketFactory(keyStoreType);
			}
			else {
				return super.getSocketFactory(keyStoreType);
			}
		}

		@Override
		public Set<String> getSignatures() {
			if (isDebugPackage()) {
				// A fresh set is built, so addAll never changes the static set.
				Set<String> signs = new HashSet<String>(debugSignatures);
				signs.addAll(super.getSignatures());
				return signs;
			}
			else {
				return super.getSignatures();
			}
		}

		public int getAppType() {
			return this.appType;
		}

		/**
		 * Traced through configure: appType 0 gives the first name and false, appType 2 gives the
		 * first name and true, and appType 1 gives the second name and true; any other name is
		 * logged and gives false.
		 */
		public boolean isDebugPackage() {
			if (this.packageName.equals("com.scee.psxandroid")) {
				return this.appType != 0;
			}
			else if (this.packageName.equals("com.ralverio.systemcompanionappsample")) {
				return true;
			}
			CompanionLog.notice(TAG, "unknown packageName: " + packageName);
			return false;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;

			if (obj instanceof SsoConfig) {
				SsoConfig input = (SsoConfig) obj;
				// Compares getPackageName rather than the field, so two non-debug configs match
				// when the base package name and the app type are equal.
				return input.getPackageName().equals(this.getPackageName()) && (input.getAppType() == this.appType);
			}

			return false;
		}
	}

	public enum SsoEvent {
		INSTANCE_INVALIDATED,
		ACCOUNT_SIGNED_OUT,
		ACCOUNT_ADDED,
		ACCOUNT_CHANGED,
		ACCOUNT_REMOVED
	}

	private SsoEventListener listener;
	private Context context;

	/**
	 * For client callbacks, an invalidated instance clears AuthManager before the listener hears
	 * of it; other event types are ignored.
	 */
	private final ClientEventListener ssoEventListener = new ClientEventListener() {
		@Override
		public void onClientEvent(ClientEvent.Type action, Bundle info) {
			CompanionLog.warning(TAG, "onSsoEvent type: " + action);
			switch (action) {
				case INSTANCE_INVALIDATED:
					clearSso();
					dispatchEvent(SsoEvent.INSTANCE_INVALIDATED, info);
					break;
				case ACCOUNT_SIGNED_OUT:
					dispatchEvent(SsoEvent.ACCOUNT_SIGNED_OUT, info);
					break;
			}
		}
	};

	/**
	 * Receives the account added, changed and removed broadcasts of the SSO service.
	 */
	private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
		private void onAccountAdded(Context context, Bundle info) {
			CompanionLog.notice(TAG, "onReceivedAccountAdd");
			dispatchEvent(SsoEvent.ACCOUNT_ADDED, info);
		}

		private void onAccountChanged(Context context, Bundle info) {
			CompanionLog.notice(TAG, "onReceivedAccountChange");
			dispatchEvent(SsoEvent.ACCOUNT_CHANGED, info);
		}

		private void onAccountRemoved(Context context, Bundle info) {
			CompanionLog.notice(TAG, "onReceivedAccountRemoval");
			dispatchEvent(SsoEvent.ACCOUNT_REMOVED, info);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				Bundle extras = intent.getExtras();
				// An event is dispatched only when AuthManager.isValidExtras accepts the extras
				// and the client type is SSO_SERVICE; actions that match none of the three are
				// dropped.
				if (AuthManager.isValidExtras(extras)) {
					ClientType ssoType = AuthManager.INSTANCE.getClientType();
					CompanionLog.warning(TAG, "onReceive: ssoType = " + ssoType + " action = " + action);
					if (ssoType == ClientType.SSO_SERVICE) {
						if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED")) {
							onAccountAdded(context, extras);
						} else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED")) {
							onAccountChanged(context, extras);
						} else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED")) {
							onAccountRemoved(context, extras);
						}
					}
				}
			}
		}
	};

	public SsoAccountManager(final Context context, SsoEventListener listener) {
		this.context = context;
		this.listener = listener;
	}

	private static SsoConfig currentConfig;
	public static void configure(final Context context, int appType) {
		// appType 1 selects the second package name; every other value, including 0, selects the
		// first.
		String packageName = (appType == 1) ? "com.ralverio.systemcompanionappsample" : "com.scee.psxandroid";
		SsoConfig nextConfig = new SsoConfig(packageName, appType);
		// equals returns false for a null currentConfig, so the first call always installs a
		// config, while a repeat call with the same values does nothing.
		if (!nextConfig.equals(currentConfig)) {
			currentConfig = nextConfig;
			SsoClient.setServiceInfo((SsoServiceInfo)currentConfig);
			if (currentConfig.isDebugPackage()) {
				clearSso();
			}
		}
	}

	private void notifyEvent(SsoEvent event) {
	}

	private void dispatchEvent(SsoEvent event, Bundle info) {
		notifyEvent(event);
		// The listener given at construction receives every dispatched event along with the
		// original bundle.
		listener.onEvent(event, info);
	}

	private static void clearSso() {
		AuthManager.INSTANCE.clear();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
		filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
		filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
		context.registerReceiver(accountReceiver, filter, null, null);
	}

	private void unregisterReceiver() {
		context.unregisterReceiver(accountReceiver);
	}

	/**
	 * Must follow start, because unregistering a receiver that was never registered makes Android
	 * throw IllegalArgumentException.
	 */
	public void shutdown() {
		AuthManager.INSTANCE.terminate();
		unregisterReceiver();
	}

	/**
	 * start sso manager initialize
	 */
	public void start(int ssoType) {
		// AuthManager is initialized before the receiver is registered, since onReceive reads its
		// client type.
		AuthManager.INSTANCE.initialize(context, ssoEventListener, null, ssoType);
		registerReceiver();
	}

	/**
	 * reset sso
	 */
	public void resetSso(int ssoType) {
		AuthManager.INSTANCE.reset(ssoType);
	}
}
