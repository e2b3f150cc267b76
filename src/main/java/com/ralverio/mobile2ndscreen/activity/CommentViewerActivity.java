/*
 * Shows the live chat of a stream reported by a companion service connection, and lets the user
 * read, hear and send comments. A CompanionController (navigator) is bound with a handler, and the
 * service's numbered messages are routed to handler methods that move the screen between loading,
 * on-air, off-air and error layouts through setState. Each setState call rebuilds the content view
 * and clears the counters, comments, loaders and keep-screen-on flag. It reports analytics only
 * when the state really changes. Incoming comments fill a capped list shown by CommentAdapter,
 * with avatars loaded into a cache keyed by user id, and they can be queued for speech through
 * TextToSpeechManager when the saved preferences allow it.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralverio.companionutil.CompanionController;
import com.ralverio.companionutil.CommentInfo;
import com.ralverio.companionutil.CommentInfoResponse;
import com.ralverio.companionutil.ResultInfoMessage;
import com.ralverio.companionutil.TypeInfoMessage;
import com.ralverio.mobile2ndscreen.ApplicationGlobal;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.comment.CommentAdapter;
import com.ralverio.mobile2ndscreen.comment.CommentData;
import com.ralverio.mobile2ndscreen.image.StringUtils;
import com.ralverio.mobile2ndscreen.image.TextToSpeechManager;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.signin.task.BitmapLoader;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.view.AdjustProgressHorizontalView;
import com.ralverio.mobile2ndscreen.view.ScreenScale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class CommentViewerActivity extends DialogBaseActivity implements LoaderManager.LoaderCallbacks<Bitmap>, TextToSpeechManager.StatusCallback {
    /**
     * Also used as the key under which this activity marks itself active or inactive with AppState
     * in onStart and onStop.
     */
    private static final String TAG = "CommentViewerActivity";

    /**
     * Private preferences file for the viewer settings. When unset, speech defaults to off and
     * keep-screen-on defaults to on, as read in isTtsEnabled and isKeepScreenOnEnabled.
     */
    private static final String PREFER_COMMENT_VIEWER = "prefer_comment_viewer";
    private static final String KEY_ENABLE_TTY = "enable_tty";
    private static final String KEY_ENABLE_KEEP_SCREEN_ON = "enable_keep_screen_on";

    /**
     * Cap on the comments held in memory: addComment drops index 0 once the list reaches 101, so
     * at most 100 rows are ever shown.
     */
    private static final int MAX_COMMENT_NUM = 100;

    /**
     * Delay in milliseconds (60 × 1000 = 60,000) before the 1001 message re-notifies the adapter
     * while a stream is live.
     */
    private static final long ONE_MINUTE = 60 * 1000;

    /**
     * Request code for the settings screen. onActivityResult finishes this activity as cancelled
     * when that screen returns result code 3.
     */
    private static final int REQUEST_OPEN_SETTINGS = 100;

    /**
     * True from onResume until onPause or releaseSession. Incoming comments are queued for speech
     * only while it is true.
     */
    private boolean active = true;
    /**
     * Last values from service events of type 1 and 6. Every setState zeroes them through
     * resetCounters.
     */
    private long viewerCount;
    private long commentCount;
    /**
     * Current screen mode. setState assigns it only after building the new layout, so it can
     * compare the old mode with the new one to decide whether to report analytics.
     */
    private ViewState state;
    /**
     * Set once an intent arrives with FLAG_ACTIVITY_REORDER_TO_FRONT. It is never cleared, so
     * every later finish() brings this task to the front when the activity is not the task root.
     */
    private boolean returnToTask;

    private TextView userCountView;
    private TextView commentCountView;
    /**
     * The same list instance is handed to each new CommentAdapter. It is therefore cleared and
     * appended in place and never reassigned after onCreate.
     */
    private ArrayList<CommentData> comments = null;
    private CommentAdapter commentAdapter = null;
    private ListView commentList;
    private EditText commentInput;
    /**
     * Non-null only while the LOADING layout is shown. setState hides and nulls it before
     * switching layouts.
     */
    private AdjustProgressHorizontalView progressView;

    /**
     * Chosen from supportedLocales by the stream status detail index. resetCounters nulls it on
     * every state change, so it stays null until a stream status gives a valid index.
     */
    private Locale locale;
    /**
     * Keyed by the user id passed to loadAvatar. Each key holds blankAvatar while its loader runs,
     * then the loaded bitmap or defaultAvatar. It is shared with the adapter and is not cleared
     * when the state changes.
     */
    private final ConcurrentHashMap<String, Bitmap> avatarCache = new ConcurrentHashMap<String, Bitmap>();
    /**
     * Ids (user id hash codes) of started bitmap loaders, so that destroyLoaders can tear them all
     * down. Both iteration and add hold the list's lock.
     */
    private final List<Integer> loaderIds = Collections.synchronizedList(new ArrayList<Integer>());
    private TextToSpeechManager controller;
    /**
     * blankAvatar is a 42x42 ARGB_8888 bitmap, which starts fully transparent, used as the
     * placeholder. defaultAvatar replaces a load that returned null.
     */
    private Bitmap blankAvatar;
    private Bitmap defaultAvatar;

    /**
     * The four ON_AIR_ values are the ones isOnAir treats as live, and each picks its own comment
     * row layout. The others show a fixed loading, off-air or error layout.
     */
    private enum ViewState {
        LOADING,
        ON_AIR_TWITCH,
        ON_AIR_NICONICO,
        ON_AIR_YOUTUBE,
        ON_AIR_DAILYMOTION,
        OFF_AIR,
        CONNECT_ERROR,
        LOAD_ERROR,
        NOT_SUPPORT
    }

    /**
     * Routes numbered service messages to the activity. It drops each message once the activity is
     * gone, is finishing, or has released its navigator, so no handler code runs on a torn-down
     * session.
     */
    private static class ActivityHandler extends com.ralverio.mobile2ndscreen.image.ActivityHandler {
        private ActivityHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final CommentViewerActivity activity = (CommentViewerActivity) activityRef.get();
            if (activity == null) {
                return;
            }

            if (activity.isFinishing()) {
                return;
            }
            // releaseSession sets navigator to null, so messages still queued at that moment stop
            // here.
            if (activity.navigator == null) {
                return;
            }

            DebugLog.logInfo(TAG, "[" + msg.what + "]");
            switch (msg.what) {
                case 1:
                    activity.handleDisconnect();
                    break;
                case 2:
                    ActivityLauncher.finishActivity(activity);
                    break;
                case 101:
                    activity.retryConnect();
                    break;
                case 102:
                    // Message 102 carries a Class. The activity finishes only when that class is
                    // some other activity, so a request naming this class leaves it open.
                    final Class cls = (Class) msg.obj;
                    if (cls != null && !cls.equals(activity.getClass())) {
                        ActivityLauncher.finishActivity(activity);
                    }
                    break;
                case 103:
                    ActivityLauncher.finishActivity(activity);
                    break;
                case 200:
                    activity.handleStreamStatus(msg.obj);
                    break;
                case 201:
                    activity.handleChatMessage(msg.obj);
                    break;
                case 202:
                    activity.handleChatEvent(msg.obj);
                    break;
                case 203:
                    activity.handleServiceEvent(msg.obj);
                    break;
                case 204:
                    activity.handleLoadingChanged(msg.obj);
                    break;
                // Posted one minute after each new comment and re-posted by refreshCommentList
                // while live, so the list is re-notified at least once a minute.
                case 1001:
                    activity.refreshCommentList();
                    break;
            }
        }
    }

    /**
     * Keeps the send button enabled only while the input holds text. An empty field swaps to the
     * black icon, dims it to alpha 0.2 and disables it.
     */
    private static class SendButtonWatcher implements TextWatcher {

        private final ImageButton sendButton;

        private SendButtonWatcher(ImageButton sendButton) {
            this.sendButton = sendButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            DebugLog.logDebug(TAG, s.toString());

            // findViewById returns null when the id is absent from the layout, so a missing button
            // leaves the watcher inert.
            if (sendButton == null) {
                return;
            }

            if (s.length() == 0) {
                sendButton.setImageResource(R.drawable.drawable_ic_send_black_24dp);
                sendButton.setAlpha(0.2f);
                sendButton.setEnabled(false);
            } else {
                sendButton.setImageResource(R.drawable.drawable_ic_send_blue_24dp);
                sendButton.setAlpha(1.0f);
                sendButton.setEnabled(true);
            }
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called for each on-air layout because setContentView replaces the previous button. Settings
     * open only while the speech controller reports ready (isConnected).
     */
    private void bindSettingsButton() {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.comment_viewer_setting_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    openSettings();
                    reportOpenSettings();
                }
            }
        });
    }

    /**
     * Many view fields (commentInput, commentAdapter, userCountView, commentCountView,
     * commentList) are assigned only in the live states, so callers check this before using them.
     * state must be non-null here, because switching on a null enum throws.
     */
    private boolean isOnAir() {
        switch (state) {
            case ON_AIR_TWITCH:
            case ON_AIR_NICONICO:
            case ON_AIR_YOUTUBE:
            case ON_AIR_DAILYMOTION:
                return true;
            default:
                return false;
        }
    }

    /**
     * The keyboard's Done or Send action acts like tapping send. Returning true consumes the
     * action, and other actions fall through to the default handling.
     */
    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_ACTION_SEND:
                    onClickCommentSend(null);
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "called");
        super.onCreate(savedInstanceState);

        // Must exist before initSession, because resetCounters clears this list.
        comments = new ArrayList<CommentData>();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceUtil.setFullscreen(this, true);
        startSession();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must run before setState: setState uses the handler and speech controller that
        // initSession creates.
        initSession();
        setState(ViewState.LOADING);

        // Both avatar bitmaps are created after the first setState. loadAvatar and applyAvatar use
        // them only once comments or loaded bitmaps arrive.
        blankAvatar = Bitmap.createBitmap(42, 42, Bitmap.Config.ARGB_8888);
        defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_default_avatar_128);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        DebugLog.logDebug(TAG, "called");
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Re-applies fullscreen after each multi-window mode change.
        DeviceUtil.setFullscreen(CommentViewerActivity.this, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.logDebug(TAG, "called");
        super.onNewIntent(intent);
        if (navigator != null) {
            navigator.setSettingEnabled(true);
        }

        // Cancels any queued finish (message 2), so an activity brought back by a new intent stays
        // open.
        handler.removeMessages(2);
        overridePendingTransition(0, 0);
        // A live stream keeps its current list. Any other mode restarts at the loading layout and
        // requests the stream again.
        if (!isOnAir()) {
            setState(ViewState.LOADING);
            startSession2();
        }

        // The bitwise test is non-zero only when the reorder bit is present in the intent flags.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            returnToTask = true;
        }
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "called");
        super.onStart();
        AppState.setActive(TAG, true);

        // Cancels a finish queued while the activity was stopped, before the view is refreshed.
        handler.removeMessages(2);

        // For non-live modes this rebuilds the layout through setState, which also resets counters
        // and loaders.
        refreshView();

        if (progressView != null) {
            progressView.startAnimations();
        }
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, "called");
        super.onResume();
        active = true;
        // Speech resumes only when no finish (message 2) is pending.
        if (!isFinishing() && !handler.hasMessages(2)) {
            resumeStreaming();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        showHeaderViews(R.id.header_portrait_comment_viewer_selected, R.id.header_landscape_comment_viewer_selected);
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, "called");
        super.onPause();
        active = false;
        // Stops current speech and cancels scheduled speech, so nothing is spoken while the
        // activity is in the background.
        pauseSession();

        // When finishing, the session is released here rather than waiting for onDestroy. The
        // later call in onDestroy then finds navigator null and skips the service teardown.
        if (isFinishing()) {
            releaseSession();
        }
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "called");
        super.onStop();
        AppState.setActive(TAG, false);
        if (progressView != null) {
            progressView.stopAnimations();
        }
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "called");
        super.onDestroy();
        if (progressView != null) {
            progressView.hide();
        }
        releaseSession();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        DebugLog.logDebug(TAG, "called");
        super.onConfigurationChanged(configuration);
        refreshView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_OPEN_SETTINGS:
                // Result code 3 from the settings screen closes this viewer as cancelled. Other
                // results leave it showing.
                if (resultCode == 3) {
                    finishWithResult(RESULT_CANCELED);
                }
                break;
            case 101:
            case 102:
                break;
            default:
                break;
        }
    }

    /**
     * Also invoked with a null view from EditorActionListener. Only live modes act. The input is
     * cleared and the keyboard hidden even when the text was empty, but an empty text is never
     * sent.
     */
    public void onClickCommentSend(View v) {
        if (isOnAir()) {
            String comment = commentInput.getText().toString();
            if (comment.length() > 0) {
                prepareSend();
                sendComment(comment);
            }
            commentInput.setText("");
            hideKeyboard();
        }
    }

    /**
     * Retry from the error and off-air layouts: back to loading, then a new start request.
     */
    public void onButtonRetryClick(View v) {
        setState(ViewState.LOADING);
        startSession2();
    }

    /**
     * Order matters: resetCounters at the end removes messages from the handler created on the
     * first line.
     */
    private void initSession() {
        handler = new ActivityHandler(this);
        navigator = new CompanionController();
        navigator.bindServices(this, handler);
        controller = TextToSpeechManager.getInstance(this, this);
        resetCounters();
    }

    private void releaseSession() {
        // The stop request is sent and speech is shut down before unbinding. navigator is then
        // nulled, so the handler ignores any later messages.
        if (navigator != null) {
            stopSession();
            controller.shutdown();
            navigator.unbindServices();
            navigator = null;
        }

        dismissSupportDialog();
        destroyLoaders();

        // Removes every message code this activity posts or handles, so none is delivered after
        // release.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
        handler.removeMessages(103);
        handler.removeMessages(200);
        handler.removeMessages(201);
        handler.removeMessages(202);
        handler.removeMessages(203);
        handler.removeMessages(204);
        handler.removeMessages(1001);

        active = false;
    }

    /**
     * Requires a non-null navigator. handleDisconnect reaches it only after the handler has
     * checked that.
     */
    private boolean isSessionConnected() {
        return navigator.isServerAvailable();
    }

    /**
     * Silences speech, enables event group 1 and sends a start request. The screen stays as set
     * until a later handler message moves it on. Nothing happens once navigator is released.
     */
    private void startSession2() {
        if (navigator != null) {
            controller.stop();
            navigator.setEventGroup1Enabled(true);
            navigator.sendStartRequest();
        }
    }

    private void stopSession() {
        if (navigator != null) {
            navigator.sendStopRequest();
            navigator.setEventGroup1Enabled(false);
        }
    }

    /**
     * Touches only speech, not the service connection.
     */
    private void pauseSession() {
        controller.stop();
        controller.cancelScheduled();
    }

    private void destroyLoaders() {
        // Holds the list's lock while destroying each loader and removing its id, leaving the list
        // empty for the next state.
        synchronized (loaderIds) {
            for (Iterator<Integer> i = loaderIds.iterator(); i.hasNext(); ) {
                getLoaderManager().destroyLoader(i.next());
                i.remove();
            }
        }
    }

    /**
     * Also cancels the pending one-minute refresh. avatarCache is left intact, so avatars survive
     * state changes.
     */
    private void resetCounters() {
        viewerCount = 0;
        commentCount = 0;
        comments.clear();
        locale = null;
        handler.removeMessages(1001);
    }

    /**
     * Every call tears down the previous mode before building the new one. That means clearing
     * counters and comments, stopping speech, closing the support dialog, destroying loaders,
     * clearing keep-screen-on and hiding the progress view. Calling it with the current state
     * rebuilds the same layout without reporting analytics.
     */
    private void setState(ViewState state) {
        resetCounters();
        controller.stop();
        dismissSupportDialog();
        destroyLoaders();
        clearKeepScreenOn();

        if (progressView != null) {
            progressView.hide();
            progressView = null;
        }

        switch (state) {
            case LOADING:
                setContentView(R.layout.layout_activity_2ndscreen_comment_loading);
                progressView = (AdjustProgressHorizontalView) findViewById(R.id.comment_viewer_processing_loading_image);
                if (progressView != null) {
                    progressView.resetAnimators();
                    progressView.startAnimations();
                }
                break;
            case ON_AIR_TWITCH:
                setContentView(R.layout.layout_activity_2ndscreen_comment_viewer);
                updateHeaderOrientation();
                comments.clear();
                // The four live cases differ only in the comment row layout and the service name
                // reported to analytics.
                commentAdapter = new CommentAdapter(CommentViewerActivity.this, R.layout.layout_comment_column_twitch, comments, avatarCache);
                commentList = (ListView) findViewById(R.id.comment_viewer_list_view);
                commentList.setAdapter(commentAdapter);
                userCountView = (TextView) findViewById(R.id.comment_viewer_user_num);
                commentCountView = (TextView) findViewById(R.id.comment_viewer_comment_num);
                commentInput = (EditText) findViewById(R.id.comment_viewer_send_comment_text);
                // The new layout provides a fresh input field, so exactly one watcher and editor
                // listener is attached to it.
                commentInput.addTextChangedListener(new SendButtonWatcher((ImageButton) findViewById(R.id.comment_viewer_send_comment_button)));
                commentInput.setOnEditorActionListener(new EditorActionListener());
                // Re-applied here because the teardown above cleared the flag.
                if (isKeepScreenOnEnabled()) {
                    setKeepScreenOn();
                }
                bindSettingsButton();
                // this.state still holds the previous mode, because it is assigned only after the
                // switch. Analytics therefore fire only on a real change, and moving the
                // assignment earlier would silence them.
                if (this.state != state) {
                    reportService("twitch");
                }
                break;
            case ON_AIR_NICONICO:
                setContentView(R.layout.layout_activity_2ndscreen_comment_viewer);
                updateHeaderOrientation();
                comments.clear();
                commentAdapter = new CommentAdapter(CommentViewerActivity.this, R.layout.layout_comment_column_nico, comments, avatarCache);
                commentList = (ListView) findViewById(R.id.comment_viewer_list_view);
                commentList.setAdapter(commentAdapter);
                userCountView = (TextView) findViewById(R.id.comment_viewer_user_num);
                commentCountView = (TextView) findViewById(R.id.comment_viewer_comment_num);
                commentInput = (EditText) findViewById(R.id.comment_viewer_send_comment_text);
                commentInput.addTextChangedListener(new SendButtonWatcher((ImageButton) findViewById(R.id.comment_viewer_send_comment_button)));
                commentInput.setOnEditorActionListener(new EditorActionListener());
                if (isKeepScreenOnEnabled()) {
                    setKeepScreenOn();
                }
                bindSettingsButton();
                if (this.state != state) {
                    reportService("nico");
                }
                break;
            case ON_AIR_YOUTUBE:
                setContentView(R.layout.layout_activity_2ndscreen_comment_viewer);
                updateHeaderOrientation();
                comments.clear();
                commentAdapter = new CommentAdapter(CommentViewerActivity.this, R.layout.layout_comment_column_youtube, comments, avatarCache);
                commentList = (ListView) findViewById(R.id.comment_viewer_list_view);
                commentList.setAdapter(commentAdapter);
                userCountView = (TextView) findViewById(R.id.comment_viewer_user_num);
                commentCountView = (TextView) findViewById(R.id.comment_viewer_comment_num);
                commentInput = (EditText) findViewById(R.id.comment_viewer_send_comment_text);
                commentInput.addTextChangedListener(new SendButtonWatcher((ImageButton) findViewById(R.id.comment_viewer_send_comment_button)));
                commentInput.setOnEditorActionListener(new EditorActionListener());
                if (isKeepScreenOnEnabled()) {
                    setKeepScreenOn();
                }
                bindSettingsButton();
                if (this.state != state) {
                    reportService("youtube");
                }
                break;
            case ON_AIR_DAILYMOTION:
                setContentView(R.layout.layout_activity_2ndscreen_comment_viewer);
                updateHeaderOrientation();
                comments.clear();
                commentAdapter = new CommentAdapter(CommentViewerActivity.this, R.layout.layout_comment_column_dailymotion, comments, avatarCache);
                commentList = (ListView) findViewById(R.id.comment_viewer_list_view);
                commentList.setAdapter(commentAdapter);
                userCountView = (TextView) findViewById(R.id.comment_viewer_user_num);
                commentCountView = (TextView) findViewById(R.id.comment_viewer_comment_num);
                commentInput = (EditText) findViewById(R.id.comment_viewer_send_comment_text);
                commentInput.addTextChangedListener(new SendButtonWatcher((ImageButton) findViewById(R.id.comment_viewer_send_comment_button)));
                commentInput.setOnEditorActionListener(new EditorActionListener());
                if (isKeepScreenOnEnabled()) {
                    setKeepScreenOn();
                }
                bindSettingsButton();
                if (this.state != state) {
                    reportService("dailymotion");
                }
                break;
            case CONNECT_ERROR:
                setContentView(R.layout.layout_activity_2ndscreen_comment_connection_error);
                if (this.state != state) {
                    reportCannotConnect();
                }
                break;
            case LOAD_ERROR:
                setContentView(R.layout.layout_activity_2ndscreen_comment_load_error);
                if (this.state != state) {
                    reportLoadError();
                }
                break;
            case NOT_SUPPORT:
                setContentView(R.layout.layout_activity_2ndscreen_comment_not_support);
                if (this.state != state) {
                    reportNeedUpdate();
                }
                break;
            // Reached only by OFF_AIR, since every other value has its own case.
            default:
                setContentView(R.layout.layout_activity_2ndscreen_comment_off_air);
                if (this.state != state) {
                    reportServerNotStarted();
                }
                break;
        }

        this.state = state;
        CompanionController.adjustHeaderMargins(this);
        showHeaderViews(R.id.header_portrait_comment_viewer_selected, R.id.header_landscape_comment_viewer_selected);
    }

    /**
     * The counter views exist only in live layouts, so other modes skip the update.
     */
    private void updateCounters() {
        if (isOnAir()) {
            userCountView.setText(String.valueOf(viewerCount));
            commentCountView.setText(String.valueOf(commentCount));
        }
    }

    private void refreshView() {
        // A live mode keeps its layout and comment list and only re-lays the header. Any other
        // mode is rebuilt through setState(state), which reports nothing because the state is
        // unchanged.
        if (isOnAir()) {
            updateHeaderOrientation();
            CompanionController.adjustHeaderMargins(this);
            showHeaderViews(R.id.header_portrait_comment_viewer_selected, R.id.header_landscape_comment_viewer_selected);
        } else {
            setState(state);
            // Rebuilding the layout can leave an open error dialog out of place, so its message
            // text, when non-empty, is shown again through showErrorDialog.
            if (errorDialog != null) {
                TextView view = (TextView) errorDialog.findViewById(android.R.id.message);
                if (view != null) {
                    String text = view.getText().toString();
                    if (StringUtils.isNotEmpty(text)) {
                        showErrorDialog(text, true);
                    }
                }
            }
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, CommentViewerSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // locale may still be null here when no valid stream status has arrived.
        intent.putExtra("locale", locale);
        startActivityForResult(intent, REQUEST_OPEN_SETTINGS);
    }

    /**
     * Sends a new start request. When the server is unavailable, the disconnect error dialog is
     * shown as well.
     */
    private void handleDisconnect() {
        if (isFinishing()) {
            return;
        }

        startSession2();
        if (!isSessionConnected()) {
            showErrorDialog(getString(R.string.msg_comp_error_disconnected), true);
        }
        CompanionController.adjustHeaderMargins(this);
        showHeaderViews(R.id.header_portrait_comment_viewer_selected, R.id.header_landscape_comment_viewer_selected);
    }

    private void retryConnect() {
        // Finishes as cancelled only when the application is not initialised and no activity is
        // marked active in AppState. Otherwise it shows the disconnect error.
        if (!ApplicationGlobal.isInitialized() && !AppState.isAnyActive()) {
            finishWithResult(RESULT_CANCELED);
        } else {
            showErrorDialog(getString(R.string.msg_comp_error_disconnected), true);
        }
    }

    private void handleLoadingChanged(Object value) {
        // The message object must be a Boolean, because unboxing a null would throw. Only OFF_AIR
        // reacts, by going back to loading and restarting the session.
        boolean show = (Boolean) value;
        if (show && state == ViewState.OFF_AIR) {
            setState(ViewState.LOADING);
            startSession2();
        }
    }

    private void refreshCommentList() {
        DebugLog.logDebug(TAG, "called");
        // Re-arms itself every minute while live. Leaving the live modes stops the cycle, because
        // resetCounters removes the pending message and this method does not post off air.
        if (isOnAir()) {
            commentAdapter.notifyDataSetChanged();
            handler.removeMessages(1001);
            handler.sendMessageDelayed(handler.obtainMessage(1001), ONE_MINUTE);
        }
    }

    private void resumeStreaming() {
        if (isOnAir() && isTtsEnabled() && isConnected()) {
            controller.requestSpeak();
            updateCounters();
        }
    }

    private void hideKeyboard() {
        if (isOnAir()) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * Called just before sendComment when the input is non-empty.
     */
    private void prepareSend() {}

    private void sendComment(String comment) {
        if (navigator != null) {
            navigator.sendStringMessage(comment);
        }
    }

    private void handleStreamStatus(Object message) {
        final ResultInfoMessage info = (ResultInfoMessage) message;
        DebugLog.logDebug(TAG, info.toString());

        // Example: result 0 with status 4 selects ON_AIR_YOUTUBE, while an unlisted status such as
        // 7 shows NOT_SUPPORT and returns early.
        final int result = info.getResult();
        // any non-zero result means no live stream; 18 and 32 are shown as off air
        if (result == 0) {
            resetCounters();
            ViewState state;
            switch (info.getStatus()) {
                case 0:
                case 2:
                    state = ViewState.ON_AIR_TWITCH;
                    break;
                case 3:
                    state = ViewState.ON_AIR_NICONICO;
                    break;
                case 4:
                    state = ViewState.ON_AIR_YOUTUBE;
                    break;
                case 5:
                    state = ViewState.ON_AIR_DAILYMOTION;
                    break;
                default:
                    setState(ViewState.NOT_SUPPORT);
                    return;
            }
            setState(state);

            // Example: with five supported locales, detail 2 picks the third one, while detail 5
            // or -1 leaves locale null, as setState just reset it.
            final int index = info.getStatusDetail();
            if (index >= 0 && index < supportedLocales.length) {
                locale = supportedLocales[index];
            }

            // setLanguage runs only when speech is enabled and ready. After a failure the
            // controller is suspended, so the language dialog appears once rather than for every
            // status.
            if (isTtsEnabled() && isConnected() && !controller.setLanguage(locale) && !controller.isSuspended()) {
                showSupportLanguageDialog();
                controller.suspend();
            }
            reportSettingsEvent();
        } else {
            setState(result == 18 || result == 32 ? ViewState.OFF_AIR : ViewState.LOAD_ERROR);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleChatMessage(final Object message) {
        final CommentInfo info = (CommentInfo) message;
        DebugLog.logDebug(TAG, info.toString());
        if (!isOnAir()) {
            return;
        }

        // The comment is listed even when speech is off. Comments for which isOptionSet is true
        // are never spoken.
        addComment(new CommentData(info));

        if (!info.isOptionSet() && active && isTtsEnabled() && isConnected()) {
            controller.enqueue(info.getSpeechComment());
        }
    }

    private void handleChatEvent(Object message) {
        final CommentInfoResponse response = (CommentInfoResponse) message;
        DebugLog.logDebug(TAG, response.toString());
        if (!isOnAir()) {
            return;
        }

        // Handled like handleChatMessage, but for CommentInfoResponse payloads.
        addComment(new CommentData(response));

        if (!response.isOptionSet() && active && isTtsEnabled() && isConnected()) {
            controller.enqueue(response.getSpeechComment());
        }
    }

    private void handleServiceEvent(final Object message) {
        final TypeInfoMessage info = (TypeInfoMessage) message;
        DebugLog.logDebug(TAG, info.toString());

        final int value = info.getInfo();
        // type 1: viewer count, 6: comment count, 3: error code, 2: stream stopped
        switch (info.getType()) {
            case 1:
                // Counter updates outside live modes are dropped, because the counter views do not
                // exist there.
                if (!isOnAir()) {
                    return;
                }
                viewerCount = value;
                updateCounters();
                break;
            case 6:
                if (!isOnAir()) {
                    return;
                }
                commentCount = value;
                updateCounters();
                break;
            case 3:
                // Two specific codes switch to the connection error screen. One code only shows a
                // toast and keeps the live view. Every other value switches to the load error
                // screen.
                if (value == -2136981248 || value == -2136985344) {
                    setState(ViewState.CONNECT_ERROR);
                } else if (value == -2136997116) {
                    showErrorMessage(R.string.msg_error_send_comment_try_later);
                } else {
                    setState(ViewState.LOAD_ERROR);
                }
                break;
            case 2:
                // A stop moves to OFF_AIR only from a live or error mode, so LOADING and OFF_AIR
                // ignore it.
                if (isOnAir() || state == ViewState.LOAD_ERROR || state == ViewState.CONNECT_ERROR || state == ViewState.NOT_SUPPORT) {
                    setState(ViewState.OFF_AIR);
                }
                break;
            default:
                break;
        }
    }

    private void showErrorMessage(int resId) {
        // DeviceUtil2.errorCodeMessages maps the resource id to an analytics label. The event is
        // tracked only when a label exists, but the toast is always shown.
        final String message = DeviceUtil2.errorCodeMessages.get(resId);
        if (message != null) {
            final HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.put("error.served", message);
            Analytics.INSTANCE.trackEvent(Analytics.AnalyticsEvent.SS_ERROR, attributes);
        }

        showToast(getString(resId));
    }

    private void reportService(String service) {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("service:", service);
        Analytics.INSTANCE.trackEvent(Analytics.AnalyticsEvent.SS_COMMENT, attributes);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFER_COMMENT_VIEWER, Context.MODE_PRIVATE);
    }

    /**
     * Reports the speech controller's readiness, not the service connection.
     */
    private boolean isConnected() {
        return controller.isReady();
    }

    private boolean isTtsEnabled() {
        return getPrefs(getApplicationContext()).getBoolean(KEY_ENABLE_TTY, false);
    }

    private boolean isKeepScreenOnEnabled() {
        return getPrefs(getApplicationContext()).getBoolean(KEY_ENABLE_KEEP_SCREEN_ON, true);
    }

    private void setKeepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Each loader starts at once through forceLoad. Without args no loader is created and null
        // is returned.
        if (args != null) {
            final String url = args.getString("url");
            DebugLog.logDebug(TAG, "url=" + url);
            final BitmapLoader loader = new BitmapLoader(getApplicationContext(), url);
            loader.forceLoad();
            return loader;
        }

        return null;
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        applyAvatar(loader, data);
    }

    public void applyAvatar(Loader<Bitmap> loader, Bitmap data) {
        // Loader ids are user id hash codes, so the cache key whose hashCode matches the loader id
        // receives the bitmap. When two keys share a hash, only the first one found is filled. A
        // null result is replaced by defaultAvatar, because ConcurrentHashMap rejects null values.
        for (String url : avatarCache.keySet()) {
            if (url.hashCode() == loader.getId()) {
                avatarCache.put(url, data != null ? data : defaultAvatar);
                break;
            }
        }
        // Both steps are needed so that rows already on screen redraw with the new avatar.
        commentAdapter.notifyDataSetChanged();
        commentList.invalidateViews();
    }

    private void addComment(CommentData data) {
        // Runs before the comment is appended, so the row can already find the blank placeholder
        // in the cache.
        loadAvatar(data.getUserId());

        comments.add(data);
        // Example: with 100 comments listed, a new one makes 101, and removing index 0 drops the
        // oldest, back to 100.
        if (comments.size() > MAX_COMMENT_NUM) {
            comments.remove(0);
        }

        commentAdapter.notifyDataSetChanged();
        // Re-posts the one-minute refresh, replacing any pending one.
        handler.removeMessages(1001);
        handler.sendMessageDelayed(handler.obtainMessage(1001), ONE_MINUTE);
    }

    /**
     * The blank placeholder marks a load in progress, so later comments from the same user do not
     * start another loader. The method is synchronized, so two callers cannot both see the key as
     * absent.
     */
    private synchronized void loadAvatar(String url) {
        if (url != null && !avatarCache.containsKey(url)) {
            final Bundle arg = new Bundle();
            arg.putString("url", url);
            startLoader(url.hashCode(), arg, this);
            avatarCache.putIfAbsent(url, blankAvatar);
        }
    }

    private void startLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<Bitmap> callback) {
        synchronized (loaderIds) {
            // The id is recorded before initLoader, so destroyLoaders can always find it. With an
            // id already in use, initLoader reuses that loader instead of creating one.
            loaderIds.add(id);
        }
        getLoaderManager().initLoader(id, args, callback);
    }

    private void reportSettingsEvent() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Reports the current speech and keep-screen-on preferences as "on" or "off" each time a
        // live stream status is handled.
        params.put("cv.tts", isTtsEnabled() ? "on" : "off");
        params.put("cv.ks", isKeepScreenOnEnabled() ? "on" : "off");
        Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_CV_SETTINGS, params);
    }

    private void reportCannotConnect() {
        Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_COMMENT_CANNOT_CONNECT);
    }

    private void reportServerNotStarted() {
        Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_COMMENT_SERVER_NOT_STARTED);
    }

    private void reportLoadError() {
        Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_COMMENT_LOAD_ERROR);
    }

    private void reportOpenSettings() {
        Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_COMMENT_SETTING);
    }

    private void reportNeedUpdate() {
        Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_COMMENT_NEED_UPDATE);
    }

    @SuppressLint("InflateParams")
    private void showToast(String text) {
        try {
            final View layout = getLayoutInflater().inflate(R.layout.layout_toast, null);
            TextView textView = (TextView) layout.findViewById(R.id.toastText);
            textView.setText(text);
            final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
            toast.setView(layout);

            // The bottom offset is density × 11 × scale on phones and density × 14 × scale on
            // tablets. For example, density 2.0 and scale 1.0 on a phone gives 22 pixels.
            float scale = ScreenScale.getInstance().getScale();
            final float textSize = ScreenScale.getInstance().getDensity();
            if (DeviceUtil.isTablet(getApplicationContext())) {
                toast.setGravity(Gravity.BOTTOM, 0, (int) (textSize * 14.0f * scale));
            } else {
                toast.setGravity(Gravity.BOTTOM, 0, (int) (textSize * 11.0f * scale));
            }

            toast.show();
        } catch (InflateException exception) {
            DebugLog.logError(TAG, exception);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down closes the connection and finishes with RESULT_OK. Returning true keeps
        // the default back handling from running.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                sendCloseConnectionAction();
                finishWithResult(RESULT_OK);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // After finishing, an activity that is not the task root and was brought forward by a
        // reorder intent moves its own task to the front.
        if (!isTaskRoot() && returnToTask) {
            final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                manager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }
    }

    @Override
    public void onStatusChanged(boolean status) {
        DebugLog.logDebug(TAG, "" + status);
        // Status changes are ignored while finishing or while a finish (message 2) is pending.
        if (isFinishing() || handler.hasMessages(2)) {
            return;
        }

        // Retries the stream's language whenever the speech status changes, showing the support
        // dialog if it still cannot be set. Nothing happens while no locale has been chosen.
        if (locale != null && !controller.setLanguage(locale)) {
            showSupportLanguageDialog();
        }
    }
}
