package stubs.sso;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.RemoteException;

import com.draratro.snei.np.android.sso.client.SsoServiceInfo;
import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;

import org.robolectric.Shadows;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the SSO service app: its package (signed, with the capability meta-data), its bound
 * service answering ISsoService requests on the ISsoServiceResponse sent with them ("TnA"), and
 * its sign-in screen ({@link SignInActivity}). The "device account" is the account signed in to
 * that app. Requests ("kxl"): 1 account, 2 sign out, 3 sign in, 6 resume with a cached session
 * ("adh"), 7 confirm with the code of the sign-in screen ("3Rc"); 4 and 5 are refused. Its access
 * tokens come from the sign-in server stand-in. {@link #install} registers it with Robolectric.
 */
public class SsoServiceStandIn extends ISsoService.Stub {
    public static final byte[] SIGNATURE = "sso stand-in signing certificate".getBytes();
    public static final String ACCOUNT_CHANGED = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED";
    public static final String BROADCAST_PERMISSION = "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST";
    /** The uid of the SSO app. */
    public static final int UID = 10999;

    public static SsoServiceStandIn current;

    /** The user that the sign-in screen signs in. */
    public String user = "user1";
    public String deviceAccount;
    private final String packageName;
    private final SignInServer signInServer;
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private int requestId;

    private SsoServiceStandIn(String packageName, SignInServer signInServer) {
        this.packageName = packageName;
        this.signInServer = signInServer;
    }

    /**
     * Installs the app (capability 5) and registers its service for the configured component; it
     * gets its access tokens from this sign-in server.
     */
    public static SsoServiceStandIn install(Application application, SsoServiceInfo config,
            SignInServer signInServer) {
        current = new SsoServiceStandIn(config.getPackageName(), signInServer);
        PackageInfo info = new PackageInfo();
        info.packageName = config.getPackageName();
        info.signatures = new Signature[] { new Signature(SIGNATURE) };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = UID;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.draratro.snei.np.android.sso.service.capability", 5);
        Shadows.shadowOf(application.getPackageManager()).installPackage(info);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(config.getPackageName(), config.getServiceClassName()), current);
        return current;
    }

    /** The hex SHA-1 of the signing certificate, to configure as the expected signature. */
    public static String signatureDigest() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(SIGNATURE)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Another account signs in to the SSO app, which tells the apps: the new account's digest
     * ("pl1") and the uid of the app that made the change ("callerUid", here the SSO app's).
     */
    public void changeAccount(Context context, String account) {
        deviceAccount = account;
        Intent changed = new Intent(ACCOUNT_CHANGED).putExtra("pl1", SignInServer.digest(account))
                .putExtra("callerUid", UID);
        // The SSO app holds BROADCAST_PERMISSION, which receivers registered with it require of the
        // sender; Robolectric matches it with the permission a broadcast is sent with, so the
        // broadcast goes once with it and once to the receivers that require none.
        context.sendBroadcast(changed, BROADCAST_PERMISSION);
        context.sendBroadcast(changed);
    }

    @Override
    public synchronized Bundle request(Bundle request) throws RemoteException {
        Bundle result = answer(request);
        ((SsoServiceResponse) request.getParcelable("TnA")).onResult(request, result);
        Bundle descriptor = new Bundle();
        descriptor.putInt("M8j", ++requestId);
        return descriptor;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public boolean validate(Bundle request) {
        return true;
    }

    private Bundle answer(Bundle request) {
        switch (request.getInt("kxl")) {
        case 1: {
            Bundle result = success(null);
            if (deviceAccount != null) {
                result.putString(AccountManager.KEY_AUTHTOKEN, SignInServer.digest(deviceAccount));
            }
            return result;
        }
        case 2:
            sessions.clear();
            return success(null);
        case 3:
            return deviceAccount != null ? signedIn() : needsScreen();
        case 6: {
            String account = sessions.get(request.getString("adh"));
            boolean valid = account != null && account.equals(deviceAccount)
                    && SignInServer.digest(account).equals(request.getString("pl1"));
            return valid ? signedIn() : needsScreen();
        }
        case 7: {
            String account = codes.remove(request.getString("3Rc"));
            if (account == null) {
                return needsScreen();
            }
            deviceAccount = account;
            return signedIn();
        }
        default: {
            Bundle result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "unsupported");
            return result;
        }
        }
    }

    private static Bundle success(Bundle result) {
        Bundle bundle = result == null ? new Bundle() : result;
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return bundle;
    }

    private Bundle signedIn() {
        String session = UUID.randomUUID().toString();
        sessions.put(session, deviceAccount);
        Bundle result = success(null);
        result.putString("pl1", SignInServer.digest(deviceAccount));
        result.putString("adh", session);
        result.putString(AccountManager.KEY_AUTHTOKEN, signInServer.issueAccessToken(deviceAccount));
        result.putString(AccountManager.KEY_ACCOUNT_NAME, deviceAccount);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
        return result;
    }

    private Bundle needsScreen() {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        result.putParcelable(AccountManager.KEY_INTENT,
                new Intent().setComponent(new ComponentName(packageName, SignInActivity.class.getName())));
        return result;
    }

    /**
     * The SSO app's sign-in screen: signs the stand-in's user in and answers with a code ("3Rc").
     */
    public static class SignInActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String code = UUID.randomUUID().toString();
            synchronized (current) {
                current.codes.put(code, current.user);
            }
            Bundle result = success(null);
            result.putString("3Rc", code);
            try {
                ((SsoServiceResponse) getIntent().getParcelableExtra("TnA")).onResult(null, result);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            finish();
        }
    }
}
