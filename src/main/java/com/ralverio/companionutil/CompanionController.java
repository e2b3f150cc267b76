/*
 * Binds an Activity to two local services, keeps their listener registrations in step with the
 * connections, and turns their callbacks into Handler messages. Session events become what values
 * 100, 101, 200 to 204 and 300 to 304, and second-screen steps become 102 and 103. Once both
 * binders have arrived, the connection that completes the pair posts what 1. bindServices must
 * come first, because it stores the Activity and Handler that unbindServices and the listeners
 * use. The send methods call queryStrings on the session service with a fixed command number and
 * do nothing while it is not connected. A static helper also switches the visibility of the header
 * margins so the header fits the screen.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;

/**
 *  リモートアプリからコンパニオンライブラリを利用するためのコントローラー.<br>
 *
 *  CompanionUtilSessionService と SecondScreenService にバインドし、コマンドを送信します。<br>
 *  また、各サービスから受信したイベントを Handler へ通知します。<br>
 */
public class CompanionController {

    private static final String TAG = "cr";

    /**
     * Set by sessionConnection and cleared by it or by unbindServices. It stays null until that
     * connection delivers its binder.
     */
    private ServerRegistry sessionService = null;
    /**
     * Like sessionService, this stays null until its connection delivers a binder;
     * terminateRemoteApp returns false while it is null.
     */
    private TerminateController secondScreenService = null;
    /**
     * These flags are true from the bindService call in bindServices until unbindServices, whether
     * or not a binder has arrived, so unbindServices can unbind a connection that never connected.
     */
    private boolean sessionBound = false;
    private boolean secondScreenBound = false;
    private Activity activity;
    private Handler handler;
    /**
     * These gate session events 15 to 19 (group 1) and 22 to 26 (group 2). Both start false, so
     * those events are dropped until setEventGroup1Enabled or setEventGroup2Enabled turns them on.
     */
    private boolean eventGroup1Enabled = false;
    private boolean eventGroup2Enabled = false;

    /*
     * CompanionUtilSessionService に紐付ける(bind)ためのコネクションです
     */
    private final ServiceConnection sessionConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.logInfo(TAG, "called");
            // The cast works only for the binder class of CompanionUtilSessionService; any other
            // IBinder throws ClassCastException here.
            sessionService = ((CompanionUtilSessionService.SessionServiceBinder)service)
                    .getService();
            if (sessionService != null) {
                // セッションサービスへリスナーを登録します
                sessionService.addListener(sessionListener);
                // Only the second of the two connections to arrive finds the other field set, so
                // what 1 is posted once per pair, in either order of arrival.
                if (secondScreenService != null) {
                    // セッションとセカンドスクリーンの接続を通知します
                    handler.sendMessage(handler
                            .obtainMessage(1));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.logInfo(TAG, "called");
            // The listener is removed before the field is cleared; onEvent also checks
            // sessionService, so events arriving after this are dropped.
            if (sessionService != null) {
                // セッションサービスのリスナー登録解除
                sessionService.removeListener(sessionListener);
                sessionService = null;
            }
        }
    };

    /*
     * SecondScreenService に紐付ける(bind)ためのコネクションです
     */
    private final ServiceConnection secondScreenConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.logInfo(TAG, "called");
            secondScreenService = ((SecondScreenService.SecondScreenServiceBinder)service)
                    .getService();
            if (secondScreenService != null) {
                // Connecting the second screen marks settings as enabled. setSettingEnabled sends
                // command 30 to the session service only if the stored flag really changed and the
                // session is already connected.
                setSettingEnabled(true);
                // セカンドスクリーンへリスナーを登録します
                secondScreenService.addListener(secondScreenListener);
                if (sessionService != null) {
                    // セッションとセカンドスクリーンの接続を通知します
                    handler.sendMessage(handler
                            .obtainMessage(1));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.logInfo(TAG, "called");
            if (secondScreenService != null) {
                // On disconnect the flag is set back to false before the listener is detached.
                setSettingEnabled(false);
                // セカンドスクリーンのリスナーの登録解除
                secondScreenService.removeListener(secondScreenListener);
                secondScreenService = null;
            }
        }
    };

    private final TerminateListener secondScreenListener = new TerminateListener() {
        @Override
        public void onTerminate(TerminateStep event, Object obj) {
            // Events that arrive before bindServices has supplied a Handler are dropped.
            if (handler == null) {
                return;
            }

            int what = 0;
            // セカンドスクリーンからのイベントを Handler へと転送します
            Message msg = handler.obtainMessage();
            // TERMINATE becomes what 102 and END_OF_TERMINATE becomes 103; any other step is
            // logged and nothing is sent.
            switch (event) {
                case TERMINATE:
                    what = 102;
                    break;
                case END_OF_TERMINATE:
                    what = 103;
                    break;
                default:
                    DebugLog.logErrorText(TAG, "event is Not Match:" + event.toString());
                    return;
            }
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    };

    /*
     * セッションサービスのイベントを Handler へと転送するためのリスナー.
     */
    private final EventListener sessionListener = new EventListener() {
        @Override
        public void onEvent(int event, Object obj) {
            DebugLog.logInfo(TAG, "[" + event + "]");
            // Unlike the second-screen listener, this one also drops events once the session
            // service field has been cleared by a disconnect or by unbindServices.
            if (sessionService == null || handler == null) {
                return;
            }
            int what = 0;
            // セッションサービスのイベント番号を Handler 用のメッセージ番号へ変換して転送します
            Message msg = new Message();
            switch (event) {
                // Events 6 and 8 always pass, as 100 and 101. For example, event 17 becomes what
                // 202 only while group 1 is enabled. Any number not listed is ignored.
                case 6:
                    what = 100;
                    break;
                case 8:
                    what = 101;
                    break;
                case 15:
                    if (!eventGroup1Enabled)
                        return;
                    what = 200;
                    break;
                case 16:
                    if (!eventGroup1Enabled)
                        return;
                    what = 201;
                    break;
                case 17:
                    if (!eventGroup1Enabled)
                        return;
                    what = 202;
                    break;
                case 18:
                    if (!eventGroup1Enabled)
                        return;
                    what = 203;
                    break;
                case 19:
                    if (!eventGroup1Enabled)
                        return;
                    what = 204;
                    break;
                case 22:
                    if (!eventGroup2Enabled)
                        return;
                    what = 300;
                    break;
                case 23:
                    if (!eventGroup2Enabled)
                        return;
                    what = 301;
                    break;
                case 24:
                    if (!eventGroup2Enabled)
                        return;
                    what = 302;
                    break;
                case 25:
                    if (!eventGroup2Enabled)
                        return;
                    what = 303;
                    break;
                case 26:
                    if (!eventGroup2Enabled)
                        return;
                    what = 304;
                    break;
                default:
                    return;
            }
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    };

    public CompanionController() {
    }

    /**
     * ヘッダーのボタンと余白が画面に収まるかを調べ、余白の表示を切り替える.<br>
     * 収まらない場合は余白を GONE に、収まる場合は INVISIBLE にする。
     *
     * @param activity
     *            ヘッダーを持つ Activity
     */
    public static void adjustHeaderMargins(Activity activity) {
        // The display size is compared with the declared layout sizes of five buttons and three
        // margins summed along the header's axis: heights in landscape, widths in portrait.
        Rect rect = new Rect();
        activity.getWindowManager().getDefaultDisplay().getRectSize(rect);
        LinearLayout layout;
        int margin1Id;
        int margin2Id;
        int margin3Id;
        if (DeviceUtil.isLandscape(activity)) {
            layout = (LinearLayout) activity.findViewById(R.id.second_screen_header_layout_landscape);
            // Nothing changes when the Activity's current layout has no header for this
            // orientation.
            if (layout == null) {
                return;
            }
            margin1Id = R.id.header_landscape_margin_1;
            margin2Id = R.id.header_landscape_margin_2;
            margin3Id = R.id.header_landscape_margin_3;
            int totalHeight = layout.findViewById(R.id.header_landscape_home_button).getLayoutParams().height
                    + layout.findViewById(R.id.header_landscape_comment_viewer_button).getLayoutParams().height
                    + layout.findViewById(margin1Id).getLayoutParams().height
                    + layout.findViewById(R.id.header_landscape_remote_keyboard_button).getLayoutParams().height
                    + layout.findViewById(margin2Id).getLayoutParams().height
                    + layout.findViewById(R.id.header_landscape_remote_control_button).getLayoutParams().height
                    + layout.findViewById(margin3Id).getLayoutParams().height
                    + layout.findViewById(R.id.header_landscape_second_screen_button).getLayoutParams().height;
            // If the items exceed the screen, the margins are set to GONE and take up no space;
            // otherwise control falls through to INVISIBLE, which keeps their space. For example,
            // eight items summing to 1100 on a display 1080 high hide the margins.
            if (totalHeight > rect.height()) {
                layout.findViewById(margin1Id).setVisibility(View.GONE);
                layout.findViewById(margin2Id).setVisibility(View.GONE);
                layout.findViewById(margin3Id).setVisibility(View.GONE);
                return;
            }
        } else {
            layout = (LinearLayout) activity.findViewById(R.id.second_screen_header_layout_portrait);
            if (layout == null) {
                return;
            }
            margin1Id = R.id.header_portrait_margin_1;
            margin2Id = R.id.header_portrait_margin_2;
            margin3Id = R.id.header_portrait_margin_3;
            int totalWidth = layout.findViewById(R.id.header_portrait_home_button).getLayoutParams().width
                    + layout.findViewById(R.id.header_portrait_comment_viewer_button).getLayoutParams().width
                    + layout.findViewById(margin1Id).getLayoutParams().width
                    + layout.findViewById(R.id.header_portrait_remote_keyboard_button).getLayoutParams().width
                    + layout.findViewById(margin2Id).getLayoutParams().width
                    + layout.findViewById(R.id.header_portrait_remote_control_button).getLayoutParams().width
                    + layout.findViewById(margin3Id).getLayoutParams().width
                    + layout.findViewById(R.id.header_portrait_second_screen_button).getLayoutParams().width;
            if (totalWidth > rect.width()) {
                layout.findViewById(margin1Id).setVisibility(View.GONE);
                layout.findViewById(margin2Id).setVisibility(View.GONE);
                layout.findViewById(margin3Id).setVisibility(View.GONE);
                return;
            }
        }
        layout.findViewById(margin1Id).setVisibility(View.INVISIBLE);
        layout.findViewById(margin2Id).setVisibility(View.INVISIBLE);
        layout.findViewById(margin3Id).setVisibility(View.INVISIBLE);
    }

    /**
     * サービスとのバインドを行う.<br>
     * また、Handlerを受け取るのでバインドが済んだタイミングから各種通知を受け取ることができる。<br>
     *
     * @param activity
     *            Service と bind するためのコンテキスト Activity を設定
     * @param handler
     *            各種コールバックを受け取る Handler を設定
     */
    public void bindServices(Activity activity, Handler handler) {

        this.activity = activity;
        this.handler = handler;

        // Each service is bound only while its binder field is null, second screen first and
        // session second. A repeat call after both have connected only replaces the stored
        // Activity and Handler.
        if (secondScreenService == null) {
            activity.bindService(new Intent(activity, SecondScreenService.class),
                    secondScreenConnection, Context.BIND_AUTO_CREATE);
            // The bound flag is set right after bindService, whatever bindService returns, so
            // unbindServices will later unbind this connection.
            secondScreenBound = true;
        }

        if (sessionService == null) {
            activity.bindService(new Intent(activity, CompanionUtilSessionService.class),
                    sessionConnection, Context.BIND_AUTO_CREATE);
            sessionBound = true;
        }
    }

    /**
     * サービスのバインドを解除する.
     */
    public void unbindServices() {
        // Every connection bound by bindServices is unbound once, and a delivered binder has its
        // listener removed and its field cleared.
        if (sessionBound) {
            // Unbinding does not deliver onServiceDisconnected, so the listener is removed and the
            // field cleared here directly.
            activity.unbindService(sessionConnection);
            sessionBound = false;
        }
        if (sessionService != null) {
            sessionService.removeListener(sessionListener);
            sessionService = null;
        }

        if (secondScreenBound) {
            activity.unbindService(secondScreenConnection);
            secondScreenBound = false;
        }
        if (secondScreenService != null) {
            secondScreenService.removeListener(secondScreenListener);
            secondScreenService = null;
        }
    }

    /**
     * 2つの整数値とテキストを送信する.<br>
     * テキストが null または空の場合は何もしない。
     *
     * @param commentId 整数ID
     * @param commentValue 整数値
     * @param description テキスト
     */
    public void sendIndexedString(int commentId, int commentValue, String description) {
        // Null or empty text sends nothing. A CompanionException raised while building or sending
        // the request is logged and not rethrown.
        if (sessionService != null && description != null
                && !description.isEmpty()) {
            try {
                // Command numbers used in this class: 37 indexed string, 36 int, 19 int pair, 33
                // string, 31 start, 32 stop, 35 status, 30 settings change, 0 server query.
                sessionService.queryStrings(37,
                        new CommentPostRequest(commentId, commentValue,
                                description));
            } catch (CompanionException e)  {
                DebugLog.logError(TAG, e);
            }
        }
    }

    /**
     * 整数IDを送信する.
     *
     * @param iButtonId 整数ID
     */
    public void sendIntCommand(int iButtonId) {
        if (sessionService != null) {
            sessionService.queryStrings(36,
                    new TypeInfoRequest(iButtonId, 0));
        }
    }

    /**
     * 2つの整数値を送信する.
     *
     * @param integerId 整数ID
     * @param integerFloat 整数値
     */
    public void sendIntPair(int integerId, int integerFloat) {
        DebugLog.logDebug(TAG, "called");
        if (sessionService != null) {
            PairRequest data = new PairRequest(integerId,
                    integerFloat);
            sessionService.queryStrings(19, data);
        }
    }

    /**
     * 文字列メッセージを送信する.<br>
     * テキストが null または空の場合は何もしない。
     *
     * @param description テキスト
     */
    public void sendStringMessage(String description) {
        if (sessionService != null && description != null
                && !description.isEmpty()) {
            try {
                sessionService.queryStrings(33,
                        new SetCommentRequest(0, description));
            } catch (CompanionException e) {
                DebugLog.logError(TAG, e);
            }
        }
    }

    /**
     * 開始要求を送信する.
     */
    public void sendStartRequest() {
        if (sessionService != null) {
            sessionService.queryStrings(31,
                    new SimpleIdRequest(0));
        }
    }

    /**
     * 停止要求を送信する.
     */
    public void sendStopRequest() {
        if (sessionService != null) {
            sessionService.queryStrings(32,
                    new TypeInfoMessage(4, 0));
        }
    }

    /**
     * 状態要求を送信する.
     */
    public void sendStatusRequest() {
        if (sessionService != null) {
            sessionService.queryStrings(35,
                    new RequestIdMessage(0));
        }
    }

    /**
     * 設定を無効にし、セカンドスクリーンサービスへ終了を要求する.<br>
     *
     * @param clazz
     *            終了要求に渡すクラス
     * @return セカンドスクリーンサービスに接続しているなら true
     */
    public boolean terminateRemoteApp(Class<?> clazz) {
        // Settings are disabled even when the second-screen service is absent, and the change is
        // reported to the session service if that service is connected.
        setSettingEnabled(false);
        if (secondScreenService != null) {
            secondScreenService.queryInfo(TerminateController.TerminateCommand.TERMINATE, clazz);
            return true;
        } else {
            return false;
        }
    }

    /**
     * サービスの使用可/不可設定の変更<br>
     * 値が変わった場合はセッションサービスへ通知する。<br>
     *
     * @param enable
     *            Service Enable
     * @return 設定を変更したら trueを返却
     */
    public boolean setSettingEnabled(boolean enable) {
        AccountManager manager;
        boolean isEnable;
        manager = AccountManager.getInstance();
        // The old value is read before the new one is written, so the true result and the command
        // 30 notice happen only on a real change. For example, true over a stored false returns
        // true, while true over true returns false and sends nothing.
        isEnable = manager.isSettingsEnabled();
        manager.setSettingsEnabled(enable);
        if (isEnable != enable) {
            if (sessionService != null) {
                // Command 30 carries no payload. The method still returns true on a change when no
                // session service is connected to receive it.
                sessionService.queryStrings(30,
                        null);
            }
            return true;
        }
        return false;
    }

    /**
     * 接続しているサーバーのアドレスの取得
     *
     * @return サーバーのアドレス、接続していなければ空文字
     */
    public String getServerName() {
        if (sessionService != null) {
            // Command 0 with no payload returns a string list. An empty list gives an empty
            // string, as does a null from getServerData.
            String[] result = sessionService.queryStrings(
                    0, null);
            StringList stringList = new StringList(result);
            if (!stringList.isEmpty()) {
                CompanionUtilServerData state = sessionService.getServerData();
                if (state != null) {
                    return state.getAddress();
                }
            }
        }
        return "";
    }

    /**
     * イベントグループ1の受信許可.
     * @param enable イベントグループ1を受信するならtrueを設定.
     */
    public void setEventGroup1Enabled(boolean enable) {
        // The new value takes effect from the next event that sessionListener handles.
        eventGroup1Enabled = enable;
    }

    /**
     * イベントグループ2の受信許可.
     * @param enable イベントグループ2を受信するならtrueを設定.
     */
    public void setEventGroup2Enabled(boolean enable) {
        eventGroup2Enabled = enable;
    }

    /**
     * サーバーに接続しているかを返す.
     *
     * @return サーバー接続 true:接続あり false:接続なし
     */
    public boolean isServerAvailable() {
        if (sessionService != null) {
            // This is the same command 0 query as getServerName; a non-empty result counts as
            // connected.
            String[] result = sessionService.queryStrings(
                    0, null);
            StringList stringList = new StringList(result);
            if (!stringList.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
