/*
 * Starts the app's screens from a calling Activity. It asks ActivityRouter which Activity class
 * fits the device, and marks each Intent's extras with isLaunch and a webView value naming the
 * entry path. Forward launches (home, in-app web view, second screen) bring an existing instance
 * to the front. The restart helpers instead build a fresh task for an error or update screen and
 * finish the caller with no animation. launchUpgradeAccount builds a URL and hands it to
 * launchInAppWebview in podracer mode. The caller's Bundle is written into directly, so values it
 * already held under these keys are replaced.
 */
package com.ralverio.mobile2ndscreen.support;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivity;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.List;
import java.util.Locale;

/**
 * Static Activity launcher.
 */
public class ActivityLauncher {
    private static final String TAG = "e";
    public static void finishActivity(Activity activity){
        DebugLog.logDebug(TAG, activity.getClass().getSimpleName());
        // Checking isFinishing first means a second call on an Activity that is already closing
        // does not call finish again.
        if(!activity.isFinishing()) {
            activity.finish();
        }

    }

    public static void launchHome(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity,ActivityRouter.getHomeClass(activity));
        // A null bundle is replaced with an empty one so the launch extras can still be added. A
        // non-null bundle is changed in place.
        if(bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("isLaunch", true);
        bundle.putString("launchType", "home");
        bundle.putString("webView", "main");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * countryCode and elements must be non-null, because equals is called on the first and the
     * second is iterated.
     */
    public static void launchUpgradeAccount(Activity activity, String countryCode, String type, List<String> elements) {

        String countryCodeStr = "";
        // For "np" no suffix is added to the host. Any other code, such as "jp", is inserted as
        // ".jp" right after the id prefix.
        if (!countryCode.equals("np")) {
            countryCodeStr = "." + countryCode;
        }

        String url = String.format(Locale.ENGLISH, "https://id%s.account.example/upgrade_account/?", countryCodeStr)
                + "support_scheme=scepsappint&missing_elements=";
        StringBuilder sb = new StringBuilder();
        // Joins the elements with the URL-encoded comma %2C, so [name, email] gives name%2Cemail.
        // An empty list leaves missing_elements with no value. The elements are appended as given,
        // without any encoding.
        for (String s : elements) {
            if (sb.length() > 0) {
                sb.append("%2C");
            }
            sb.append(s);
        }
        url = url + sb.toString();
        url = url + "&elements_visibility_upgrade=no_cancel";
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // The podracer mode string is what makes launchInAppWebview pick the Podracer web view
        // class. The from value carries the simple name of the device's home class.
        bundle.putString("mode", InAppPodracerWebviewActivity.PrivacySetting.podracer.toString());
        bundle.putString("from", ActivityRouter.getHomeClass(activity).getSimpleName());
        launchInAppWebview(activity, bundle);
    }

    public static void restartNeedUpdate(Activity activity) {
        // makeRestartActivityTask starts the target as the root of a new, cleared task, so the old
        // back stack is dropped. Calling finish and then overridePendingTransition(0, 0) after
        // startActivity removes the caller with no transition. restartCanNotLoad and
        // restartUnsupported follow the same steps.
        Intent intent = Intent.makeRestartActivityTask(new ComponentName(activity, ActivityRouter.getNeedUpdateClass(activity)));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public static void launchInAppWebview(Activity activity, Bundle bundle) {
        Intent intent;
        String mode;
        // The bundle must be non-null. The mode is checked against PrivacySetting, and any mode
        // that does not match opens the general web view class instead.
        mode = bundle.getString("mode", "");
        if(InAppPodracerWebviewActivity.PrivacySetting.matchesSetting(mode)) {
            intent = new Intent(activity, ActivityRouter.getPodracerWebviewClass(activity));
        } else {
            intent = new Intent(activity, ActivityRouter.getGeneralWebviewClass(activity));
        }
        // These keys are written after the mode check, so they never affect which class is chosen.
        bundle.putBoolean("isLaunch", true);
        bundle.putString("webView", "inapp");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public static void restartCanNotLoad(Activity activity) {
        Intent intent = Intent.makeRestartActivityTask(new ComponentName(activity, ActivityRouter.getCanNotLoadClass(activity)));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * The bundle must be non-null, because the launch extras are written into it.
     */
    public static void launchSecondScreen(Activity activity, Bundle bundle){
        Class<?> returnActivity;
        AccountManager accountManager = AccountManager.getInstance();
        // The checks run in order and the first match wins. Setting mode 3 opens the second-screen
        // class even when the cache or config is ready. Otherwise a ready cache opens the comment
        // viewer, a ready config with a valid status opens the party screen, and anything else
        // falls back to remote control.
        if (accountManager.getSettingMode() == 3) {
            returnActivity = ActivityRouter.getSecondScreenClass(activity);
        } else if( accountManager.isCacheReady()) {
            returnActivity = ActivityRouter.getCommentViewerClass(activity);
        } else if( accountManager.isConfigReady() == true && accountManager.isStatusValid() == true) {
            returnActivity = ActivityRouter.getPartyClass(activity);
        } else {
            returnActivity = ActivityRouter.getRemoteControlClass(activity);
        }

        Intent intent = new Intent(activity,returnActivity);

        bundle.putBoolean("isLaunch",true);
        bundle.putString("webView","secondScreen");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public static void restartUnsupported(Activity activity) {
        Intent intent = Intent.makeRestartActivityTask(new ComponentName(activity, ActivityRouter.getUnsupportedClass(activity)));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public static void openAppSettings(Activity activity) {
        // Opens the system app-details settings page for this package. NEW_TASK lets that page run
        // in its own task rather than on top of this app's stack.
        Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse( "package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
