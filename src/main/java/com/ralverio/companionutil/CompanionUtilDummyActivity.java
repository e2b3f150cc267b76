/*
 * Launches the companion screens for a request code passed in by the caller and sends their result
 * back. Request 256 binds the session service; once connected, it either opens sign-in, when
 * TokenStore holds no token, or picks the connecting or discovery screen with launchNextActivity.
 * onActivityResult then chains these screens and finally returns a ServerData extra. Requests 258
 * to 260 echo the given result code and finish after a delay. Requests 261 to 267 forward to
 * sign-in or authorize screens and finish at once. Results that arrive before the service connects
 * are held and replayed on connection, and a failed network check ends through an error dialog
 * whose result shape depends on requestCode.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * コンパニオンユーティリティーApp 起動用画面のActivity
 */
public class CompanionUtilDummyActivity extends LegacyBaseActivity implements EventListener {
    private static final String TAG = CompanionUtilDummyActivity.class.getSimpleName();
    private ServerRegistry sessionClient = null;
    /**
     * Read once from the "request_code" extra in onCreate; finishWithErrorResult uses it to choose
     * which error extra to return.
     */
    private int requestCode = 0;
    /**
     * May come from the caller's extra and is replaced by the results of the child screens;
     * returnServerData sends whatever this holds.
     */
    private CompanionUtilServerData serverData = null;
    /**
     * Set only by finishDelayed; while it is false the back key is swallowed.
     */
    private boolean finishing = false;
    private AlertDialog errorDialog = null;

    private void finishDelayed(long delay) {
        // delay後にfinish
        finishing = true;
        // The Handler is created on the main thread, so run executes there. The isFinishing check
        // avoids a second finish, and overridePendingTransition(0, 0) suppresses the exit
        // animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CompanionLog.debug(TAG, "finish call");
                if (!isFinishing()) {
                    finish();
                    CompanionUtilDummyActivity.this.overridePendingTransition(0, 0);
                }
            }
        }, delay);
    }

    private void launchNextActivity(boolean isAnimated) {
        // 登録済みサーバーを確認
        String[] response = sessionClient.queryStrings(0, null);
        StringList array = new StringList(response);
        boolean isEmpty = array.isEmpty();

        // Activity起動
        if (serverData != null) {
            // With serverData known, the connecting screen starts in registered mode 1 if any
            // server is registered and in mode 0 otherwise.
            startConnectingActivity(isAnimated, !isEmpty);
        } else {
            if (isEmpty) {
                // ServerDataが設定されておらず登録済みサーバーが存在しない場合は、探索画面に遷移する
                startDiscoveryActivity(isAnimated);
            } else {
                // ServerDataが設定されておらず登録済みサーバーが存在する場合は、登録済みサーバーへの接続を行う
                serverData = sessionClient.getServerData();

                // 接続処理に移る。
                startConnectingActivity(isAnimated, true);
            }
        }
    }

    private void startConnectingActivity(boolean isAnimated, boolean isRegistered) {
        Intent intent = new Intent(CompanionUtilDummyActivity.this, CompanionUtilConnectingActivity.class);
        // start_mode 1 is sent for a registered server and 0 for an unregistered one.
        intent.putExtra("start_mode", isRegistered ? 1 : 0);
        if (!isAnimated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Request 3 sends the connecting screen's answer to case 3 of onActivityResult.
        startActivityForResult(intent, 3);
    }

    private boolean parseResult(Intent intentResult) {
        // Returns true only if the extra deserializes, its error is -1 (a discovery selection) and
        // the service is still bound. Any exception, such as a null intent, no extras or a null
        // ServerData reached by getName, is caught. In that case serverData becomes empty data
        // with error 0 and false is returned.
        boolean result = false;
        try {
            serverData = (CompanionUtilServerData) intentResult.getExtras().getSerializable("ServerData");
            CompanionLog.info(TAG, "getResult=" + serverData.getName());
            CompanionLog.info(TAG, "getResult=" + serverData.getAddress());
            CompanionLog.info(TAG, "getResult=" + serverData.getPort());
            if (serverData.getError() == -1 && sessionClient != null) {
                result = true;
            }
        } catch (Exception e) {
            serverData = new CompanionUtilServerData("", "", "", 0);
            serverData.setError(0);
            serverData.setDetailError(0);
        }
        return result;
    }

    private void startSigninActivity(boolean isAnimated) {
        Intent signinIntent = new Intent(CompanionUtilDummyActivity.this,
                CompanionUtilSigninActivity.class);
        if (!isAnimated) {
            signinIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Request 1 sends the sign-in answer to case 1 of onActivityResult.
        startActivityForResult(signinIntent, 1);
    }

    private void returnServerData() {
        // ServerDataを結果として返す
        final Intent resultIntent = new Intent();
        // Always RESULT_OK; success or failure travels in the error fields of ServerData. Each
        // caller assigns serverData first, so the log line can read it.
        resultIntent.putExtra("ServerData", serverData);
        setResult(RESULT_OK, resultIntent);
        CompanionLog.debug(TAG, "setResult ServerData[" + serverData.getName() + "]");
        finish();
    }

    private void startDiscoveryActivity(boolean isAnimated) {
        Intent intent = new Intent(CompanionUtilDummyActivity.this, CompanionUtilDiscoveryActivity.class);
        if (!isAnimated) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Request 2 sends the discovery answer to case 2 of onActivityResult.
        startActivityForResult(intent, 2);
    }

    private void finishWithErrorResult() {
        // 要求に応じたエラー情報を結果に設定して終了する
        switch(requestCode) {
            // Each group returns its own extra key and type: 256 returns ServerData, 261 to 264
            // return SigninData and 265 to 267 return AuthorizationCodeData. All of them carry
            // error 3, the same detail code and result code 3. Any other code finishes with no
            // result set.
            case 256: {
                // サーバーデータにエラー情報を格納して返す
                final Intent intent = new Intent();
                final CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
                data.setError(3);
                data.setDetailError(-2131228671);
                intent.putExtra("ServerData", data);
                setResult(3, intent);
                break;
            }
            case 261:
            case 262:
            case 263:
            case 264: {
                // サインイン画面、透明サインイン画面の要求はエラー情報を格納して返す
                final Intent intent = new Intent();
                final PsnErrorInfo data = new PsnErrorInfo();
                data.setError(3);
                data.setDetailError(-2131228671);
                intent.putExtra("SigninData", data);
                setResult(3, intent);
                break;
            }
            case 265:
            case 266:
            case 267: {
                // 認可画面、透明認可画面の要求はエラー情報を格納して返す
                final Intent intent = new Intent();
                final AuthResult data = new AuthResult();
                data.setError(3);
                data.setDetailError(-2131228671);
                intent.putExtra("AuthorizationCodeData", data);
                setResult(3, intent);
                break;
            }
            default:
                break;
        }
        finish();
    }

    private void showErrorDialog() {
        // Both OK and cancel close the dialog and then end through finishWithErrorResult; the
        // dialog is not shown on a finishing activity.
        dismissErrorDialog();
        final String msgOk = getResources().getString(getStringResId("com_ralverio_companionutil_msg_ok"));
        final String msg = getResources().getString(getStringResId("com_ralverio_companionutil_msg_error_network_connection"));

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, R.style.CompanionUtil_Theme_DialogAlert);
        builder.setMessage(msg);
        builder.setPositiveButton(msgOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissErrorDialog();
                finishWithErrorResult();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissErrorDialog();
                finishWithErrorResult();
            }
        });
        if (!isFinishing()) {
            this.errorDialog = builder.show();
        }
    }

    private void dismissErrorDialog() {
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
    }

    /**
     * コンパニオンApp接続リスナースレッドの接続状況変化の受信
     *
     * @param recv   受信タイプ
     * @param object インデックスに対応した情報
     */
    @Override
    public void onEvent(int recv, Object object) {
        // Events are only logged here; the listener registration has no other effect on this
        // screen.
        CompanionLog.debug(TAG, "onResultReady recv[" + recv + "]");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    // Back is ignored while the screen chain runs, so the caller cannot get an
                    // answer with no result set. Once finishDelayed has started, back reaches the
                    // default handling.
                    if (!finishing) {
                        // 遅延終了中でなければ戻るキーを無効にする
                        CompanionLog.debug(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
                        return true;
                    }
                    break;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    // サービス接続前に受け取ったActivityの結果
    private static class PendingResult {
        /**
         * One result from a child screen that came back while sessionClient was null; a later
         * result overwrites an earlier one.
         */
        PendingResult(int request, int result, Intent intent) {
            this.requestCode = request;
            this.resultCode = result;
            this.data = intent;
        }
        int requestCode = 0;
        int resultCode = 0;
        Intent data = null;
    }

    PendingResult pendingResult = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CompanionLog.debug(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");

        // The result is held and onServiceConnected replays it, because every branch below uses
        // sessionClient.
        if (this.sessionClient == null) {
            // 処理の保留
            this.pendingResult = new PendingResult(requestCode, resultCode, intent);
            return;
        }
        // Cleared once the result is handled, so a replay runs only once.
        this.pendingResult = null;

        switch (requestCode) {
            case 1: {
                // サインイン画面からの復帰
                if (resultCode == RESULT_OK) {
                    // サインイン成功の場合は接続画面またはゲーム機探索画面に遷移
                    launchNextActivity(false /* 遷移アニメーションなし */);
                    break;
                }
                serverData = new CompanionUtilServerData("", "", "", 0);
                PsnErrorInfo signinData = null;
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        signinData = (PsnErrorInfo) extras.getSerializable("SigninData");
                    }
                }

                // Error values from a SigninData extra are copied when present. Otherwise the
                // result code itself becomes the error; for example, RESULT_CANCELED with no
                // extras gives error 0 and detail 0.
                if (signinData != null) {
                    serverData.setError(signinData.getError());
                    serverData.setDetailError(signinData.getDetailError());
                } else {
                    // resultCode(errorCode)をerrorCodeとしてセットしてserverDataを戻す
                    serverData.setError(resultCode);
                    serverData.setDetailError(0);
                }
                returnServerData();
                break;
            }
            case 2: {
                // ゲーム機探索画面からの復帰
                if (parseResult(intent)) {
                    // ゲーム機が選択されていれば接続画面に遷移
                    final ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
                    params.put("ServerData", serverData);
                    sessionClient.queryStrings(1, params);
                    startConnectingActivity(false /* 遷移アニメーションなし */, false /* 未登録 */);
                } else {
                    // ゲーム機が選択されていない場合
                    sessionClient.queryStrings(22, null);
                    returnServerData();
                }
                break;
            }
            case 3: {
                // 接続画面からの復帰
                if (serverData == null) {
                    serverData = new CompanionUtilServerData("", "", "", 0);
                }
                if (intent != null) {
                    CompanionUtilServerData tmp = (CompanionUtilServerData) intent.getSerializableExtra("ServerData");
                    if (tmp != null) {
                        serverData = tmp;
                    }
                }

                if (resultCode == RESULT_OK) {
                    // コンパニオンAppセッション接続成功
                    if (intent != null) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            // A missing key sets null on the data; error -1 then marks a
                            // successful session for the caller.
                            String runningAppName = extras.getString("runningAppName", null);
                            serverData.setRunningAppName(runningAppName);
                            String npTitleId = extras.getString("connectableGameNpTitleId", null);
                            serverData.setNpTitleId(npTitleId);
                        }
                    }
                    serverData.setError(-1);
                    serverData.setDetailError(0);
                } else if (resultCode == 3) {
                    // セッション接続失敗
                    CompanionLog.debug(TAG, "onActivityResult ERROR_SESSION_FAILED");
                    serverData.setError(3);

                    // エラー詳細情報を解析する
                    int detailErrorCode = intent.getExtras().getInt("errorDetail");

                    // serverDataに接続失敗時のエラー詳細情報をセットする
                    serverData.setDetailError(detailErrorCode);

                } else if (resultCode == 101) {
                    // 探索画面に遷移
                    serverData.setError(0);
                    serverData.setDetailError(0);
                    // Result code 101 returns nothing yet: discovery starts, and its answer comes
                    // back through case 2.
                    startDiscoveryActivity(false /* 遷移アニメーションなし */);
                    break;
                } else {
                    serverData.setError(0);
                    serverData.setDetailError(0);
                }
                returnServerData();
                break;
            }
            default: {
                CompanionLog.error(TAG, "onActivityResult default");
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CompanionLog.debug(TAG, "onCreate start");

        // Extras are handled only on a fresh start. On recreation the switch is skipped and the
        // activity reaches finish below, with requestCode left at 0.
        if (savedInstanceState == null) {
            boolean hasStatusBarColor = getIntent().getBooleanExtra("hasStatusBarColor", false);

            if (hasStatusBarColor) {
                applyStatusBarDefault();
            }

            // request_codeの取得
            this.requestCode = getIntent().getIntExtra("request_code", 0);
            // Used only by requests 258 to 260, which hand it straight back to the caller.
            int resultCode = getIntent().getIntExtra("result_code", 0);
            switch (this.requestCode) {
                case 256: {
                    // Request 256 needs Wi-Fi or an emulator; the other requests below only need
                    // some network.
                    if (!ConnectionChecker.isWifiOrEmulator(this)) {
                        showErrorDialog();
                        return;
                    }
                    // May be null; launchNextActivity then picks a server from the registered list
                    // or opens discovery.
                    serverData = (CompanionUtilServerData) getIntent().getSerializableExtra("ServerData");
                    Intent intent = new Intent(this, CompanionUtilSessionService.class);
                    bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                    // Returns without finishing; the activity stays until the chain of screens
                    // returns ServerData.
                    return;
                }
                case 258:
                case 259:
                case 260: {
                    setResult(resultCode);
                    // The result code is set now, and finish comes 500 ms later; finishDelayed
                    // also lets the back key through in the meantime.
                    finishDelayed(500); // 0.5秒後にfinish
                    return;
                }
                case 261:
                case 262: {
                    if (!ConnectionChecker.isNetworkConnected(this)) {
                        showErrorDialog();
                        return;
                    }
                    Intent signinIntent = new Intent(this, CompanionUtilSigninActivity.class);
                    // FORWARD_RESULT makes the sign-in screen answer this activity's caller
                    // directly, which is why startActivity is used and this activity finishes
                    // right after the switch.
                    signinIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    signinIntent.putExtra("request_code", this.requestCode);
                    startActivity(signinIntent);
                    break;
                }
                case 263:
                case 264: {
                    if (!ConnectionChecker.isNetworkConnected(this)) {
                        showErrorDialog();
                        return;
                    }
                    Intent signinTransparentIntent = new Intent(
                            this, CompanionUtilSigninTransparentActivity.class);
                    signinTransparentIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    signinTransparentIntent.putExtra("request_code", this.requestCode);
                    // The transparent variant also gets the caller's "type" (default 0) and the
                    // status-bar flag.
                    signinTransparentIntent.putExtra("type", getIntent().getIntExtra("type", 0));
                    signinTransparentIntent.putExtra("hasStatusBarColor", hasStatusBarColor);

                    startActivity(signinTransparentIntent);
                    break;
                }
                case 265:
                case 266: {
                    if (!ConnectionChecker.isNetworkConnected(this)) {
                        showErrorDialog();
                        return;
                    }
                    Intent authorizeIntent = new Intent(this, CompanionUtilAuthorizeActivity.class);
                    authorizeIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    authorizeIntent.putExtra("request_code", this.requestCode);
                    startActivity(authorizeIntent);
                    break;
                }
                case 267: {
                    if (!ConnectionChecker.isNetworkConnected(this)) {
                        showErrorDialog();
                        return;
                    }
                    Intent authorizeIntentTransParent = new Intent(
                            this, CompanionUtilAuthorizeTransparentActivity.class);
                    authorizeIntentTransParent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    authorizeIntentTransParent.putExtra("request_code", this.requestCode);
                    authorizeIntentTransParent.putExtra("type", getIntent().getIntExtra("type", 0));
                    authorizeIntentTransParent.putExtra("hasStatusBarColor", hasStatusBarColor);

                    startActivity(authorizeIntentTransParent);
                    break;
                }
                // An unknown request code returns here with no result set, so the activity stays
                // open.
                default: {
                    return;
                }
            }
        }
        // Reached after the forwarded start for requests 261 to 267, and whenever
        // savedInstanceState is non-null.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CompanionLog.debug(TAG, "onDestroy()");
        // Unbinds only when a service instance was received. Request 256 without Wi-Fi never
        // bound, so sessionClient is still null here.
        if (sessionClient != null) {
            sessionClient.removeListener(this);
            unbindService(this.serviceConnection);
            sessionClient = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CompanionLog.debug(TAG, "onResume()");
    }

    /*
        connection to Session Service
    */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            CompanionLog.debug(TAG, "onServiceConnected()");
            sessionClient = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (sessionClient == null) {
                CompanionLog.error(TAG, "getService() is failed");
            } else {
                // Runs on the main thread after the binding from onCreate completes.
                sessionClient.addListener(CompanionUtilDummyActivity.this);

                // すでにActivityから結果を受け取っている場合は早急に処理をする。
                if (CompanionUtilDummyActivity.this.pendingResult != null) {
                    onActivityResult(pendingResult.requestCode, pendingResult.resultCode, pendingResult.data);
                    return;
                }

                // The caller's ServerData is passed to the service through query 1 before any
                // screen is chosen.
                if (serverData != null) {
                    // サーバーデータを設定する
                    ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
                    params.put("ServerData", serverData);
                    sessionClient.queryStrings(1, params);
                }

                // With a token, the flow goes on to the connecting or discovery screen with
                // animation. Without one, sign-in opens only if the network is up; otherwise the
                // error dialog returns the request 256 error.
                if (TokenStore.getInstance().hasToken()) {
                    // ログイン済みの場合は接続画面またはゲーム機探索画面に遷移
                    launchNextActivity(true);
                } else {
                    // 未ログインの場合サインイン画面に遷移
                    if (ConnectionChecker.isNetworkConnected(CompanionUtilDummyActivity.this)) {
                        startSigninActivity(true);
                    }else{
                        showErrorDialog();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped; with sessionClient null, onDestroy skips
            // unbindService.
            CompanionLog.debug(TAG, "onServiceDisconnected");
            if (sessionClient != null) {
                sessionClient.removeListener(CompanionUtilDummyActivity.this);
                sessionClient = null;
            }
        }
    };
}
