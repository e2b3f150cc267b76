package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.LinkedList;

/**
 * リモートキーボード画面.<br>
 * コンソールのテキスト入力欄を EditText に写し、編集をコンソールへ送る。閉じるとコンソールの
 * キーボードも閉じる。<br>
 * セッションサービスのイベント 2 (入力開始結果)、3 (文字列変更)、4 (操作) で画面を更新し、
 * コマンド 11 (開始)、12 (文字列変更)、13 (操作) を送る。
 */
public class CompanionUtilRemoteOskActivity extends StatusBarActivity implements EventListener {

    private static final String logTag = "CompanionUtilRemoteOskActivity";

    /** TokenRequest value sent when this screen closes the console's keyboard. */
    private static final int CONTROL_CLOSE = 1;

    private ServerRegistry sessionService;
    private EditText textField;
    /** True while the console's text is written into the field, so it is not sent back. */
    private boolean applyingConsoleText;
    /** True once the console has opened its keyboard (event 2 with result 0). */
    private boolean keyboardOpen;
    /** Edits sent and not yet reported back by the console, oldest first (as editKey()). */
    private final LinkedList<String> sentEdits = new LinkedList<>();

    /** Session events arrive on the session's thread; the views are updated on the main thread. */
    private final Handler messageHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages queued before finish() can still arrive. They are dropped so that a late
            // event cannot set a second result.
            if (isFinishing()) {
                return true;
            }
            switch (msg.what) {
                case 2:
                    showConsoleText((TextInputResponse) msg.obj);
                    break;
                case 3:
                    applyConsoleEdit((TextEditMessage) msg.obj);
                    break;
                case 4:
                    // the console closed its keyboard
                    finishWithResult(RESULT_OK);
                    break;
                // Event 8 ends the screen with result 3, the same result as a failed start or a
                // session without a console.
                case 8:
                    finishWithResult(3);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    private final ServiceConnection sessionConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CompanionLog.debug(logTag, "onServiceConnected");
            sessionService = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (sessionService == null || sessionService.getServerData() == null) {
                // no console to type on
                finishWithResult(3);
                return;
            }
            // The listener is registered before command 11 is sent, so the console's answer, event
            // 2, reaches onEvent.
            sessionService.addListener(CompanionUtilRemoteOskActivity.this);
            sessionService.queryStrings(11, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionLog.debug(logTag, "onServiceDisconnected");
            // This only drops the session. The screen stays open, and with keyboardOpen false no
            // further edits are sent.
            releaseSession();
        }
    };

    /**
     * Sends each change the user makes in the field as a TextEditMessage: the range replaced in the
     * previous text, the caret after it, and the new text of that range.
     */
    private final TextWatcher editWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Edits are not sent when they come from console text, arrive before event 2 opened
            // the keyboard, or have no session.
            if (applyingConsoleText || !keyboardOpen || sessionService == null) {
                return;
            }
            // Example: typing "c" after "ab" gives start 2, before 0 and count 1. The message is
            // then (2, 0, 3, 2, 1, "c") and the key is "2,0,3,c".
            String changed = s.subSequence(start, start + count).toString();
            sentEdits.add(editKey(start, before, start + count, changed));
            sessionService.queryStrings(12, new TextEditMessage(start, before, start + count, start, count - before, changed));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Hook for the status bar colour; subclasses call it once their screen is set up.
     */
    protected void setupStatusBar() {
        applyStatusBarDefault();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId("companionutil_layout_activity_remote_osk"));
        textField = (EditText) findViewById(getIdResId("com_ralverio_companionutil_id_osk_edit_text"));
        textField.addTextChangedListener(editWatcher);
        findViewById(getIdResId("com_ralverio_companionutil_id_osk_close_button")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
            }
        });
        bindService(new Intent(this, CompanionUtilSessionService.class), sessionConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService does not call onServiceDisconnected, so the listener is removed here
        // before unbinding. Queued messages are dropped after that.
        releaseSession();
        unbindService(sessionConnection);
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is taken on key down, so it closes the console's keyboard as well as this screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeKeyboard();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onEvent(int event, Object obj) {
        CompanionLog.debug(logTag, "onEvent[" + event + "]");
        switch (event) {
            case 2:
            case 3:
            case 4:
            case 8:
                messageHandler.sendMessage(messageHandler.obtainMessage(event, obj));
                break;
            default:
                break;
        }
    }

    /**
     * The console answered the start request: its text box's text, length limit and kind of input.
     */
    private void showConsoleText(TextInputResponse response) {
        if (response.getResult() != 0) {
            CompanionLog.error(logTag, "start failed:" + response);
            finishWithResult(3);
            return;
        }
        // A limit of 0 or less leaves the field unbounded. The filter is set before setText, so it
        // also cuts a longer initial text.
        if (response.getMax() > 0) {
            textField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(response.getMax())});
        }
        // Numeric wins over multi-line. With neither flag, the layout's input type stays.
        if (response.isNumeric()) {
            textField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (response.isMultiLine()) {
            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        textField.setEnabled(!response.isReadOnly());
        // setText calls onTextChanged at once. The flag keeps the console's own text from being
        // sent back, and keyboardOpen turns true only afterwards.
        applyingConsoleText = true;
        textField.setText(response.getInitialText());
        applyingConsoleText = false;
        textField.setSelection(textField.length());
        keyboardOpen = true;
    }

    /**
     * Writes an edit made on the console into the field. The console also reports back the edits
     * it took from this screen; those are on screen already.
     */
    private void applyConsoleEdit(TextEditMessage edit) {
        // Only the oldest pending edit is compared, so echoes must return in send order, and an
        // echo that does not match is applied again. With none pending, peek() gives null and the
        // edit is applied.
        if (editKey(edit.getPreEdIdx(), edit.getPreEdLen(), edit.getCaretIdx(), edit.getChangeString()).equals(sentEdits.peek())) {
            sentEdits.poll();
            return;
        }
        Editable text = textField.getText();
        // Indexes are clamped to the current text. Example: with text "abc", an edit at 5
        // replacing 2 gives start 3 and end 3, which is an append.
        int start = Math.min(edit.getPreEdIdx(), text.length());
        int end = Math.min(start + edit.getPreEdLen(), text.length());
        applyingConsoleText = true;
        text.replace(start, end, edit.getChangeString());
        applyingConsoleText = false;
        textField.setSelection(Math.min(edit.getCaretIdx(), text.length()));
    }

    private static String editKey(int from, int length, int caret, String text) {
        return from + "," + length + "," + caret + "," + text;
    }

    /**
     * Closes the console's keyboard, then this screen.
     */
    private void closeKeyboard() {
        // The close command is sent only while bound and after the console opened its keyboard.
        // The screen closes either way.
        if (sessionService != null && keyboardOpen) {
            sessionService.queryStrings(13, new TokenRequest(CONTROL_CLOSE));
        }
        finishWithResult(RESULT_OK);
    }

    private void finishWithResult(int result) {
        // Cleared first so nothing more is sent. isFinishing() keeps a second call from setting
        // another result.
        keyboardOpen = false;
        if (!isFinishing()) {
            setResult(result);
            finish();
        }
    }

    private void releaseSession() {
        keyboardOpen = false;
        if (sessionService != null) {
            sessionService.removeListener(this);
            sessionService = null;
        }
    }
}
