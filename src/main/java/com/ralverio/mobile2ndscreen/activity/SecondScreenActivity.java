/*
 * Shows a web page from the connected host at navigator.getServerName() and the port held in
 * ScreenState, and switches between a no-output layout, that page's layout and a connection-error
 * layout as status messages arrive. MessageHandler receives status, disconnect and close messages
 * and calls applyScreenSettings, handleDisconnected, refreshContentView or reloadPage on the main
 * thread. The page sends commands as alert() strings with the custom scheme; ScePsChromeClient
 * hands them to the camera, gallery, URI-check, open-URI and screen-on handlers. Each command is
 * marked in activeCommands before its work starts, and sendScriptCommand answers only a command
 * that is still marked, posting a javascript: URL through message 1004. Photos that are picked or
 * taken are encoded on a thread pool by CommandTask before the answer goes back.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.CompanionController;
import com.ralverio.companionutil.PortStatusMessage;
import com.ralverio.mobile2ndscreen.ApplicationGlobal;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.UriCommandChromeClient;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.image.ActivityHandler;
import com.ralverio.mobile2ndscreen.image.BearerWebViewClient;
import com.ralverio.mobile2ndscreen.image.ImageEncoder;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.support.MediaImageHelper;
import com.ralverio.mobile2ndscreen.support.PermissionHelper;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.view.VideoEnabledWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * セカンドスクリーンアプリのメイン画面
 */
public class SecondScreenActivity extends DialogBaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Also used as the key passed to AppState.setActive, and as the log tag in the static nested
     * classes, which can't read instance fields.
     */
    private static final String logTag = "SecondScreenActivity";
    /**
     * Bound lazily by setupWebView from the display layout and cleared together by destroyWebView;
     * the no-output and error layouts don't hold this view, so each use checks for null.
     */
    private LinearLayout webLayout;
    private VideoEnabledWebView webView;

    /**
     * Stays null until the first updateHeaderState call and is then reconfigured in place;
     * handleInitialize skips script injection while it is still null.
     */
    private ScriptInjector headerState;
    // 表示モード (-1: 未設定, 0: 出力なし, 3: 出画中, 4: 接続エラー)
    private int currentMode = -1;
    /**
     * Set true in onStart and onResume, false in onStop and releaseResources; while false, camera
     * and gallery commands answer "error:busy", open-URI commands are ignored and
     * refreshContentView defers its page load.
     */
    private boolean isResumed = true;
    /**
     * Set by refreshContentView when it runs while stopped; onStart then rebuilds the screen once
     * and clears it.
     */
    private boolean needsRefresh = false;
    /**
     * Written by parseReductionParams and copied into CommandParams in onActivityResult, so it
     * applies to the image result of the latest take or select command.
     */
    private boolean isReduction = false;
    /**
     * -1 means no limit: version-1 commands reset it to -1, and CommandTask uses encodeUriDefault
     * whenever the value is not above zero.
     */
    private int maxSize = -1;
    /**
     * Keys are result method names such as "setResultForTakePicture"; the value is only a marker,
     * since only its presence is checked.
     */
    private final Map<String, String> activeCommands = new ConcurrentHashMap<>();
    private ScreenState screenState;
    /**
     * Only the latest task is kept, so releaseResources cancels only that one.
     */
    private AsyncTask<CommandParams, Void, String> commandTask;
    /**
     * Filled in by createCaptureIntent before the camera starts; onActivityResult for 202 and 203
     * reads it, since the camera writes to this URI, and then sets it to null.
     */
    public Uri captureUri;
    /**
     * Holds the permission rationale dialog so it can be closed from the buttons, cancel and
     * teardown.
     */
    private AlertDialog permissionDialog;
    AccountManager companionSettings;
    /**
     * Set in onNewIntent when the intent carries FLAG_ACTIVITY_REORDER_TO_FRONT, and never reset;
     * finish reads it.
     */
    private boolean returnToPreviousTask;

    /**
     * Result of getRotationState; refreshContentView picks the wait before the page load from it:
     * 100 ms for NONE, 1000 ms for ROTATE, 500 ms otherwise.
     */
    private enum RotationState {
        NONE, ROTATE, UNKNOWN
    }

    /**
     * Decides whether navigations load and maps main-frame load failures to the connection-error
     * layout.
     */
    private class ScePsWebViewClient extends BearerWebViewClient {

        /**
         * Returns false for every URL, so both shouldOverrideUrlLoading paths that reach it let
         * the WebView load every navigation.
         */
        private boolean shouldBlockUrl(WebView view, String url) {
            return false;
        }

        /**
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The platform calls this string overload on API 23 and below; on newer releases it is
            // only a forward to BearerWebViewClient.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                DebugLog.logDebug(logTag, url);
                return shouldBlockUrl(view, url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
         * @param view
         * @param request
         * @return 画面遷移を拒絶する時は true が返る
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Called only on API 24 and later, where it replaces the string overload.
            String url = request.getUrl().toString();
            DebugLog.logDebug(logTag, "API24: isForMainFrame:" + request.isForMainFrame()
                    + " isRedirect:" + request.isRedirect() + " url:" + url);

            return shouldBlockUrl(view, url);
        }

        // エラーハンドリングの統一
        private void handleLoadError(WebView view, int errorCode, String description, String failingUrl) {
            // applyMode(4) is true only when the mode changes, so the error layout is set once: a
            // first failure from mode 3 sets mode 4 and swaps the layout, and a second failure
            // only reports the analytics state again.
            if (applyMode(4)) {
                setContentView(R.layout.layout_activity_2ndscreen_connect_error);
                CompanionController.adjustHeaderMargins(SecondScreenActivity.this);
                showHeaderViews(R.id.header_portrait_second_screen_selected, R.id.header_landscape_second_screen_selected);
            } else {
                updateDisplayState(4);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On API 23 and later the request-based overload below handles errors, so this one
            // acts only on older releases and the same failure is not handled twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // API23 未満ではこちらの処理を使用する
                DebugLog.logWarning(logTag, failingUrl + " errorCode:" + errorCode + " description:" + description);
                handleLoadError(view, errorCode, description, failingUrl);
            }
        }

        /**
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
         * @param view
         * @param request
         * @param error
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String description = error.getDescription().toString();

            String failingUrl = request.getUrl().toString();
            DebugLog.logWarning(logTag, "API23: isForMainFrame:" + request.isForMainFrame() +
                    " failingUrl:" + failingUrl + " errorCode:" + errorCode + " description:" + description);
            // A failing image or script in a sub-frame is only logged, so one missing resource
            // does not replace the whole page.
            if (request.isForMainFrame()) {
                // メインフレームでエラーが発生した時のみ、エラーページに遷移する
                handleLoadError(view, errorCode, description, failingUrl);
            }
        }

        /**
         * @see android.webkit.WebViewClient#onReceivedHttpError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceResponse)
         * @param view
         * @param request
         * @param errorResponse
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses are only logged; they don't switch to the error layout.
            super.onReceivedHttpError(view, request, errorResponse);
            DebugLog.logWarning(logTag, "" + errorResponse.getStatusCode());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logDebug(logTag, url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logDebug(logTag, url);
            super.onPageFinished(view, url);
        }
    }

    /**
     * Receives the page's commands: onJsAlert picks out messages with the custom scheme and hands
     * them to the inherited dispatchUri, and the handle* overrides here answer each command
     * through sendResult.
     */
    protected class ScePsChromeClient extends UriCommandChromeClient {

        /**
         * Reads the "reduction" (must be 0 or 1) and "maxSize" query values; for example
         * "reduction=1&maxSize=0" gives isReduction true and maxSize 1024*1024, and
         * "maxSize=5000000000" clamps to Integer.MAX_VALUE. A missing or non-numeric value returns
         * false, and isReduction may already be updated by then.
         */
        private boolean parseReductionParams(String url) {
            try {
                String reductionString = Uri.parse(url).getQueryParameter("reduction");
                if (reductionString == null) {
                    DebugLog.logErrorText(logTag, "reductionString is invalid");
                    return false;
                }
                int tmpIsReduction = Integer.parseInt(reductionString);
                if (tmpIsReduction == 0) {
                    isReduction = false;
                } else if (tmpIsReduction == 1) {
                    isReduction = true;
                } else {
                    DebugLog.logErrorText(logTag, "mIsReduction is invalid");
                    return false;
                }
                String maxSizeString = Uri.parse(url).getQueryParameter("maxSize");
                if (maxSizeString == null) {
                    DebugLog.logErrorText(logTag, "maxSizeString is invalid");
                    return false;
                }
                // Parsed as long so values past the int range clamp rather than fail; a negative
                // value is kept and later means the default encoding.
                long tmpMaxSize = Long.parseLong(maxSizeString);
                if (tmpMaxSize > Integer.MAX_VALUE) {
                    maxSize = Integer.MAX_VALUE;
                } else {
                    maxSize = (int) tmpMaxSize;
                }
                // Zero picks a default limit: 1024*1024 (1048576) with reduction, or 16*1024*1024
                // (16777216) without.
                if (maxSize == 0) {
                    if ( isReduction == true ) {
                        maxSize = 1024*1024;
                    } else {
                        maxSize = 16*1024*1024;
                    }
                }
            } catch (NumberFormatException e) {
                DebugLog.logErrorText(logTag, "NumberFormatException is occurred");
                return false;
            }
            DebugLog.logInfo(logTag, "reduction:" + isReduction + ",maxSize:" + maxSize);
            return true;
        }

        /**
         * Shared by both take-picture versions: the command is marked first so even an error
         * answer reaches the page. Version 2 also needs valid reduction parameters, and the
         * request codes 100 and 101 let onRequestPermissionsResult start the right camera variant
         * once permission is granted.
         */
        private void handleTakePictureCommand(String command, int version, String url) {
            // 結果を返せるようにコマンドを登録する
            markCommandActive(command);
            if (isResumed) {
                // Reset so a version-1 command does not inherit a size limit left by an earlier
                // version-2 command.
                maxSize = -1;
                if (version == 2) {
                    if (parseReductionParams(url) == false) {
                        sendResult(command, "error:invalid param");
                        return;
                    }
                }
                // The camera starts only when all three permissions are already granted; otherwise
                // the request is made and the camera starts from onRequestPermissionsResult.
                List<String> permissions = Arrays.asList(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (command.equals("setResultForTakePicture2")) {
                    if (PermissionHelper.hasAllPermissions(SecondScreenActivity.this, permissions)) {
                        // カメラ起動
                        boolean launched = launchCameraApp2();
                        if (launched == false) {
                            sendResult(command, "error:no application");
                        }
                    } else {
                        PermissionHelper.requestPermissions(SecondScreenActivity.this, permissions, 101);
                    }
                } else {
                    if (PermissionHelper.hasAllPermissions(SecondScreenActivity.this, permissions)) {
                        // カメラ起動
                        boolean launched = launchCameraApp();
                        if (launched == false) {
                            sendResult(command, "error:no application");
                        }
                    } else {
                        PermissionHelper.requestPermissions(SecondScreenActivity.this, permissions, 100);
                    }
                }
            } else {
                // 一時停止中は処理を行わない
                sendResult(command, "error:busy");
            }
            // With currentUri cleared, isBusy no longer matches a repeat of this URI, so the page
            // can send the same command again at once.
            currentUri = "";
        }

        private void handleSelectPhotoCommand(String command, int version, String url) {
            // 結果を返せるようにコマンドを登録する
            markCommandActive(command);
            if (isResumed) {
                try {
                    // As in the take-picture path, version 1 clears any earlier size limit so
                    // CommandTask uses the default encoding.
                    maxSize = -1;
                    if( version == 2 ) {
                        if (parseReductionParams(url) == false) {
                            sendResult(command, "error:invalid param");
                            return;
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    if (command.equals("setResultForSelectPhoto2")) {
                        // ギャラリー起動
                        startActivityForResult(intent, 201);
                    } else {
                        // ギャラリー起動
                        startActivityForResult(intent, 200);
                    }
                } catch (ActivityNotFoundException ex) {
                    sendResult(command, "error:no application");
                    DebugLog.logWarning(logTag, command + ":No Activity");
                }
            } else {
                // アクティビティが一時停止中の場合は、処理しない
                sendResult(command, "error:busy");
            }
            currentUri = "";
        }

        /**
         * A URI equal to currentUri is ignored while message 1002 is pending, that is within 500
         * ms of the last dispatch; MessageHandler has no case for 1002, so it serves only as a
         * timer.
         */
        @Override
        protected boolean isBusy(String uri) {
            // 同一コマンドの多重呼び出しは無視する
            if (handler.hasMessages(1002) && currentUri.equals(uri)) {
                DebugLog.logDebug(logTag, "ignore multiple indicate[" + uri + "]");
                DebugLog.logWarning(logTag, "ignore multiple indicate");
                return true;
            }
            return false;
        }

        /**
         * Each dispatch restarts the 500 ms window that isBusy checks.
         */
        @Override
        protected void onUriDispatched() {
            // 多重呼び出し判定用のメッセージを 500ms 後に送る
            handler.removeMessages(1002);
            Message msg = handler.obtainMessage(1002);
            handler.sendMessageDelayed(msg, 500L);
        }

        /**
         * Injects the setting scripts into the current page, then clears all pending commands so
         * answers to commands from an earlier page are dropped.
         */
        @Override
        protected void handleInitialize(String uri) {
            if (webView != null && headerState != null) {
                // デバイス設定情報を写すスクリプトを注入する
                headerState.injectScripts(webView);
            }
            clearCommands();
            currentUri = "";
        }

        /**
         * Answers "TRUE" when at least one activity can handle ACTION_VIEW for the "uri" query
         * value, and "FALSE" when none can or the parameter is missing; unlike the camera and
         * gallery commands it runs even while stopped.
         */
        @Override
        protected void handleIsValidUri(String url) {
            // 結果を返せるようにコマンドを登録する
            markCommandActive("setResultForIsValidUri");
            boolean isValid = false;
            String uri = Uri.parse(url).getQueryParameter("uri");
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PackageManager manager = getPackageManager();
                List<ResolveInfo> apps = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                isValid = apps.size() > 0;
            }
            String result = isValid ? "TRUE" : "FALSE";
            sendResult("setResultForIsValidUri", result);
            currentUri = "";
        }

        @Override
        protected void handleTakePicture2(String url) {
            handleTakePictureCommand("setResultForTakePicture2", 2, url);
        }

        @Override
        protected void handleTakePicture(String url) {
            handleTakePictureCommand("setResultForTakePicture", 1, url);
        }

        @Override
        protected void handleSelectPhoto2(String url) {
            handleSelectPhotoCommand("setResultForSelectPhoto2", 2, url);
        }

        @Override
        protected void handleSelectPhoto(String url) {
            handleSelectPhotoCommand("setResultForSelectPhoto", 1, url);
        }

        /**
         * Starts ACTION_VIEW for the "uri" query value in a new task; nothing is sent back to the
         * page, and the command is ignored while stopped.
         */
        @Override
        protected void handleOpenUri(String url) {
            if (isResumed) {
                try {
                    String uri = Uri.parse(url).getQueryParameter("uri");
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        DebugLog.logWarning(logTag, "uri is invalid");
                    }
                } catch (ActivityNotFoundException ex) {
                    DebugLog.logWarning(logTag, "No Activity");
                } catch (Exception ex) {
                    DebugLog.logError(logTag, ex);
                }
            }
            currentUri = "";
        }

        /**
         * Mode 1 keeps the screen on and mode 0 lets it turn off; other numbers are ignored, and a
         * missing or non-numeric mode is only logged.
         */
        @Override
        protected void handleSetSleepPrevention(String url) {
            try {
                String tmp = Uri.parse(url).getQueryParameter("mode");
                if (tmp != null) {
                    int mode = Integer.parseInt(tmp);
                    switch (mode) {
                        case 1: {
                            keepScreenOn();
                        }
                        break;
                        case 0: {
                            allowScreenOff();
                        }
                        break;
                        default:
                            break;
                    }
                } else {
                    DebugLog.logWarning(logTag, "mode is invalid");
                }
            } catch (NumberFormatException e) {
                DebugLog.logErrorText(logTag, "NumberFormatException is occurred");
            }
        }

        /**
         * Returning true after confirm() suppresses the alert dialog and lets the script go on;
         * returning false lets the WebView show an ordinary alert.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            DebugLog.logInfo(logTag, "url[" + url + "],message[" + message + "]");
            if (message.startsWith("scepsapp2ndscreenex://")) {
                // 独自コマンドを処理する
                dispatchUri(message);
                // OK 状態にして、JavaScript の処理を続行させる
                result.confirm();
                return true;
            } else {
                DebugLog.logInfo(logTag, "unknown[" + message + "]");
                // アラートを表示する
                return false;
            }
        }
    }

    // 保持しているコマンドを全数リセットする
    private synchronized void clearCommands() {
        // After this, sendScriptCommand drops any answer still on its way, since no command name
        // is marked.
        activeCommands.clear();
    }

    /**
     * Prefers a MediaStore URI; if MediaImageHelper throws UnsupportedOperationException, it falls
     * back to a file in the public Pictures folder named with the pattern yyyyMMddHHmmss plus
     * ".jpg" in local time.
     */
    private Intent createCaptureIntent() {
        // フォルダ選択
        File outputPath;
        try {
            // MediaStore に登録する
            captureUri = MediaImageHelper.createImageUri(getApplicationContext());
        } catch (UnsupportedOperationException ex) {
            DebugLog.logError(logTag, ex);
            outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            SimpleDateFormat sdfs = new SimpleDateFormat("yyyyMMddHHmmss'.jpg'", Locale.getDefault());
            String date = sdfs.format(new Date(System.currentTimeMillis()));
            captureUri = Uri.fromFile(new File(outputPath.getPath() + File.separator + date));
        }

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the image to captureUri, which is why
        // onActivityResult reads captureUri and not the returned data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        return intent;
    }

    /**
     * Uses request code 202; returns false when no camera app takes the intent so the caller can
     * answer "error:no application".
     */
    private boolean launchCameraApp() {
        try {
            startActivityForResult(createCaptureIntent(), 202);
        } catch (final ActivityNotFoundException ex) {
            DebugLog.logError(logTag, ex);
            return false;
        }
        return true;
    }
    /**
     * Same as launchCameraApp with request code 203, which onActivityResult maps to the version-2
     * command.
     */
    private boolean launchCameraApp2() {
        try {
            startActivityForResult(createCaptureIntent(), 203);
        } catch (final ActivityNotFoundException ex) {
            DebugLog.logError(logTag, ex);
            return false;
        }
        return true;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
     * again; for example it's becomes it\'s.
     */
    private String escapeJs(String s) {
        // JavaScript の文字列リテラルに埋め込むため、バックスラッシュとシングルクォートをエスケープする
        return s.replace("\\", "\\\\").replace("\'", "\\\'");
    }

    /**
     * Sends a single-argument answer; see sendScriptCommand for how it is delivered.
     */
    private synchronized void sendResult(String methodName, String result) {
        sendResultWithArgs(methodName, result, null);
    }

    private synchronized void sendResultWithArgs(String methodName, String result, String arg1) {
        sendScriptCommand(methodName, result, arg1, null);
    }

    private synchronized void sendScriptCommand(String methodName, String arg0, String arg1, String arg2) {
        // The command is unmarked before the answer is posted, so a second answer for the same
        // command is dropped until it is marked again.
        if (hasActiveCommand(methodName)) {
            clearCommandActive(methodName);
            // WebView の操作はメインスレッドで行うため、Handler 経由で送る
            Message msg = handler.obtainMessage();
            msg.what = 1004;

            final String commandFormat;
            // The first null argument decides the form: arg0 null gives the no-argument call
            // whatever follows, and arg1 null gives the one-argument call; for example
            // sendResult("setResultForIsValidUri", "TRUE") yields
            // javascript:scePsApp2ndScreenEx.setResultForIsValidUri('TRUE').
            if (arg0 == null || arg1 == null || arg2 == null) {
                if (arg0 == null || arg1 == null) {
                    if (arg0 == null) {
                        commandFormat = "javascript:scePsApp2ndScreenEx.%1$s()";
                    } else {
                        // arg1 を含めない形にする
                        commandFormat = "javascript:scePsApp2ndScreenEx.%1$s('%2$s')";
                        arg0 = escapeJs(arg0);
                    }
                } else {
                    // arg2 を含めない形にする
                    commandFormat = "javascript:scePsApp2ndScreenEx.%1$s('%2$s','%3$s')";
                    arg0 = escapeJs(arg0);
                    arg1 = escapeJs(arg1);
                }
            } else {
                commandFormat = "javascript:scePsApp2ndScreenEx.%1$s('%2$s','%3$s','%4$s')";
                arg0 = escapeJs(arg0);
                arg1 = escapeJs(arg1);
                arg2 = escapeJs(arg2);
            }
            // String.format ignores the extra arguments that the chosen pattern does not
            // reference, so passing all three is harmless.
            msg.obj = String.format(commandFormat, methodName, arg0, arg1, arg2);
            handler.sendMessage(msg);
        } else {
            DebugLog.logErrorText(logTag, "illegal command:" + methodName);
        }
    }

    /**
     * Copies the command name, format, image URI, size limit and reduction flag when it is built
     * in onActivityResult, so the background task works from that snapshot.
     */
    private static class CommandParams {
        public Context context;
        public Uri uri;
        public String format;
        public String command;
        public int maxSize;
        boolean reduction;

        private CommandParams(Context context, String command, String format, Uri uri, int maxSize, boolean isReduction) {
            this.context = context;
            this.command = command;
            this.format  = format;
            this.uri = uri;
            this.maxSize = maxSize;
            this.reduction = isReduction;
        }
    }

    /**
     * Encodes one image off the main thread and answers the command from onPostExecute; the
     * activity is held through a WeakReference.
     */
    private static class CommandTask extends AsyncTask<CommandParams, Void, String> {
        WeakReference<Activity> activityRef;
        CommandParams params;

        private CommandTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Goes through the activity's sendResult, which delivers only if the command is still
         * marked.
         */
        private void sendResult(String methodName, String result) {
            ((SecondScreenActivity) activityRef.get()).sendResult(methodName, result);
        }

        //
        //  画像のエンコードをワークスレッド (ThreadPool) で行う
        //
        @Override
        protected String doInBackground(CommandParams... params) {
            return runCommandInBackground(params);
        }

        /**
         * With maxSize above zero the image is encoded with the reduction flag and limit,
         * otherwise with encodeUriDefault. Any exception gives null, which deliverResult turns
         * into "error:unknown".
         */
        protected String runCommandInBackground(CommandParams... params) {
            this.params = params[0];
            DebugLog.logDebug(logTag, "called");
            String imageString;
            try {
                ImageEncoder imageEncoder = new ImageEncoder( this.params.context );
                if (this.params.maxSize > 0) {
                    imageString = imageEncoder.encodeUri(this.params.uri,
                            this.params.context.getContentResolver(), this.params.reduction, this.params.maxSize);
                } else {
                    imageString = imageEncoder.encodeUriDefault(this.params.uri,
                            this.params.context.getContentResolver());
                }
                // A non-null format becomes "png" or "jpg": "png" stays and anything else, such as
                // "jpeg" or "gif", becomes "jpg"; a null format stays null.
                if (this.params.format != null) {
                    this.params.format = "png".equals(this.params.format) ? "png" : "jpg";
                }
            } catch (Exception e) {
                DebugLog.logError(logTag, e);
                imageString = null;
            }
            return imageString;
        }

        //
        //  結果をメインスレッドでディスパッチする
        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        /**
         * A cancelled task sends nothing, so the command stays marked. Error strings pass through,
         * except that the version-1 commands turn "error:unknown format" into "error:unknown".
         */
        protected void deliverResult(String result) {
            DebugLog.logDebug(logTag, "called");
            if (isCancelled()) {
                DebugLog.logDebug(logTag, "task is cancelled");
                return;
            }
            if (result != null) {
                if (result.startsWith("error:")) {
                    // エラー文字列があれば、エラーの種類を調整する
                    if ((this.params.command.equals("setResultForSelectPhoto") ||
                            this.params.command.equals("setResultForTakePicture"))
                            && result.equals("error:unknown format")) {
                        result = "error:unknown";
                    }
                    // Result を返す
                    sendResult(this.params.command, result);
                } else {
                    // フォーマットがあれば、イメージ文字列をフォーマット付きの文字列にする
                    if (this.params.format != null) {
                        // Version-1 commands get "format,data", such as "png,iVBOR…"; version-2
                        // commands get a data URL such as "data:image/png;base64,iVBOR…". Without
                        // a format the answer is "error:unknown".
                        if (this.params.command.equals("setResultForSelectPhoto")
                                || this.params.command.equals("setResultForTakePicture")) {
                            result = this.params.format + "," + result;
                            sendResult( this.params.command, result );
                        } else {
                            result = "data:image/" + this.params.format + ";base64," + result;
                            sendResult( this.params.command, result );
                        }
                    } else {
                        // エラーメッセージを返す
                        sendResult( this.params.command, "error:unknown" );
                    }
                }
            } else {
                sendResult( this.params.command, "error:unknown" );
            }
        }

    }

    /**
     * Every access to activeCommands goes through these synchronized methods, so a check followed
     * by an unmark in sendScriptCommand can't interleave with another access.
     */
    private synchronized boolean hasActiveCommand(String command) {
        return activeCommands.get(command) != null;
    }

    private synchronized void markCommandActive(String command) {
        activeCommands.put(command, "active");
    }

    private synchronized void clearCommandActive(String command) {
        activeCommands.remove(command);
    }

    /**
     * The screen-on flag is cleared again by allowScreenOff, which destroyWebView and the
     * no-output layout path call.
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Clears the field after dismissing, so later calls do nothing.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Detaches the view from its layout, stops loading, unhooks both clients so no callbacks reach
     * this activity, then destroys it. Both fields end up null, so the next setupWebView binds the
     * views of the current layout.
     */
    private void destroyWebView() {
        if (webView != null) {
            allowScreenOff();
            // WebView を明確に閉鎖して、リソースを解放する
            webLayout.removeView(webView);
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeAllViews();
            webView.destroy();
            webLayout = null;
            webView = null;
        }
    }

    /**
     * Guarded by navigator, so the WebView and services are released only once even though onPause
     * (when finishing) and onDestroy both call it; MessageHandler ignores messages once navigator
     * is null.
     */
    private void releaseResources() {
        if (navigator != null) {
            destroyWebView();
            navigator.unbindServices();
            navigator = null;
        }
        if (commandTask != null) {
            commandTask.cancel(true);
            commandTask = null;
        }
        isResumed = false;
    }

    /**
     * 端末の向きに応じてヘッダーを切り替える
     */
    private void updateHeaderLayout() {
        // Works only in mode 3 and only when both header layouts exist. A pending page load (1001)
        // is moved to 100 ms: when refreshContentView waited 1000 ms for a rotation, the
        // rotation's configuration change lets the load start soon after.
        if (currentMode == 3) {
            LinearLayout layoutPortraite = (LinearLayout) findViewById(R.id.second_screen_header_layout_portrait);
            LinearLayout layoutLandscape = (LinearLayout) findViewById(R.id.second_screen_header_layout_landscape);
            if( layoutPortraite != null && layoutLandscape != null ) {
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横向きの場合、Landscape ヘッダを表示する
                    layoutPortraite.setVisibility(View.GONE);
                    layoutLandscape.setVisibility(View.VISIBLE);
                } else {
                    // 縦向きの場合、Portrait ヘッダを表示する
                    layoutPortraite.setVisibility(View.VISIBLE);
                    layoutLandscape.setVisibility(View.GONE);
                }
            }
            if (handler.hasMessages(1001)) {
                // 予約済みの接続を短い遅延で予約し直す
                handler.removeMessages(1001);
                Message msg = handler.obtainMessage(1001);
                handler.sendMessageDelayed(msg, 100L);
            }
        }
    }

    /**
     * 指定された向きに応じて画面の向きを固定する
     */
    private void applyOrientationLock() {
        // Setting orientation 1 locks to sensor portrait and 2 to sensor landscape; any other
        // value, and every mode but 3, leaves the orientation free.
        if (currentMode == 3) {
            if (screenState.orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (screenState.orientation == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Passes the companionSettings values and navigator.getServerName() by position into
     * ScriptInjector, building it on the first call and updating its fields afterwards.
     */
    private void updateHeaderState() {
        if (headerState == null) {
            headerState = new ScriptInjector(companionSettings.isSettingFlagEnabled(), companionSettings.getSettingIndex(),
                    companionSettings.getSettingStatus(), companionSettings.getSettingTimeout(), companionSettings.getSettingRetries(),
                    companionSettings.getSettingLimit(), navigator.getServerName(), companionSettings.getSettingLevel());
        } else {
            headerState.applyConfig(companionSettings.isSettingFlagEnabled(), companionSettings.getSettingIndex(),
                    companionSettings.getSettingStatus(), companionSettings.getSettingTimeout(), companionSettings.getSettingRetries(),
                    companionSettings.getSettingLimit(), navigator.getServerName(), companionSettings.getSettingLevel());
        }
    }

    /**
     * Used after a full refresh on message 1 to decide whether to show the disconnected dialog.
     */
    private boolean isConnected() {
        return navigator.isServerAvailable();
    }

    /**
     * Reads every asset under "script", fills its markers with the stored settings and runs it in
     * the page; one script is run per asset file.
     */
    private class ScriptInjector {
        private int language, dateFormat, timeFormat, timeZone, summerTime, serverPort;
        private boolean isLanguageSet, useEvaluateJavascript;
        private String serverAddress;

        ScriptInjector(boolean isLanguageSet, int language, int dateFormat, int timeFormat, int timeZone, int summerTime, String serverAddress, int serverPort) {
            applyConfig(isLanguageSet, language, dateFormat, timeFormat, timeZone, summerTime, serverAddress, serverPort);
        }

        private void applyConfig(boolean isLanguageSet, int language, int dateFormat, int timeFormat, int timeZone, int summerTime, String serverAddress, int serverPort) {
            this.isLanguageSet = isLanguageSet;
            this.language = language;
            this.dateFormat = dateFormat;
            this.timeFormat = timeFormat;
            this.timeZone = timeZone;
            this.summerTime = summerTime;

            // On API 19 and later this is true, and it also controls whether the server address
            // and port are written into the script.
            this.useEvaluateJavascript = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
        }

        synchronized void injectScripts(WebView wv) {
            // asset から文字列を取得して、設定コマンドに書き換える
            AssetManager assetManager = SecondScreenActivity.this.getResources().getAssets();
            String[] files = null;
            try {
                // If listing fails, files stays null and nothing is injected.
                files = assetManager.list("script");
            } catch (IOException io) {
                DebugLog.logError(logTag, io);
            }
            if (files != null) {
                // A read failure on one file is logged and the remaining files are still injected.
                for (String file : files) {
                    InputStream source = null;
                    BufferedReader scriptStream = null;
                    try {
                        source = assetManager.open("script/" + file);
                        scriptStream = new BufferedReader(new InputStreamReader(source, "UTF-8"));
                        String line;
                        StringBuilder builder = new StringBuilder();
                        // The "javascript:" prefix lets the same string serve as a loadUrl URL on
                        // old releases and in the fallback.
                        builder.append("javascript:");
                        while ((line = scriptStream.readLine()) != null) {
                            builder.append(line);
                            builder.append("\n");
                        }
                        // システム設定 (言語、日付形式など) とサーバー情報
                        String systemParam = "";
                        String serverParam = "";
                        // Without isLanguageSet the %s2 marker is replaced by an empty string, so
                        // no system parameters are assigned.
                        if (isLanguageSet) {
                            systemParam = "\n"
                                    + String.format(Locale.ENGLISH, "scePsApp2ndScreenEx['serverSystemServiceParamLanguage']    = %s;", Integer.toString(language)) + "\n"
                                    + String.format(Locale.ENGLISH, "scePsApp2ndScreenEx['serverSystemServiceParamDateFormat']  = %s;", Integer.toString(dateFormat)) + "\n"
                                    + String.format(Locale.ENGLISH, "scePsApp2ndScreenEx['serverSystemServiceParamTimeFormat']  = %s;", Integer.toString(timeFormat)) + "\n"
                                    + String.format(Locale.ENGLISH, "scePsApp2ndScreenEx['serverSystemServiceParamTimeZone']    = %s;", Integer.toString(timeZone)) + "\n"
                                    + String.format(Locale.ENGLISH, "scePsApp2ndScreenEx['serverSystemServiceParamSummerTime']  = %s;", Integer.toString(summerTime));
                        }
                        if (useEvaluateJavascript) {
                            serverParam = "\n"
                                    + String.format(Locale.ENGLISH, "scePsApp2ndScreenEx['serverAddress'] = '%s';", serverAddress) + "\n"
                                    + String.format(Locale.ENGLISH, "scePsApp2ndScreenEx['serverHttpdPort']  = '%s';", Integer.toString(serverPort));
                        }
                        // Each marker %s0 to %s3 is replaced at its first occurrence only, in that
                        // order; a script without a marker is run unchanged.
                        String scripts = builder.toString();
                        scripts = scripts.replaceFirst("%s0", Boolean.toString(isLanguageSet));
                        scripts = scripts.replaceFirst("%s1", Boolean.toString(useEvaluateJavascript));
                        scripts = scripts.replaceFirst("%s2", systemParam);
                        scripts = scripts.replaceFirst("%s3", serverParam);

                        // If evaluateJavascript throws IllegalStateException, the same string is
                        // loaded as a javascript: URL instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                wv.evaluateJavascript(scripts, null);
                            } catch (IllegalStateException e) {
                                DebugLog.logError(logTag, e);
                                // loadUrl にフォールバックする
                                wv.loadUrl(scripts);
                            }
                        } else {
                            // Kitkat 未満は loadUrl で処理する
                            wv.loadUrl(scripts);
                        }
                    } catch (IOException io) {
                        DebugLog.logError(logTag, io);
                    } finally {
                        if (scriptStream != null) {
                            try {
                                scriptStream.close();
                            } catch (IOException io) {
                                DebugLog.logError(logTag, io);
                            }
                        }
                        if (source != null) {
                            try {
                                source.close();
                            } catch (IOException io) {
                                DebugLog.logError(logTag, io);
                            }
                        }
                    }
                }
            }
        }
    }

    private void reloadPage() {
        handler.removeMessages(1001);
        // 出画中であればサーバーのページを読み込む
        if (currentMode == 3) {
            webView.loadUrl("http://" + navigator.getServerName() + ":" + screenState.serverPort);
        }
    }

    /**
     * 指定された向きと現在の端末の向きを比較する
     *
     * @return <LI>NONE - 一致</LI>
     * <LI>ROTATE - 反転状態</LI>
     * <LI>UNKNOWN - 不明</LI>
     */
    private RotationState getRotationState() {
        // For example, with setting orientation 2 and the device in portrait the result is ROTATE;
        // with any setting other than 1 or 2 the result is UNKNOWN unless the device also reports
        // an undefined orientation.
        if (currentMode != 3) {
            return RotationState.UNKNOWN;
        }
        // 現在の端末の向きと指定された向きを比較する
        int deviceOrientation = SecondScreenActivity.this.getResources().getConfiguration().orientation;
        int configOrientation;

        if (screenState.orientation == 1) {
            configOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (screenState.orientation == 2) {
            configOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            configOrientation = Configuration.ORIENTATION_UNDEFINED;
        }

        if (deviceOrientation == configOrientation) {
            return RotationState.NONE;
        }

        return (configOrientation == Configuration.ORIENTATION_UNDEFINED)
                ? RotationState.UNKNOWN : RotationState.ROTATE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key down: the close-connection action is sent and the activity
        // finishes with RESULT_OK. The key-up event and all other keys go to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    sendCloseConnectionAction();
                    finishWithResult(Activity.RESULT_OK);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // Acts only when this activity is not the task root and onNewIntent saw
        // FLAG_ACTIVITY_REORDER_TO_FRONT; it moves the task with this activity's task id to the
        // front without a user-action flag.
        super.finish();
        if (!isTaskRoot() && returnToPreviousTask) {
            // 前に利用されていたタスクを表示する
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                manager.moveTaskToFront(this.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 100 and 101 are checked here, 200 and 201 come from the gallery, and 202
        // and 203 from the camera, with the odd-numbered code of each pair for the version-2
        // command.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100: {
                // Only a result code of 3 closes the screen with RESULT_CANCELED; every other
                // result for 100 is ignored.
                if (resultCode == 3) {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
                break;
            }
            case 101: {
                break;
            }
            case 201:
            case 200: {
                String command = (requestCode == 200) ? "setResultForSelectPhoto" : "setResultForSelectPhoto2";
                // The URI is taken only for RESULT_OK with data; with no URI the format is also
                // null, so a task started for another non-cancel result code can answer only an
                // error.
                Uri uri = (data != null && resultCode == Activity.RESULT_OK) ? data.getData() : null;
                String format = (uri != null) ? ImageEncoder.getUriExtension(uri, getContentResolver()) : null;
                // キャンセル時
                if (resultCode == Activity.RESULT_CANCELED) {
                    sendResult(command, "error:user canceled");
                    return;
                }
                // 処理は重いので、ワークスレッドに任せる
                CommandParams params = new CommandParams(getApplicationContext(), command, format, uri, this.maxSize, isReduction);
                runCommand(params);
                break;
            }
            case 203:
            case 202: {
                String command = (requestCode == 202) ? "setResultForTakePicture" : "setResultForTakePicture2";

                String format = null;
                // On success the captured image is registered and scanned; otherwise the entry
                // that createCaptureIntent made in MediaStore is deleted.
                if (resultCode == Activity.RESULT_OK && captureUri != null) {
                    format = ImageEncoder.getUriExtension(captureUri, getContentResolver());
                    // カメラ画像を MediaStore に登録
                    MediaImageHelper.registerImage(getApplicationContext(), captureUri);
                    MediaImageHelper.scanFile(getApplicationContext(), captureUri.getPath());
                } else {
                    // MediaStore に登録していた URI は破棄する
                    if (captureUri != null) {
                        MediaImageHelper.deleteFromMediaStore(getApplicationContext(), captureUri);
                    }
                }

                // Any result other than RESULT_CANCELED starts the encode task, even when the
                // format is null.
                if (resultCode == Activity.RESULT_CANCELED) {
                    sendResult(command, "error:user canceled");
                } else {
                    CommandParams params = new CommandParams(getApplicationContext(), command, format, captureUri, this.maxSize, isReduction);
                    runCommand(params);
                }
                // Cleared after it is copied into the params, so a later camera result can't reuse
                // this image.
                captureUri = null;
                break;
            }
        }
    }

    /**
     * THREAD_POOL_EXECUTOR runs the encode alongside other AsyncTasks instead of on the serial
     * default executor. Each call replaces commandTask, so only the newest task can be cancelled.
     */
    private void runCommand(CommandParams params) {
        commandTask = new CommandTask(this);
        commandTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * 再接続ボタン押下時のコールバック
     *
     * @param v
     */
    public void onButtonRetryClick(View v) {
        DebugLog.logDebug(logTag, "called");
        // Does nothing while message 2 is pending, since MessageHandler will close the screen when
        // it arrives.
        if (!handler.hasMessages(2)) {
            refreshContentView();
            applyOrientationLock();
        }
    }

    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.logDebug(logTag, "called");
        super.onConfigurationChanged(newConfig);

        // In mode 3 the WebView is kept and only the headers are updated; in the other modes the
        // layout is rebuilt for the new configuration.
        if (currentMode == 3) {
            updateHeaderLayout();
            CompanionController.adjustHeaderMargins(this);
            showHeaderViews(R.id.header_portrait_second_screen_selected, R.id.header_landscape_second_screen_selected);
        } else {
            // 出画中以外では画面を構築し直す
            refreshContentView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "called");

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, so it comes before
        // startSession and initHelpers.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceUtil.setFullscreen(this, true);

        startSession();
        initHelpers();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        DebugLog.logDebug(logTag, "called");
        this.setVisible(false);
        super.onDestroy();
        // 予約済みのメッセージをすべて破棄する
        handler.removeMessages(1);
        // Every message code that this activity or MessageHandler uses is removed before resources
        // are released.
        handler.removeMessages(2);
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
        handler.removeMessages(103);
        handler.removeMessages(1001);
        handler.removeMessages(1004);
        handler.removeMessages(1002);
        // If onPause already released resources, the navigator guard in releaseResources makes
        // this call do nothing.
        releaseResources();
        dismissSupportDialog();
        dismissPermissionDialog();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the page layout holds a WebView, so memory is freed only in mode 3.
        if (currentMode == 3 && webView != null) {
            DebugLog.logWarning(logTag, "freeMemory");
            webView.freeMemory();
        }
    }

    /**
     * @see android.app.Activity#onMultiWindowModeChanged(boolean)
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        DebugLog.logDebug(logTag, "called");
        // Entering or leaving multi-window can reset the requested orientation and system UI, so
        // both are applied again.
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // 回転ロックの状態を更新しておく
        applyOrientationLock();
        DeviceUtil.setFullscreen(this, true);
    }

    /**
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.logDebug(logTag, "called");
        super.onNewIntent(intent);

        // Re-enables the navigator setting and cancels a pending close (message 2) before the
        // screen is rebuilt for the new intent.
        if (navigator != null) {
            navigator.setSettingEnabled(true);
        }
        handler.removeMessages(2);
        overridePendingTransition(0, 0);
        // 表示内容を再設定する
        if (screenState.displayMode != 3) {
            // As in refreshContentView, the no-output analytics state is reported whether or not
            // the mode changes. When displayMode is 3 but the current mode is not, nothing is
            // rebuilt here.
            if (currentMode == 0) {
                updateDisplayState(0);
            } else {
                applyMode(0);
            }
            setContentView(R.layout.layout_activity_2ndscreen_no_display);
            ((TextView) findViewById(R.id.second_screen_warning_message)).setText(R.string.msg_comp_no_output);
        } else if (currentMode == 3) {
            updateDisplayState(3);
        }
        CompanionController.adjustHeaderMargins(this);
        showHeaderViews(R.id.header_portrait_second_screen_selected, R.id.header_landscape_second_screen_selected);
        // 復帰時用のフラグを更新しておく
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            // Once set, the flag stays true for the life of this activity.
            returnToPreviousTask = true;
        }
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        DebugLog.logDebug(logTag, "called");
        super.onPause();
        // Resources are released early only when the activity is finishing; a plain pause keeps
        // the WebView and services.
        if (isFinishing()) {
            releaseResources();
            dismissSupportDialog();
            dismissPermissionDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logInfo(logTag, "[" + requestCode + "]");
        // Codes 100 and 101 match the requests made by handleTakePictureCommand for version 1 and
        // version 2; a denial answers "error:user canceled", and the rationale dialog is shown
        // only if isNotBlocked is true. Other codes are ignored.
        boolean granted = PermissionHelper.verifyGrantResults(grantResults);
        boolean isNotBlocked = PermissionHelper.isNotBlocked(this, permissions);
        switch (requestCode) {
            case 100: {
                if (granted) {
                    // カメラ起動
                    boolean launched = launchCameraApp();
                    if (launched == false) {
                        sendResult("setResultForTakePicture", "error:no application");
                    }
                } else {
                    sendResult("setResultForTakePicture", "error:user canceled");
                    if (isNotBlocked) {
                        showPermissionRationale(permissions);
                    }
                }
            }
            break;
            case 101: {
                if (granted) {
                    // カメラ起動
                    boolean launched = launchCameraApp2();
                    if (launched == false) {
                        sendResult("setResultForTakePicture2", "error:no application");
                    }
                } else {
                    sendResult("setResultForTakePicture2", "error:user canceled");
                    if (isNotBlocked) {
                        showPermissionRationale(permissions);
                    }
                }
            }
            break;
        }
    }

    @SuppressLint("InflateParams")
    private void showPermissionRationale(String[] permissions) {
        try {
            // Skipped while finishing, since a dialog can't be shown on an activity that is going
            // away.
            if (!isFinishing()) {
                dismissPermissionDialog();
                PackageManager packageManager = this.getPackageManager();
                StringBuilder sb = new StringBuilder();
                for (String permissionName : permissions) {
                    String groupLabel = null;
                    try {
                        if (!PermissionHelper.hasPermission(this, permissionName)) {
                            // A newline is added only between entries, never before the first.
                            if (!sb.toString().equals("")) {
                                sb.append("\n");
                            }
                            String permissionLabel;
                            try {
                                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
                                permissionLabel = permissionInfo.loadLabel(packageManager).toString();
                                try {
                                    groupLabel = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA)
                                            .loadLabel(packageManager).toString();
                                } catch (PackageManager.NameNotFoundException e) {
                                    DebugLog.logException(logTag, e);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                permissionLabel = permissionName;
                                DebugLog.logException(logTag, e);
                            }
                            DebugLog.logDebug(logTag, "permissionGroupName:" + groupLabel + " permissionName:" + permissionLabel);
                            // グループ名が取得できない場合はパーミッション名を表示する
                            if (groupLabel == null) {
                                // A missing group label falls back to the permission label, which
                                // is itself the raw name when the permission is unknown.
                                groupLabel = permissionLabel;
                            }
                            sb.append(groupLabel);
                        }
                    } catch (Exception e) {
                        sb.append(permissionName);
                    }
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeNoTitleBarTheme_DialogAlert);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.layout_common_dialog_permission, null);
                TextView body = (TextView) layout.findViewById(R.id.message2_text);
                if (body != null) {
                    body.setText(sb.toString());
                }
                Button positiveButton = (Button) layout.findViewById(R.id.dialog_permission_positive);
                if (positiveButton != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the app's settings screen, where the user can grant the
                            // permissions after a denial.
                            if (!SecondScreenActivity.this.isFinishing()) {
                                dismissPermissionDialog();
                                ActivityLauncher.openAppSettings(SecondScreenActivity.this);
                            }
                        }
                    });
                }
                Button negativeButton = (Button) layout.findViewById(R.id.dialog_permission_negative);
                if (negativeButton != null) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissPermissionDialog();
                        }
                    });
                }
                // Back or an outside tap also clears the field through dismissPermissionDialog.
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dismissPermissionDialog();
                    }
                });
                dialogBuilder.setView(layout);
                // The shown dialog is kept so the buttons, cancel and teardown can close it.
                permissionDialog = dialogBuilder.show();
            }
        } catch (Exception e) {
            DebugLog.logError(logTag, e);
            finish();
        }
    }

    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        DebugLog.logDebug(logTag, "called");
        super.onRestart();
        // Resumes the WebView that onStop paused; other modes have no WebView to resume.
        if (currentMode == 3 && webView != null) {
            // onStop で一時停止した WebView を再開する
            webView.onResume();
        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        DebugLog.logDebug(logTag, "called");
        super.onResume();
        // Restores immersive mode in mode 3, since the system can show its bars again while the
        // activity is in the background.
        this.isResumed = true;
        applySystemUiVisibility();
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(logTag, "called");
        super.onStart();

        // Marks this screen active in AppState, which handleDisconnected checks through
        // isAnyActive, and cancels a pending close.
        AppState.setActive(logTag, true);
        this.isResumed = true;
        handler.removeMessages(2);
        // 停止中に保留された画面更新を行う
        if (needsRefresh) {
            // Runs the refresh that refreshContentView deferred while stopped, which schedules the
            // page load now that isResumed is true.
            refreshContentView();
            needsRefresh = false;
        }
        // A dialog still set from before the stop is shown again with the disconnected message.
        if (errorDialog != null) {
            showErrorDialog(this.getResources().getString(R.string.msg_comp_error_disconnected), true);
        }
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        DebugLog.logDebug(logTag, "called");
        super.onStop();
        AppState.setActive(logTag, false);
        this.isResumed = false;
        // Pausing the WebView stops page work while stopped; onRestart resumes it.
        if (currentMode == 3 && webView != null) {
            // WebView を一時停止する
            webView.onPause();
        }
    }

    // 切断時の処理
    private void handleDisconnected() {
        // In mode 3 the display mode is forced to 0, so refreshContentView blanks the page and
        // shows the no-output layout.
        if (currentMode == 3) {
            screenState.displayMode = 0;
            refreshContentView();
        }
        // When the application is not initialized and no screen is active, the activity closes
        // with RESULT_CANCELED and no dialog is shown; otherwise the disconnected dialog appears.
        if (!ApplicationGlobal.isInitialized() && !AppState.isAnyActive()) {
            finishWithResult(Activity.RESULT_CANCELED);
            return;
        }
        showErrorDialog(getResources().getString(R.string.msg_comp_error_disconnected), true);
    }

    //
    //	画面を構築する。出力停止中か出画中かは画面状態から判断する
    //
    private void refreshContentView() {
        // 更新フラグをリセット
        needsRefresh = false;
        // Chooses the layout from screenState.displayMode: any value but 3 shows the no-output
        // layout, and 3 shows the page layout and schedules the page load through message 1001.
        if (screenState.displayMode != 3) {
            if (webView != null) {
                // 読み込み中のページを停止して空にする
                webView.stopLoading();
                // Loading a blank page stops the old page before the layout is replaced.
                webView.loadDataWithBaseURL("about:blank", "", "text/html", "UTF-8", null);
            }
            // In both branches the no-output analytics state is reported exactly once: directly
            // when already in mode 0, or through applyMode when the mode changes.
            if (currentMode == 0) {
                updateDisplayState(0);
            } else {
                applyMode(0);
            }
            setContentView(R.layout.layout_activity_2ndscreen_no_display);
            ((TextView) findViewById(R.id.second_screen_warning_message)).setText(R.string.msg_comp_no_output);
            // 画面ロックを解除
            allowScreenOff();
        } else {
            // 表示要素の切り替え
            if (applyMode(3)) {
                // The old WebView is destroyed before the new layout is set, so the nulled fields
                // make setupWebView bind the views of the new layout.
                destroyWebView();
                setContentView(R.layout.layout_activity_2ndscreen_display);
            } else if (currentMode == 3) {
                updateDisplayState(3);
            }
            // While stopped, no page is loaded and needsRefresh makes onStart rebuild the screen
            // later.
            if (isResumed) {
                updateHeaderLayout();
                setupWebView();
                // 向きの状態に応じて接続までの遅延を変える
                switch (getRotationState()) {
                    // A longer wait on ROTATE leaves time for the orientation lock to turn the
                    // device first; if the rotation's configuration change arrives sooner,
                    // updateHeaderLayout moves the load to 100 ms.
                    case NONE: {
                        handler.removeMessages(1001);
                        Message msg = handler.obtainMessage(1001);
                        handler.sendMessageDelayed(msg, 100L);
                        break;
                    }
                    case ROTATE: {
                        handler.removeMessages(1001);
                        Message msg = handler.obtainMessage(1001);
                        handler.sendMessageDelayed(msg, 1000L);
                        break;
                    }
                    default: {
                        handler.removeMessages(1001);
                        Message msg = handler.obtainMessage(1001);
                        handler.sendMessageDelayed(msg, 500L);
                        break;
                    }
                }
            } else {
                // 停止中は onStart で更新する
                needsRefresh = true;
            }
        }
        // Runs after the mode may have changed, so the system bars match the new mode.
        applySystemUiVisibility();
        CompanionController.adjustHeaderMargins(this);
        showHeaderViews(R.id.header_portrait_second_screen_selected, R.id.header_landscape_second_screen_selected);
    }

    /*
    デバイス設定情報を取得する
    */
    private void initHelpers() {
        // The handler must exist before bindServices, because the navigator is given it to post
        // status messages.
        handler = new MessageHandler(this);
        navigator = new CompanionController();
        navigator.bindServices(this, handler);
        companionSettings = AccountManager.getInstance();
        screenState = new ScreenState();
        // Starts from the stored settings; applyScreenSettings later overwrites these fields from
        // each status message.
        screenState.orientation = companionSettings.getSettingCount();
        screenState.zoomEnabled = companionSettings.isSettingActive();
        screenState.serverPort = companionSettings.getSettingLevel();
        screenState.displayMode = companionSettings.getSettingMode();
    }

    // モードが変わった場合のみ反映して true を返す
    private boolean applyMode(int newDisplayMode) {
        // Also reports the new mode to analytics through updateDisplayState.
        if (currentMode != newDisplayMode) {
            currentMode = newDisplayMode;
            updateDisplayState(newDisplayMode);
            return true;
        }
        return false;
    }

    // 出画中は全画面表示にする
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applySystemUiVisibility() {
        // Mode 3 hides the navigation and status bars in sticky immersive mode; every other mode
        // shows them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().
                    getDecorView().
                    setSystemUiVisibility(currentMode == 3 ?
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
                            View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void updateDisplayState(int newDisplayMode) {
        // Only reports an analytics state; modes other than 0, 3 and 4 report nothing.
        switch (newDisplayMode) {
            case 3: {
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_MAIN);
                break;
            }
            case 0: {
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_CANNOTDISPLAY_NO_OUTPUT);
                break;
            }
            case 4: {
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_CANNOTDISPLAY_NETWORK_ERROR);
                break;
            }
        }
    }

    /**
     * WebView の初期化
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Binds and configures the views only when a field is null, so repeated calls while the
        // page layout stays up reuse the same WebView and its settings.
        if (webLayout == null || webView == null) {
            webLayout = (LinearLayout) findViewById(R.id.second_screen_webview_layout);
            webView = (VideoEnabledWebView) findViewById(R.id.second_screen_webview);
            webView.setWebViewClient(new ScePsWebViewClient());
            webView.setWebChromeClient(new ScePsChromeClient());
            // 背景を透明にする
            webView.setBackgroundColor(0x00000000);
            // The user agent is set from AppState's language and country when both are known.
            WebSettings webSettings = webView.getSettings();
            applyWebSettings(webSettings);
            // With caching off, each load fetches the page from the server again.
            webSettings.setAppCacheEnabled(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setJavaScriptEnabled(true);
            // Mixed content is allowed from API 21 on, so an HTTPS page can still load HTTP
            // resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // zoomEnabled is read only when a WebView is bound, so a later change takes effect
            // after the next layout rebuild.
            if (screenState.zoomEnabled) {
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
            } else {
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setUseWideViewPort(false);
                webSettings.setSupportZoom(false);
                webSettings.setBuiltInZoomControls(false);
            }
            // デバッグ時は WebView のデバッグを有効にする
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (DebugLog.reportEnabled) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        }
    }

    private void applyWebSettings(WebSettings settings) {
        // Uses the stored language and country for the user agent only when both are non-null, and
        // the default user agent otherwise.
        if (AppState.getLanguage() != null && AppState.getCountry() != null) {
            DeviceUtil2.applyUserAgentLocale(settings, this, AppState.getLanguage(), AppState.getCountry());
        } else {
            DeviceUtil2.applyDefaultUserAgent(settings, this);
        }
    }

    private void applyScreenSettings(PortStatusMessage config) {
        // Saves the old values, copies the status message into screenState and updates the script
        // settings. A change of display mode or port rebuilds the screen and reapplies the lock; a
        // change of orientation alone only reapplies the lock; with neither, it returns after the
        // settings update.
        int serverPort = screenState.serverPort;
        int displayMode = screenState.displayMode;
        int rotateState = screenState.orientation;
        // プロパティーの設定
        screenState.serverPort = config.getPort();
        screenState.orientation = config.getOptionCode();
        screenState.displayMode = config.getStatusCode();
        screenState.zoomEnabled = config.isLocked();

        updateHeaderState();
        // 表示状態かポートが変わった場合は画面を構築し直す
        if (displayMode != config.getStatusCode() || serverPort != config.getPort()) {
            refreshContentView();
        } else if (rotateState == config.getOptionCode()) {
            return;
        }
        applyOrientationLock();
    }

    /**
     * The display mode uses the same codes as currentMode; orientation 1 is portrait and 2
     * landscape; serverPort is the port of the page URL.
     */
    private static class ScreenState {
        private int orientation;
        private boolean zoomEnabled;
        private int serverPort;
        private int displayMode;
    }

    /**
     * Handles messages on the main thread through the activityRef field provided by
     * ActivityHandler.
     */
    private static class MessageHandler extends ActivityHandler {

        private MessageHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the activity is gone, finishing or released, so no handler
            // code runs against torn-down views.
            SecondScreenActivity subscreenActivity = (SecondScreenActivity) activityRef.get();
            if (subscreenActivity == null) {
                return;
            }
            // 終了中は処理しない
            if (subscreenActivity.isFinishing()) {
                return;
            }
            if (subscreenActivity.navigator == null) {
                // リソース解放後は処理しない
                return;
            }

            DebugLog.logInfo(logTag, "[" + msg.what + "]");
            switch (msg.what) {
                // Full refresh: layout, orientation lock and script settings, then a connection
                // check.
                case 1: {
                    subscreenActivity.refreshContentView();
                    subscreenActivity.applyOrientationLock();
                    subscreenActivity.updateHeaderState();
                    if (!subscreenActivity.isConnected()) {
                        subscreenActivity.showErrorDialog(subscreenActivity.getResources().getString(R.string.msg_comp_error_disconnected), true);
                    }
                    break;
                }
                // Sends a close request to ActivityLauncher; onStart, onNewIntent and
                // onButtonRetryClick each check or cancel this message.
                case 2: {
                    ActivityLauncher.finishActivity(subscreenActivity);
                    break;
                }
                // The status message carries a PortStatusMessage in obj.
                case 100: {
                    subscreenActivity.applyScreenSettings((PortStatusMessage) msg.obj);
                    break;
                }
                case 101: {
                    subscreenActivity.handleDisconnected();
                    break;
                }
                case 102: {
                    // 別の画面が指定された場合のみ遷移する
                    Class<?> activityClass = (Class<?>) msg.obj;
                    // Closes only when a different screen class is named; a null class or this
                    // class keeps the screen open.
                    if (activityClass != null && !activityClass.equals(subscreenActivity.getClass())) {
                        ActivityLauncher.finishActivity(subscreenActivity);
                    }
                    break;
                }
                // Also closes the screen, like message 2.
                case 103: {
                    ActivityLauncher.finishActivity(subscreenActivity);
                    break;
                }
                // The delayed page load scheduled by refreshContentView and updateHeaderLayout.
                case 1001: {
                    subscreenActivity.reloadPage();
                    break;
                }
                case 1004: {
                    // Long commands, such as base64 image answers, are logged only to their first
                    // 200 characters.
                    int len = ((String) msg.obj).length();
                    if (len > 200) {
                        DebugLog.logInfo(logTag, "MSG_NATIVE_COMMAND[" + ((String) msg.obj).substring(0, 200) + "...(" + len + "Byte)]");
                    } else {
                        DebugLog.logInfo(logTag, "MSG_NATIVE_COMMAND[" + msg.obj.toString() + "]");
                    }
                    // JavaScript コマンドを WebView で実行する
                    if (subscreenActivity.webView != null) {
                        // An answer is dropped when the page layout has no WebView, for example on
                        // the error layout.
                        subscreenActivity.webView.loadUrl(msg.obj.toString());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

}
