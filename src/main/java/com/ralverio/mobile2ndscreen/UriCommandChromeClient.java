/*
 * Routes custom-scheme URIs from web content to per-command hook methods that subclasses override,
 * and adjusts two WebView chrome behaviors. Both dispatchers share one flow. A busy check supplied
 * by the subclass may drop the request; otherwise the URI is stored in currentUri and
 * onUriDispatched is notified. The scheme text is then stripped and the rest is matched by prefix
 * against a fixed command list, in order, and the matched handler gets the full URI. Each handler
 * by default only logs a warning, console messages are hidden unless debug logging is on, and app
 * cache quota grows on demand.
 */
package com.ralverio.mobile2ndscreen;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import com.ralverio.mobile2ndscreen.log.DebugLog;

/**
 * URI Command Handler Memo
 */
public abstract class UriCommandChromeClient extends WebChromeClient {
    private static final String TAG = "e";

    /**
     * Last URI accepted by either dispatcher; it starts empty and is left unchanged when a request
     * is rejected as busy, so subclass handlers can read the request now being processed.
     */
    protected String currentUri = "";

    /**
     * Uri Dispatcher
     */
    protected void dispatchUri(final String uri) {
        // The busy check runs before anything else, so a rejected URI never reaches currentUri or
        // onUriDispatched and no handler runs; the full URI appears only in the debug log, the
        // warning log stays generic.
        if (isBusy(uri)) {
            DebugLog.logDebug(TAG, "ignore multiple indicate[" + uri + "]");
            DebugLog.logWarning(TAG, "ignore multiple indicate");
            return;
        }
        this.currentUri = uri;

        // Called for every accepted URI before matching, including URIs that turn out to match no
        // command.
        onUriDispatched();

        final String _callPattern = uri.replace("scepsapp2ndscreenex://", "");

        // Matching is by prefix and the first hit wins, so the order of these checks decides
        // routing.
        if (_callPattern.startsWith("initialize")) {
            handleInitialize(uri);
            return;
        }
        // Any text after the command name is ignored when matching; the handler receives the full
        // URI, scheme included, and must parse its own arguments from it.
        if (_callPattern.startsWith("openUri")) {
            handleOpenUri(uri);
            return;
        }
        if (_callPattern.startsWith("isValidUri")) {
            handleIsValidUri(uri);
            return;
        }
        // takePicture2 must be tested before takePicture: "takePicture2".startsWith("takePicture")
        // is true, so with the shorter check first every takePicture2 call would go to
        // handleTakePicture.
        if (_callPattern.startsWith("takePicture2")) {
            handleTakePicture2(uri);
            return;
        }
        // Same ordering rule as above: selectPhoto2 must precede selectPhoto, or the shorter
        // prefix would capture it.
        if (_callPattern.startsWith("selectPhoto2")) {
            handleSelectPhoto2(uri);
            return;
        }
        // Reached only for URIs that did not start with takePicture2, so this branch handles the
        // plain command alone.
        if (_callPattern.startsWith("takePicture")) {
            handleTakePicture(uri);
            return;
        }
        if (_callPattern.startsWith("selectPhoto")) {
            handleSelectPhoto(uri);
            return;
        }
        if (_callPattern.startsWith("setSleepPrevention")) {
            handleSetSleepPrevention(uri);
            return;
        }
        // Reached only when no prefix matched; by now onUriDispatched has already run and
        // currentUri already holds this unmatched URI.
        DebugLog.logErrorText(TAG, "unknown[" + uri + "]");
    }

    /**
     * callback on uri dispatched
     */
    protected abstract void onUriDispatched();

    /**
     * return true on busy
     *
     * @param uri requested uri
     * @return process busy
     */
    protected abstract boolean isBusy(String uri);

    /**
     * Default hook shared by every command: it logs a warning and does nothing else, so a command
     * has an effect only when a subclass overrides its handler.
     */
    protected void handleInitialize(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleOpenUri(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleIsValidUri(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleTakePicture2(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleSelectPhoto2(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleTakePicture(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleSelectPhoto(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleSetSleepPrevention(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    /**
     * Function call Dispatcher
     */
    protected void dispatchCompanionCall(final String uri) {
        // Same busy gate as dispatchUri: a rejected call changes neither currentUri nor fires
        // onUriDispatched.
        if (isBusy(uri)) {
            DebugLog.logDebug(TAG, "ignore multiple indicate[" + uri + "]");
            DebugLog.logWarning(TAG, "ignore multiple indicate");
            return;
        }
        this.currentUri = uri;

        onUriDispatched();

        final String _callPattern = uri.replace("scecompcall://", "");

        //  signin, signout, isSignin, getAccessToken,
        //  getOnlineId, launchBrowser, requestOperation,
        //  start2ndScreen, getOrbisInfo, terminate,
        //  getServerEnvironment, getAccountInfo,
        //  isNetworkConnected, isNetworkSettingsAvailable,
        //  startApplication, getNativeVersion
        if (_callPattern.startsWith("signin")) {
            // No command name in this chain is a prefix of another, so reordering these checks
            // keeps routing unchanged; any suffix after a name, such as a query, does not affect
            // matching.
            handleSignin(uri);
            return;
        }
        if (_callPattern.startsWith("signout")) {
            handleSignout(uri);
            return;
        }
        if (_callPattern.startsWith("isSignin")) {
            handleIsSignin(uri);
            return;
        }
        if (_callPattern.startsWith("getAccessToken")) {
            handleGetAccessToken(uri);
            return;
        }
        if (_callPattern.startsWith("getOnlineId")) {
            handleGetOnlineId(uri);
            return;
        }
        if (_callPattern.startsWith("launchBrowser")) {
            handleLaunchBrowser(uri);
            return;
        }
        if (_callPattern.startsWith("requestOperation")) {
            handleRequestOperation(uri);
            return;
        }
        if (_callPattern.startsWith("start2ndScreen")) {
            handleStart2ndScreen(uri);
            return;
        }
        if (_callPattern.startsWith("getOrbisInfo")) {
            handleGetOrbisInfo(uri);
            return;
        }
        if (_callPattern.startsWith("terminate")) {
            handleTerminate(uri);
            return;
        }
        if (_callPattern.startsWith("getServerEnvironment")) {
            handleGetServerEnvironment(uri);
            return;
        }
        if (_callPattern.startsWith("getAccountInfo")) {
            handleGetAccountInfo(uri);
            return;
        }
        if (_callPattern.startsWith("isNetworkConnected")) {
            handleIsNetworkConnected(uri);
            return;
        }
        if (_callPattern.startsWith("isNetworkSettingsAvailable")) {
            handleIsNetworkSettingsAvailable(uri);
            return;
        }
        if (_callPattern.startsWith("startApplication")) {
            handleStartApplication(uri);
            return;
        }
        if (_callPattern.startsWith("getNativeVersion")) {
            handleGetNativeVersion(uri);
            return;
        }
        if (_callPattern.startsWith("launchUri")) {
            handleLaunchUri(uri);
            return;
        }
        if (_callPattern.startsWith("getDeviceConfiguration")) {
            handleGetDeviceConfiguration(uri);
            return;
        }
        if (_callPattern.startsWith("getRotation")) {
            handleGetRotation(uri);
            return;
        }
        if (_callPattern.startsWith("launchInAppWebview")) {
            handleLaunchInAppWebview(uri);
            return;
        }
        if (_callPattern.startsWith("trackAnalytics")) {
            handleTrackAnalytics(uri);
            return;
        }
        if (_callPattern.startsWith("setUserProfile")) {
            handleSetUserProfile(uri);
            return;
        }
        if (_callPattern.startsWith("getUserProfile")) {
            handleGetUserProfile(uri);
            return;
        }
        if (_callPattern.startsWith("isTTSEnable")) {
            handleIsTTSEnable(uri);
            return;
        }
        if (_callPattern.startsWith("isInMultiWindowMode")) {
            handleIsInMultiWindowMode(uri);
            return;
        }
        if (_callPattern.startsWith("getPrivacyPolicy")) {
            handleGetPrivacyPolicy(uri);
            return;
        }
        if (_callPattern.startsWith("setDataHandling")) {
            handleSetDataHandling(uri);
            return;
        }
        // Unknown calls are only logged; currentUri still holds the unmatched URI and
        // onUriDispatched has already been called.
        DebugLog.logErrorText(TAG, "unknown[" + uri + "]");
    }

    /**
     * Companion-call defaults behave like the URI hooks: one warning log and no other effect until
     * overridden.
     */
    protected void handleSignin(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleSignout(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleIsSignin(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetAccessToken(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetOnlineId(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // Returning true tells WebView the message was handled, which suppresses console output
        // while debug logging is off; when it is on, the base class answers false and WebView logs
        // the message itself.
        if (DebugLog.debugEnabled) {
            return super.onConsoleMessage(consoleMessage);
        }
        return true;
    }

    @Override
    public void onReachedMaxAppCacheSize(final long spaceNeeded, final long totalUsedQuota,
                                         final WebStorage.QuotaUpdater quotaUpdater) {

        DebugLog.logInfo(TAG, "spaceNeeded[" + spaceNeeded + "]"
                + ",totalUsedQuota[" + totalUsedQuota + "]");

        // Grants twice the space asked for; for example spaceNeeded 5000000 sets the quota to
        // 10000000, while totalUsedQuota is only logged and does not affect the new quota.
        quotaUpdater.updateQuota(spaceNeeded * 2);
    }

    protected void handleLaunchBrowser(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleRequestOperation(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleStart2ndScreen(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetOrbisInfo(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleTerminate(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetServerEnvironment(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetAccountInfo(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleIsNetworkConnected(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleIsNetworkSettingsAvailable(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleStartApplication(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetNativeVersion(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleLaunchUri(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetDeviceConfiguration(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetRotation(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleLaunchInAppWebview(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleTrackAnalytics(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleSetUserProfile(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetUserProfile(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleIsTTSEnable(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleIsInMultiWindowMode(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleGetPrivacyPolicy(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }

    protected void handleSetDataHandling(final String uri) {
        DebugLog.logWarning(TAG, "this method is not implement.");
    }
}
