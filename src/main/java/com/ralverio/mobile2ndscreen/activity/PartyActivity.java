/*
 * Runs a party chat screen: it asks for party info through a CompanionController, switches layouts
 * through a PartyState machine, lists received and typed comments, and sends typed comments out to
 * be spoken, one queue head at a time. Service events arrive as Messages on ActivityHandler, which
 * passes them to onTtsEvent (party info result), onCommentReceived, onPartyEvent, onSendEvent and
 * onConnectionChanged. The same handler also carries the delayed retry, timeout and warning
 * messages. Avatars are fetched by loaders keyed by url hash into mAvatarCache, and profiles by
 * ProfileLoadTask, which can post a sign-in request back to the handler. Voice type, TTS,
 * keep-screen-on and text size are read from one private SharedPreferences file.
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
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.datatheorem.android.trustkit.TrustKit;
import com.ralverio.companionutil.AccessTokenLoader;
import com.ralverio.companionutil.AccountManager;
import com.ralverio.companionutil.CompanionController;
import com.ralverio.companionutil.CompanionHttpException;
import com.ralverio.companionutil.OnlineUserInfo;
import com.ralverio.companionutil.ConnectionChecker;
import com.ralverio.companionutil.ResultCallback;
import com.ralverio.companionutil.ResultMsgIdMessage;
import com.ralverio.companionutil.RoomNameMessage;
import com.ralverio.companionutil.TypeInfoRequest;
import com.ralverio.mobile2ndscreen.ApplicationGlobal;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.ui.comment.Comment;
import com.ralverio.mobile2ndscreen.ui.comment.CommentAdapter;
import com.ralverio.mobile2ndscreen.image.StringUtils;
import com.ralverio.mobile2ndscreen.image.TextToSpeechManager;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.signin.task.BitmapLoader;
import com.ralverio.mobile2ndscreen.signin.task.SignInTask;
import com.ralverio.mobile2ndscreen.signin.task.TaskResultListener;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.view.AdjustProgressHorizontalView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Party Activity.
 */
public class PartyActivity extends DialogBaseActivity implements LoaderManager.LoaderCallbacks, TextToSpeechManager.StatusCallback {

    /**
     * Used as the log tag and as the key this screen registers under with AppState.setActive.
     */
    private static final String TAG = "PartyActivity";

    /**
     * Name of the private preferences file that every load and save helper below opens; the
     * "font_scale" key is also stored there.
     */
    private static final String SP_PARTY = "prefer_party";

    /**
     * Voice type is an int (default 0) that speakComment sends as each comment's category and
     * reportPcSettings reports; the TTS flag defaults to false, keep-screen-on to true, and text
     * size is an index into fontScales.
     */
    private static final String PREF_PARTY_VOICE_TYPE = "party_voice_type";
    private static final String PREF_PARTY_TTS_ENABLED = "party_enable_tty";
    private static final String PREF_PARTY_KEEP_ON = "party_enable_keep_screen_on";
    private static final String PREF_PARTY_TEXT_SIZE = "party_text_size";

    /**
     * Ids of the loaders in use
     */
    private final List<Integer> mLoaderIds = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * A load result of 1 schedules RETRY_LOAD_MSG after 10 s; the first such result also arms
     * LOAD_TIMEOUT_WARN_MSG at 60 s, which forces LOAD_ERROR. Example: results 1, 1, 1, 1 raise
     * the count to 4 and each schedules a retry; a fifth makes it 5, which is not below the max,
     * so the screen goes to LOAD_ERROR.
     */
    private static final int LOAD_TIMEOUT_TIME = 1000 * 10;
    private static final int LOAD_TIMEOUT_RETRY_MAX = 5;
    private static final int LOAD_TIMEOUT_WARN_TIME = 1000 * 60;

    /**
     * Maximum length of a merged comment
     */
    private static final int COMMENT_LEN_MAX = 130;
    /**
     * Once this many comments are waiting, onClickCommentSend marks a new comment SEND_ERROR
     * instead of queuing it.
     */
    private static final int COMMENT_SEND_QUEUE_SIZE = 10;

    /**
     * SEND_TIMEOUT_TIME is the delay before resending after a busy result (37);
     * SEND_TIMEOUT_WARN_TIME is both the flush timeout armed when a send starts and the delay of
     * the per-comment warning; up to SEND_TIMEOUT_RETRY_MAX busy results are tolerated per
     * comment.
     */
    private static final int SEND_TIMEOUT_TIME = 1000 * 10;
    private static final int SEND_TIMEOUT_WARN_TIME = 1000 * 60;
    private static final int SEND_TIMEOUT_RETRY_MAX = 5;

    /**
     * TTS 送信タイムアウト
     */
    private static final int SEND_TIMEOUT_MSG = 1001;
    private static final int RETRY_LOAD_TIMEOUT_MSG = 1002;
    private static final int SEND_TIMEOUT_RETRY_MSG = 1003;
    private static final int SEND_TIMEOUT_WARN_MSG = 1004;
    /**
     * 読み込みタイムアウト再送
     */
    private static final int RETRY_LOAD_MSG = 1005;
    private static final int LOAD_TIMEOUT_WARN_MSG = 1006;
    /**
     * Despite its name this is used as msg.what; the message carries the online id whose profile
     * needs a new sign-in.
     */
    private static final int START_SIGN_IN_MSG_ARG1 = 1007;
    /**
     * Result code from the settings screen (request 100) that closes this screen with
     * RESULT_CANCELED.
     */
    private static final int RESULT_USER_SIGN_OUT = 3;

    /**
     * An state of Party Activity.
     */
    private enum PartyState {
        /**
         * Is initialized (don't request to PS4)
         */
        INIT,

        /**
         * Is loading data from server
         */
        LOADING,

        /**
         * The current user has not joined a party
         */
        NOT_PARTY_JOINED,

        /**
         * Party info received, chat screen shown
         */
        NOT_PARTY_STARTED,

        /**
         * Currently different user has joined party
         */
        ANOTHER_USER_USED,

        /**
         * Party comments are shown
         */
        PARTY_JOINED,

        /**
         * In-Game chat is opened
         */
        IN_GAME_CHAT,

        /**
         * Error communicating with the server
         */
        LOAD_ERROR
    }

    /**
     * Set by applyVoiceType from supportedLocales, passed to the settings screen and to TTS
     * setLanguage; stays null until a party info result of 0 has been handled.
     */
    private Locale mLocale;
    /**
     * Backing list shared with CommentAdapter; addComment appends or merges into it and caps it at
     * 100 entries.
     */
    private ArrayList<Comment> mComments;

    private ListView mListView;
    private EditText mMessageInput;

    private AdjustProgressHorizontalView mLoadingImage;
    private CommentAdapter mCommentAdapter;

    private TextToSpeechManager mTts;

    /**
     * FIFO of typed comments; its head is the comment currently sent, and it is removed only when
     * onSendEvent handles that comment's result.
     */
    private Queue<Comment> mSendQueue;

    /**
     * Counts load results of 1 since the last fresh load; every path that starts a new load resets
     * it to 0 first.
     */
    private int mLoadTimeoutRetryCount;
    /**
     * Starts at 1 and rises by one per typed comment; the value goes out as the packet id and
     * comes back in the send result, where onSendEvent compares it with the queue head.
     */
    private int mCommentNo;
    /**
     * Current screen state
     */
    private PartyState mState;
    /**
     * State to restore when the in-game chat ends
     */
    private PartyState mPreState;

    /**
     * For profile information cache
     */
    private Map<String, ProfileInfo> mProfileCache;

    /**
     * current user's online id
     */
    private String mMyOnlineId;

    /**
     * Placeholder put into mAvatarCache under a url before its loader finishes, and under a user
     * id when a profile fetch fails.
     */
    private Bitmap mDefAvatar;

    /**
     * Counts busy (37) results for the current queue head; reset to 0 whenever a new head starts
     * sending.
     */
    private int mSendTimeoutRetryCount;
    /**
     * True from speakComment until onSendEvent or flushSendQueue; enqueueSend starts a send only
     * while it is false.
     */
    private boolean mSending;

    /**
     * Set after SignInTask.start and cleared in its result listener, so concurrent profile
     * failures start at most one sign-in.
     */
    private boolean signInInProgress;

    /**
     * Is resumed
     */
    private boolean mResumed = true;

    // Values used for analytics reporting

    /* Return the task to front on finish */
    private boolean mReturnFront;

    /* count of comments sent for speaking : tts.NumComment = <integer> */
    private int mReportedNumComment;

    /* count of TTS error : tts.NumTTSError = <integer> */
    private int mReportedNumTTSError;

    /* count of comments rejected by a full send queue : tts.NumSendError = <integer> */
    private int mReportedNumSendError;

    /* total time until send results arrived : tts.TTSTotalTime = <milliseconds> */
    private long mReportedTTSTotalTime;

    /**
     * Time the last send started; onSendEvent adds the elapsed time to mReportedTTSTotalTime on
     * success.
     */
    private long mStartSendTime;

    /**
     * Makes reportError send at most one error event per activity instance.
     */
    private boolean mOccurredError;

    /**
     * Kept so onPartyEvent can put the name back into a rebuilt layout and so accessibility events
     * can announce it.
     */
    private String mPartyName;

    /**
     * Comment text Scale array
     */
    private final float fontScales[] = {0.85f, 1.0f, 1.3f, 1.7f};

    /**
     * Avatar bitmap cache
     */
    private final ConcurrentHashMap<String, Bitmap> mAvatarCache = new ConcurrentHashMap<>();

    /**
     * Makes the non-ASCII input warning dialog appear at most once per activity instance.
     */
    private boolean warningDisplayed = false;

    /**
     * Opens the HTTPS connections that ProfileLoadTask uses; releaseServices sets it to null,
     * after which the task returns no profile.
     */
    protected ConnectionChecker channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "called");
        // Fields are created before setState and initServices so handler callbacks and layout code
        // find them non-null.
        super.onCreate(savedInstanceState);

        mComments = new ArrayList<>();
        mSendQueue = new LinkedList<>();
        mState = PartyState.INIT;
        mProfileCache = new HashMap<>();

        mMyOnlineId = AccountManager.getInstance().getOnlineId();
        mCommentNo = 1;

        // Must run before setState(LOADING) below, because a window feature cannot be requested
        // once setContentView has been called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startSession();
        DeviceUtil.applyOrientation(this);

        // Control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Bind services
        initServices();

        // reset reporting value
        resetParty();

        // Then request PS4 to get session information
        setState(PartyState.LOADING);
        mLoadTimeoutRetryCount = 0;
        startVoiceService();

        // Shown for an avatar url until its bitmap has loaded or when loading fails.
        mDefAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_default_avatar);

        // A filled 800x600 bitmap is cached under the empty url key; typed comments created before
        // the user's profile is cached carry an empty thumbnail url.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(getResources().getColor(R.color.black_05));
        mAvatarCache.put("", bitmap);

        // Reset the stored text size when the system font scale has changed
        float currentScale = getResources().getConfiguration().fontScale;
        // When the system font scale differs from the one stored last time, the chosen text size
        // is dropped so getTextSizeIndex derives it again. Example: stored 1.0, now 1.3, so the
        // preference is cleared and the index becomes 3.
        if (hasFontScalePref() && loadFontScale() != currentScale) {
            clearTextSizePref();
        }
        saveFontScale(currentScale);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.logDebug(TAG, "called");
        super.onNewIntent(intent);
        if (this.navigator != null) {
            this.navigator.setSettingEnabled(true);
        }

        // Drops a pending message 2 (it finishes the activity) and a pending load retry, so a
        // reused instance neither closes nor double-requests.
        handler.removeMessages(2);
        handler.removeMessages(RETRY_LOAD_TIMEOUT_MSG);

        // If already create intent, show no animation
        overridePendingTransition(0, 0);

        // An active party screen is kept as it is; otherwise loading starts over with a fresh
        // retry count.
        if (!isPartyActive()) {
            setState(PartyState.LOADING);
            mLoadTimeoutRetryCount = 0;
            startVoiceService();
        }

        // Return the task to front on finish when reordered to front
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            mReturnFront = true;
        }
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "called");
        super.onStart();
        // onConnectionLost consults AppState.isAnyActive, so this flag decides whether a lost
        // connection shows a dialog or closes the screen.
        AppState.setActive(TAG, true);
        // A pending message 2 would close the screen; cancelling it on start keeps the screen the
        // user is returning to.
        handler.removeMessages(2);
        refreshLayout();
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, "called");

        super.onResume();

        // Start TTS when activity resume
        mResumed = true;
        // Speech is not restarted while the activity is finishing or a finish message 2 is
        // pending.
        if (!isFinishing() && !handler.hasMessages(2)) {
            startTts();
        }

        // hide virtual keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        showHeaderViews(R.id.header_portrait_party_selected, R.id.header_landscape_party_selected);

        updateHeaderOrientation();
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, "called");

        super.onPause();

        // onCommentReceived checks this flag, so comments arriving while paused are listed but not
        // queued for speech.
        mResumed = false;
        pauseTts();
        // Reports the counters gathered since the last pause and resets them, so each pause
        // reports only its own interval.
        reportTtsPerformance();
        
        // Services are released here when finishing; onDestroy calls releaseServices again, where
        // the null checks on navigator and channel skip the already released parts.
        if (isFinishing()) {
            releaseServices();
        }
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "called");
        super.onStop();
        AppState.setActive(TAG, false);
        // The loading animation exists only in the LOADING layout, so mLoadingImage may be null
        // here.
        if (mLoadingImage != null) {
            mLoadingImage.stopAnimations();
        }
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "called");
        super.onDestroy();

        if (mLoadingImage != null) {
            mLoadingImage.hide();
        }
        releaseServices();
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        DebugLog.logDebug(TAG, "called");
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // The allowed orientation is recomputed because multi-window mode changes what
        // DeviceUtil.applyOrientation chooses.
        DeviceUtil.applyOrientation(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.logDebug(TAG, "called");
        super.onConfigurationChanged(newConfig);
        // Reapplies header orientation and the text size panel width for the new configuration.
        refreshLayout();
    }

    // Announce the party name for accessibility
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Adds the party name to the event text when it is known; returning true marks the event
        // as handled.
        if (mPartyName != null) {
            event.getText().add(mPartyName);
        }
        return true;
    }

    @Override
    public void finish() {
        super.finish();

        // Bring the task back to front
        if (!isTaskRoot() && mReturnFront) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 100 (party settings) reacts, closing this screen when settings report a
        // sign-out; results for 101–103 are ignored.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_USER_SIGN_OUT) {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
                break;
            case 101:
            case 102:
            case 103:
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // Back on key down tells the remote side the connection is closing and finishes with
            // RESULT_OK; returning true stops the default back handling from also running.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back key
                sendCloseConnectionAction();
                finishWithResult(Activity.RESULT_OK);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Start services which will be used in this activity
     */
    private void initServices() {
        // The handler must exist before bindServices, which receives it to deliver service events
        // as Messages.
        handler = new ActivityHandler(this);

        navigator = new CompanionController();
        navigator.bindServices(this, handler);

        mTts = TextToSpeechManager.getInstance(this, this);

        // PCI
        channel = new ConnectionChecker(255);
        // The result callback does nothing; the checker is used later by ProfileLoadTask to open
        // connections.
        channel.bindService(this, new Handler(), new ResultCallback() {
            @Override
            public void onResult(Object result) {

            }
        });
    }

    /**
     * Stop service and connection which has been used in this activity.
     */
    private void releaseServices() {
        // TTS shutdown and controller unbind run only once, because navigator is set to null
        // afterwards.
        if (navigator != null) {
            // Speech and event group 2 are stopped before the controller is unbound, while the
            // navigator can still send commands.
            stopSpeech();
            if (mTts != null) {
                mTts.shutdown();
            }
            navigator.unbindServices();
            navigator = null;
        }

        if (channel != null) {
            channel.unbindService(new ResultCallback() {
                @Override
                public void onResult(Object result) {

                }
            });
            channel = null;
        }

        // Pending avatar loaders are destroyed and their ids forgotten; their cache entries keep
        // the default avatar.
        dismissSupportDialog();
        destroyLoaders();

        // Every service and activity message id is removed so no delayed retry, timeout or finish
        // runs after release; handleMessage also ignores messages once navigator is null.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
        handler.removeMessages(103);

        handler.removeMessages(SEND_TIMEOUT_MSG);
        handler.removeMessages(RETRY_LOAD_TIMEOUT_MSG);
        handler.removeMessages(SEND_TIMEOUT_RETRY_MSG);
        handler.removeMessages(SEND_TIMEOUT_WARN_MSG);
        handler.removeMessages(RETRY_LOAD_MSG);
        handler.removeMessages(LOAD_TIMEOUT_WARN_MSG);

        mResumed = false;

        mSending = false;
        signInInProgress = false;

        // Waiting comments are dropped without being marked failed, and cached profiles are
        // forgotten.
        mSendQueue.clear();
        mProfileCache.clear();
    }

    /**
     * Configure the state and show screen correspond to that state
     *
     * @param newState The new state want to change
     */
    private void setState(final PartyState newState) {

        // A repeated state returns without rebuilding the layout or stopping TTS.
        if (mState == newState) {
            // Already in the same state
            return;
        }

        // Before switching, speech stops, dialogs and avatar loaders go away and keep-screen-on is
        // cleared; PARTY_JOINED turns it back on via showPartyList when the preference says so.
        if (mTts != null) {
            mTts.stop();
        }
        dismissSupportDialog();
        destroyLoaders();

        // Let the screen turn off again
        allowScreenOff();


        // Stop loading indicator
        if (mLoadingImage != null) {
            mLoadingImage.hide();
            mLoadingImage = null;
        }

        // LOAD_ERROR has no case of its own and falls to default, which shows the load error
        // layout.
        switch (newState) {
            case LOADING:
                setContentView(R.layout.layout_activity_2ndscreen_comment_loading_party);
                updateHeaderOrientation();
                mLoadingImage = findViewById(R.id.comment_viewer_processing_loading_image);
                if (mLoadingImage != null) {
                    mLoadingImage.resetAnimators();
                    mLoadingImage.startAnimations();
                }

                break;

            // NOT_PARTY_JOINED, ANOTHER_USER_USED and IN_GAME_CHAT share one error layout and
            // differ only in message and analytics event.
            case NOT_PARTY_JOINED:    //the current user doesn't join party
                showErrorScreen(R.string.msg_not_in_party_join_ps4);
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_PARTY_NOT_JOIN_PARTY);
                break;

            case NOT_PARTY_STARTED:    // party info received, show the chat screen
                showChatScreen();
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_PARTY);
                break;

            case ANOTHER_USER_USED:    // currently different user has joined
                showErrorScreen(R.string.msg_party_other_user_party);
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_PARTY_ALREADY_USED);
                break;

            // No analytics state is tracked here; the event for the chat screen was already sent
            // on NOT_PARTY_STARTED.
            case PARTY_JOINED:    // party is in use, with the current user
                showPartyList();
                break;

            case IN_GAME_CHAT:    // in-game chat is in use
                showErrorScreen(R.string.msg_party_chat_prioritize_off);
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_PARTY_INGAME_CHAT);
                break;

            case INIT:
            default:
                showLoadError();

                if (mState != newState) {
                    Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_PARTY_LOAD_ERROR);
                }
                break;
        }

        // Stored only after the layout has been built, so code run during layout setup still sees
        // the previous state.
        mState = newState;
        // Header margins and header buttons are reapplied because setContentView replaced the
        // views they act on.
        CompanionController.adjustHeaderMargins(this);

        // set button menu
        showHeaderViews(R.id.header_portrait_party_selected, R.id.header_landscape_party_selected);
    }

    private static SharedPreferences getPartyPrefs(Context context) {
        return context.getSharedPreferences(SP_PARTY, MODE_PRIVATE);
    }

    /**
     * Read on each call, so changes made in the settings screen apply to the next comment sent.
     */
    private int loadVoiceType() {
        SharedPreferences sp = getPartyPrefs(getApplicationContext());
        return sp.getInt(PREF_PARTY_VOICE_TYPE, 0);
    }

    private boolean isTtyEnabled() {
        SharedPreferences sp = getPartyPrefs(getApplicationContext());
        return sp.getBoolean(PREF_PARTY_TTS_ENABLED, false);
    }

    private boolean isTtsReady() {
        return mTts != null && mTts.isReady();
    }

    private boolean isKeepScreenOn() {
        SharedPreferences sp = getPartyPrefs(getApplicationContext());
        return sp.getBoolean(PREF_PARTY_KEEP_ON, true);
    }

    private int loadTextSize() {
        SharedPreferences sp = getPartyPrefs(getApplicationContext());
        return sp.getInt(PREF_PARTY_TEXT_SIZE, 0);
    }

    private boolean hasTextSizePref() {
        SharedPreferences pref = getPartyPrefs(getApplicationContext());
        return pref.contains(PREF_PARTY_TEXT_SIZE);
    }

    private void clearTextSizePref() {
        SharedPreferences pref = getPartyPrefs(getApplicationContext());
        pref.edit().remove(PREF_PARTY_TEXT_SIZE).apply();
    }

    /**
     * Holds the system font scale seen on the last onCreate; 0 is returned when nothing was stored
     * yet.
     */
    private float loadFontScale() {
        SharedPreferences pref = getPartyPrefs(getApplicationContext());
        return pref.getFloat("font_scale", 0);
    }

    private boolean hasFontScalePref() {
        SharedPreferences pref = getPartyPrefs(getApplicationContext());
        return pref.contains("font_scale");
    }

    /***
     * Reset the TTS performance counters
     */
    private void resetParty() {
        // Counters restart from zero so the next reportTtsPerformance covers only the following
        // interval.
        mReportedNumComment = 0;
        mReportedNumTTSError = 0;
        mReportedNumSendError = 0;
        mReportedTTSTotalTime = 0L;
        mStartSendTime = 0L;
    }

    /**
     * Keep the screen on
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Allow screen off
     */
    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * setup Setting button
     */
    private void setupSettingsButton() {
        // show settings
        ImageButton button = findViewById(R.id.settings_button);
        // The settings screen is started for result 100 so onActivityResult can react to a
        // sign-out there.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show party settings
                Intent intent = new Intent(PartyActivity.this, PartySettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("locale", mLocale);
                startActivityForResult(intent, 100);
                Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_PARTY_SETTING);
            }
        });
    }

    /**
     * set OnClickListener to if clicked,show TextSize
     */
    private void setupTextSizeControls() {
        ImageButton textSize = findViewById(R.id.text_size_button);
        // Toggles the text size panel and first moves the bar to the current index so it reflects
        // the stored or derived size.
        textSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeekBar textSizeBar = findViewById(R.id.text_size_bar);
                textSizeBar.setProgress(getTextSizeIndex());
                RelativeLayout layout = findViewById(R.id.layout_text_size);
                if (layout.getVisibility() == View.GONE) {
                    layout.setVisibility(View.VISIBLE);

                    // UPDATE WIDTH for LANDSCAPE
                    adjustTextSizeLayout();
                } else {
                    layout.setVisibility(View.GONE);
                }
            }
        });

        // Apply the selected text scale when the bar is released
        SeekBar textSizeBar = findViewById(R.id.text_size_bar);
        textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The index is saved before updateTextSizes runs, because that method reads the
                // size back through getTextSizeIndex.
                saveTextSize(seekBar.getProgress());
                updateTextSizes();
                if (mCommentAdapter != null) {
                    // The seek bar progress indexes fontScales directly, so the bar's maximum has
                    // to stay at 3.
                    mCommentAdapter.setTextScale(fontScales[seekBar.getProgress()]);
                    mCommentAdapter.notifyDataSetChanged();

                }
            }
        });

        // API 21 and lower
        if (Build.VERSION.SDK_INT <= 21) {
            final RelativeLayout textSizeControls = findViewById(R.id.layout_text_size);
            if (textSizeControls != null) {
                textSizeControls.setBackground(getResources().getDrawable(R.drawable.drawable_seekbar));
            }
        }
    }

    /**
     * @return The index value store of current text size
     */
    private int getTextSizeIndex() {
        // A stored index wins; otherwise the system font scale is mapped into bands. Example: 0.85
        // gives 0, 1.0 gives 1, 1.15 gives 2, and 1.3 or more gives 3.
        if (hasTextSizePref()) {
            return loadTextSize();
        } else {
            float fontScale = getResources().getConfiguration().fontScale;
            if (fontScale < 0.9f) {
                return 0;
            } else if (0.9f <= fontScale && fontScale < 1.1f) {
                return 1;
            } else if (1.1f <= fontScale && fontScale < 1.3f) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    /**
     * @return Is Party State
     */
    private boolean isPartyActive() {
        // NOT_PARTY_STARTED and PARTY_JOINED count as active; IN_GAME_CHAT counts only while a
        // state waits in mPreState.
        switch (mState) {
            case PARTY_JOINED:
            case NOT_PARTY_STARTED:
                return true;

            case IN_GAME_CHAT:
                // active when a party state is waiting to be restored
                return mPreState != null;

            case ANOTHER_USER_USED:
            case LOAD_ERROR:
            case INIT:
            case NOT_PARTY_JOINED:
            case LOADING:
            default:
                return false;
        }
    }

    private boolean isVoiceBusy() {
        // Delegates to navigator.isServerAvailable; onDisconnected shows its error dialog only
        // when this is false.
        return navigator.isServerAvailable();
    }

    /**
     * Stop and pause TTS
     */
    private void pauseTts() {
        // Stops current speech and drops scheduled speech; onResume restarts it through startTts.
        if (mTts != null) {
            mTts.stop();
            mTts.cancelScheduled();
        }
    }

    /**
     * Hide the virtual keyboard
     */
    private void hideKeyboard() {
        // Only the chat layouts have the message input, so nothing is done outside an active
        // party.
        if (isPartyActive()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && mMessageInput != null) {
                imm.hideSoftInputFromWindow(mMessageInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * if TextSizeLayout shown then hide
     */
    private void hideTextSizeLayout() {
        RelativeLayout layout = findViewById(R.id.layout_text_size);
        // Hides the text size panel only when it is shown; layouts without the panel return null
        // and are skipped.
        if (layout != null && layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Request party information from the PS4
     */
    private void startVoiceService() {
        // Skipped while a RETRY_LOAD_TIMEOUT_MSG is pending, so the delayed retry from
        // scheduleRetry is the request that goes out; the reply comes back as handler message 300
        // and is handled in onTtsEvent.
        if (navigator != null && !handler.hasMessages(RETRY_LOAD_TIMEOUT_MSG) && mTts != null) {
            mTts.stop();
            navigator.setEventGroup2Enabled(true);
            navigator.sendStatusRequest();
        }
    }

    private void stopSpeech() {
        if (navigator != null) {
            // Sends int command 1 and turns event group 2 off, undoing what startVoiceService
            // turned on.
            this.navigator.sendIntCommand(1);
            navigator.setEventGroup2Enabled(false);
        }
    }

    /**
     * Destroy all loaders
     */
    private void destroyLoaders() {

        // A synchronized list needs its lock held while iterating; each id is removed once its
        // loader is destroyed.
        synchronized (mLoaderIds) {
            Iterator<Integer> iterator = mLoaderIds.iterator();
            while (iterator.hasNext()) {
                final int id = iterator.next();
                getLoaderManager().destroyLoader(id);
                iterator.remove();
            }
        }
    }

    /**
     * Start loader
     *
     * @param id       avatar url hash code
     * @param url      download url
     * @param callback callback
     */
    private void startLoader(int id, final Bundle url, final LoaderManager.LoaderCallbacks<Bitmap> callback) {
        // The id is the url hash, so initLoader reuses an existing loader with the same id instead
        // of starting a second one.
        synchronized (mLoaderIds) {
            mLoaderIds.add(id);
        }
        getLoaderManager().initLoader(id, url, callback);
    }

    /**
     * Show an error message screen
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showErrorScreen(final int msgResId) {
        // Settings and text size controls are wired again because setContentView created new
        // views.
        setContentView(R.layout.layout_activity_2ndscreen_party_error);
        updateHeaderOrientation();

        setupSettingsButton();
        setupTextSizeControls();
        updateTextSizes();
        final TextView warningMsg = findViewById(R.id.party_warning_message);
        warningMsg.setText(msgResId);

        // Hide the text size controls on touch
        final LinearLayout rootView = findViewById(R.id.party_error_screen);
        // Returning false lets the touch continue to normal handling after the panel is hidden.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideTextSizeLayout();
                }
                return false;
            }
        });

        // Move focus to the warning message
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                warningMsg.requestFocus();
            }
        }, 500);
    }

    /**
     * Show list of comments.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showPartyList() {
        // Needs the chat layout of showChatScreen. It is on screen when coming from
        // NOT_PARTY_STARTED; coming back from the in-game chat screen, it is set up again.
        if (findViewById(R.id.party_list_view) == null) {
            // Coming from NOT_PARTY_STARTED the chat layout is already shown; after a state with
            // another layout it is built again here.
            showChatScreen();
        }
        LinearLayout errorLayout = findViewById(R.id.party_not_started_screen);
        errorLayout.setVisibility(View.GONE);

        // A new adapter is made over the shared mComments list with the current text scale;
        // existing comments reappear in the new list.
        mCommentAdapter = new CommentAdapter(this, R.layout.layout_comment_column_party, mComments, mAvatarCache, fontScales[getTextSizeIndex()]);
        mListView = findViewById(R.id.party_list_view);
        mListView.setVisibility(View.VISIBLE);
        mListView.setAdapter(mCommentAdapter);

        // when click hide this
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                    hideTextSizeLayout();
                }
                return false;
            }
        });

        // Keep-screen-on is applied only here; setState clears it on every state change.
        if (isKeepScreenOn()) {
            keepScreenOn();
        }
    }

    /**
     * Show the chat screen
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showChatScreen() {
        setContentView(R.layout.layout_activity_2ndscreen_party);
        updateHeaderOrientation();
        updateTextSizes();

        // set input style
        final ImageButton sendButton = findViewById(R.id.chat_send_button);
        mMessageInput = findViewById(R.id.message_edit);
        // The watcher reacts only to later edits, so the send button's first look comes from the
        // layout.
        mMessageInput.addTextChangedListener(new SendButtonWatcher(sendButton));

        // Press software enter key will send text
        mMessageInput.setOnEditorActionListener(new EnterKeyListener());

        // if click then hide
        final LinearLayout rootView = findViewById(R.id.party_screen);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                    hideTextSizeLayout();
                }
                return false;
            }
        });

        setupSettingsButton();
        setupTextSizeControls();
    }

    /**
     * Show the load error screen
     */
    private void showLoadError() {
        setContentView(R.layout.layout_activity_2ndscreen_comment_load_error_party);
        updateHeaderOrientation();
        updateTextSizes();
    }

    private void updateTextSizes() {
        TextView textView = findViewById(R.id.party_warning_message);
        if (textView != null) {
            // Base sizes are 14 dp for the warning and 16 dp for the error text and refresh
            // button. Example: index 2 gives 1.3 × 14 = 18.2 dp for the warning.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontScales[getTextSizeIndex()] * 14.0f);
        }

        textView = findViewById(R.id.party_load_error_message);
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontScales[getTextSizeIndex()] * 16.0f);
        }

        Button button = findViewById(R.id.party_refresh_button);
        if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontScales[getTextSizeIndex()] * 16.0f);
        }
    }

    private void adjustTextSizeLayout() {
        RelativeLayout layout = findViewById(R.id.layout_text_size);
        if (layout != null) {
            final Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            final float MAX_WIDTH = 400.0f;
            final float WIDTH = 336.0f;
            final float MARGIN = 8.0f;

            // fixed width on wide screens
            if (point.x / getResources().getDisplayMetrics().density > MAX_WIDTH) {
                layout.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, getResources().getDisplayMetrics());

            } else {
                // adjust Text Size set MATCH width, left margin MARGIN dp
                layout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                marginLayoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN, getResources().getDisplayMetrics());
                layout.setLayoutParams(marginLayoutParams);
            }
        }
    }

    private void onDisconnected() {
        // Reached through handler message 1; loading restarts with a fresh retry count.
        if (!isFinishing()) {
            mLoadTimeoutRetryCount = 0;
            startVoiceService();
            if (!isVoiceBusy()) {
                showErrorDialog(getString(R.string.msg_comp_error_disconnected), true);
            }
            CompanionController.adjustHeaderMargins(this);
        }
    }

    /**
     * Show the disconnected error or finish the activity
     */
    private void onConnectionLost() {
        // A dialog is shown while the app is initialized or another screen is registered active;
        // otherwise the screen closes with RESULT_CANCELED.
        if (ApplicationGlobal.isInitialized() || AppState.isAnyActive()) {
            showErrorDialog(getString(R.string.msg_comp_error_disconnected), true);
        } else {
            this.finishWithResult(Activity.RESULT_CANCELED);
        }
    }

    // Comment part
    private boolean canMergeComments(Comment comment1, Comment comment2) {
        // The new comment merges into the last one only when it was not posted under mMyOnlineId,
        // both share a poster, and both texts plus one newline fit in 130. Example: 60 + 69 + 1 =
        // 130 merges, 60 + 70 + 1 = 131 does not.
        return comment2 != null && comment1 != null && !comment1.getPostedAt().equals(mMyOnlineId) && comment1.getPostedAt().equals(comment2.getPostedAt())
                // When necessary, add a ('\n') line break
                && comment2.getCommentText().length() + comment1.getCommentText().length() + 1 <= COMMENT_LEN_MAX;
    }

    private void enqueueSend(final Comment comment) {
        // The comment is queued first so the head peeked below is the one sent when idle;
        // otherwise it waits until onSendEvent handles a success.
        mSendQueue.add(comment);
        // Send now unless a send is in progress
        if (!isSending()) {
            mSendTimeoutRetryCount = 0;
            speakComment(mSendQueue.peek());
            handler.removeMessages(SEND_TIMEOUT_MSG);
            // The flush timeout is re-armed for the new send; if no success result cancels it
            // within 60 s, flushSendQueue marks the waiting comments failed.
            handler.sendMessageDelayed(handler.obtainMessage(SEND_TIMEOUT_MSG), SEND_TIMEOUT_WARN_TIME);
        }
    }

    private boolean isSending() {
        return mSending;
    }

    /**
     * Remove the head of the send comment queue.
     */
    private void removeSentComment() {

        // Tolerates an empty queue, because the timeout and state paths may have emptied it
        // already.
        if (mSendQueue != null && !mSendQueue.isEmpty()) {
            DebugLog.logDebug(TAG, "Remove send data queue");
            mSendQueue.remove();
        }
    }

    private void markCommentServerError(Comment comment) {
        if (comment != null && mCommentAdapter != null) {
            // The comment is looked up in mComments so the adapter redraws it with its new error
            // state; the TTS error counter is raised too.
            final int idx = mComments.indexOf(comment);
            comment.setErrorState(Comment.ErrorState.SERVER_ERROR);
            mComments.set(idx, comment);
            mCommentAdapter.notifyDataSetChanged();
            ++mReportedNumTTSError;
        }
    }

    private void markSendError(Comment comment) {
        if (comment != null && mCommentAdapter != null) {
            final int idx = mComments.indexOf(comment);
            comment.setErrorState(Comment.ErrorState.SEND_ERROR);
            mComments.set(idx, comment);
            mCommentAdapter.notifyDataSetChanged();
            ++mReportedNumTTSError;
        }
    }

    /**
     * Mark all queued comments as failed to send.
     */
    private void flushSendQueue() {
        DebugLog.logDebug(TAG, "called");

        // Nothing is done outside an active party or without an adapter to show the failures.
        if (!isPartyActive() || mCommentAdapter == null) {
            return;
        }

        // Sending is cleared so the next typed comment starts a new send straight away.
        handler.removeMessages(SEND_TIMEOUT_MSG);
        mSending = false;

        final Iterator<Comment> iterator = mSendQueue.iterator();
        while (iterator.hasNext()) {
            markSendError(iterator.next());
            iterator.remove();
        }

        mCommentAdapter.notifyDataSetChanged();
    }

    /**
     * A session counts as expired from ten minutes before its expiry time.
     */
    private static boolean isSessionExpired(long expiry) {
        // Example: an expiry five minutes ahead minus ten minutes is five minutes in the past, so
        // it counts as expired; fifteen minutes ahead does not.
        return expiry - 600000L < System.currentTimeMillis();
    }

    private void loadUserProfile(String id) {
        try {
            // The executor can reject the task with a RuntimeException, which is logged so the
            // comment is still shown without a profile.
            new ProfileLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{id});
        } catch (RuntimeException e) {
            DebugLog.logErrorText(TAG, "Reject UserProfileLoadTask : " + e.getMessage());
        }
    }

    /**
     * Send a comment to the PS4 to be spoken
     */
    private void speakComment(final Comment comment) {
        if (navigator != null && comment != null) {
            // The voice type preference is read at send time and travels as the packet's category.
            int index = getVoiceType();
            // The packet's id is the comment number, which the send result carries back; the
            // voice type goes in its category.
            navigator.sendIndexedString(comment.getCount(), index, comment.getCommentText());

            // Marks the send in flight and starts its timer; onSendEvent clears the flag and
            // measures the time on success.
            mSending = true;
            ++mReportedNumComment;
            mStartSendTime = System.currentTimeMillis();
        }
    }

    private void refreshLayout() {
        // Outside an active party the current state is passed to setState, and an open error
        // dialog is shown again with the same message text.
        if (!isPartyActive()) {
            setState(mState);
            if (errorDialog != null) {
                final TextView textView = errorDialog.findViewById(android.R.id.message);
                if (textView != null) {
                    final String msg = textView.getText().toString();
                    if (StringUtils.isNotEmpty(msg)) {
                        showErrorDialog(msg, true);
                    }
                }
            }
        }

        updateHeaderOrientation();
        adjustTextSizeLayout();

        CompanionController.adjustHeaderMargins(this);
    }

    /**
     * Report the font settings
     */
    private void reportFontSettings() {
        HashMap<String, Object> map = new HashMap<>();
        // The reported size is the effective index, stored or derived from the system font scale.
        map.put("fs.size", String.valueOf(getTextSizeIndex()));
        Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_FS_SETTINGS, map);
    }

    /**
     * @return the selected voice type
     */
    private int getVoiceType() {
        return loadVoiceType();
    }

    private void saveFontScale(float scale) {
        SharedPreferences.Editor editor = getPartyPrefs(getApplicationContext()).edit();
        editor.putFloat("font_scale", scale);
        editor.apply();
    }

    private void saveTextSize(int which) {
        SharedPreferences.Editor editor = getPartyPrefs(getApplicationContext()).edit();
        editor.putInt(PREF_PARTY_TEXT_SIZE, which);
        editor.apply();
    }

    /**
     * Set voice type
     *
     * @param value index of the supported locale
     */
    private void applyVoiceType(int value) {
        // An out-of-range index keeps the previous locale.
        if (value >= 0 && value < supportedLocales.length) {
            mLocale = supportedLocales[value];
        }

        // When TTS is on and ready but cannot take the locale, the language dialog is shown and
        // speech is suspended; the suspended check keeps the dialog from reappearing.
        if (isTtyEnabled() && isTtsReady() && this.mTts != null && !this.mTts.setLanguage(mLocale) && !this.mTts.isSuspended()) {
            showSupportLanguageDialog();
            mTts.suspend();
        }
    }

    /**
     * Add a comment, merging it into the last one when possible
     */
    private void addComment(Comment comment) {
        // The avatar load starts before merging, so the avatar is requested even when the text is
        // merged into the previous entry.
        loadAvatar(comment.getThumbnailUrl());
        final Comment lastComment;
        final int lastCommentIndex = mComments.size() - 1;

        if (lastCommentIndex >= 0) {
            lastComment = mComments.get(lastCommentIndex);
        } else {
            lastComment = null;
        }

        if (canMergeComments(comment, lastComment)) {
            // Merged text keeps the last comment's entry and appends the new text after a newline.
            lastComment.setCommentText(lastComment.getCommentText() + "\n" + comment.getCommentText());
            mComments.set(lastCommentIndex, lastComment);
        } else {
            mComments.add(comment);
            // Above 100 entries the oldest comment is dropped, keeping the list at most 100 long.
            if (mComments.size() > 100) {
                mComments.remove(0);
            }
        }

        if (mCommentAdapter != null) {
            mCommentAdapter.notifyDataSetChanged();
        }
    }

    /**
     *
     * @param url Avatar image url
     */
    private synchronized void loadAvatar(String url) {
        // synchronized so two callers cannot both see the url missing and start two loaders; the
        // default avatar is cached first so the list shows it meanwhile.
        if (url != null && !mAvatarCache.containsKey(url)) {
            mAvatarCache.putIfAbsent(url, mDefAvatar);
            final Bundle args = new Bundle();
            args.putString("url", url);
            // The url's hash becomes the loader id, which onAvatarLoaded later maps back to the
            // url.
            startLoader(url.hashCode(), args, this);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Load avatar is finished
        onAvatarLoaded(loader, (Bitmap) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // not used
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Create loader
        if (args != null) {
            final String avatarUrl = args.getString("url");
            DebugLog.logDebug(TAG, "url=" + avatarUrl);
            // forceLoad starts the download at once for the new loader.
            BitmapLoader loader = new BitmapLoader(getApplicationContext(), avatarUrl);
            loader.forceLoad();
            return loader;
        }
        // Without arguments no loader is created.
        return null;
    }

    public void onAvatarLoaded(Loader<Bitmap> loader, Bitmap bitmap) {

        // The url is found by matching its hash to the loader id; the first matching key gets the
        // bitmap, and a null bitmap leaves the default avatar in place.
        Iterator<String> iterator = ((AbstractMap<String, Bitmap>) mAvatarCache).keySet().iterator();
        while (iterator.hasNext()) {
            final String url = iterator.next();
            final int urlHash = url.hashCode();

            if (urlHash != loader.getId()) {
                continue;
            }

            if (bitmap != null) {
                mAvatarCache.put(url, bitmap);
            }
            break;
        }

        // The adapter is notified and rows redrawn so visible rows pick up the new bitmap.
        if (mCommentAdapter != null && mListView != null) {
            mCommentAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }
    }

    /**
     * Handle profile info + parse profile info
     */
    private static class ProfileInfo {
        String onlineId;
        String avatarUrl;
        String fullName;
        String displayName;
        String profilePictureUrl;

        private String getOnlineId() {
            return onlineId;
        }

        private String getAvatarUrl() {
            // A profile picture url wins over the avatar url when it is non-empty.
            if (!StringUtils.isEmpty(profilePictureUrl)) {
                return profilePictureUrl;
            }
            return avatarUrl;
        }

        private String getDisplayName() {
            // Falls back from display name to full name to online id.
            if (!StringUtils.isEmpty(displayName)) {
                return displayName;
            } else if (!StringUtils.isEmpty(fullName)) {
                return fullName;
            }
            return onlineId;
        }

        private String parseAvatarUrl(JSONObject value) {
            if (value == null) {
                return "";
            }
            try {
                String url = "";
                // Picks the first entry of size "l" and forces https; with no such entry or a JSON
                // error the result is an empty string.
                final JSONArray jsonArray = value.getJSONArray("avatarUrls");
                final int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    final JSONObject avatarInfo = jsonArray.getJSONObject(i);
                    final String size = avatarInfo.getString("size");
                    if (size.equals("l")) {
                        url = avatarInfo.getString("avatarUrl");
                        break;
                    }
                }
                return url.replace("http://", "https://");
            } catch (JSONException e) {
                DebugLog.logErrorText(TAG, e.getMessage());
                return "";
            }
        }

        private String parseProfilePictureUrl(JSONObject value) {
            if (value == null) {
                return "";
            }
            try {
                String url = "";
                // Same search as parseAvatarUrl, over the profile picture list of the personal
                // details.
                final JSONArray jsonArray = value.getJSONArray("profilePictureUrls");
                final int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    final JSONObject avatarInfo = jsonArray.getJSONObject(i);
                    final String size = avatarInfo.getString("size");
                    if (size.equals("l")) {
                        url = avatarInfo.getString("profilePictureUrl");
                        break;
                    }
                }
                return url.replace("http://", "https://");
            } catch (JSONException e) {
                DebugLog.logErrorText(TAG, e.getMessage());
                return "";
            }
        }

        private void parseProfile(String json) {
            // Parse the profile json
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A response without a "profile" object leaves every field null.
                if (!jsonObject.has("profile")) {
                    return;
                }

                final JSONObject profileInfo = jsonObject.getJSONObject("profile");
                if (profileInfo.has("onlineId")) {
                    onlineId = profileInfo.getString("onlineId");
                }
                if (profileInfo.has("avatarUrls")) {
                    avatarUrl = parseAvatarUrl(profileInfo);
                }

                if (profileInfo.has("personalDetail")) {
                    final JSONObject personalDetail = profileInfo.getJSONObject("personalDetail");

                    // The full name is built with spaces after the first and middle parts.
                    // Example: firstName "Ann" and lastName "Lee" give "Ann Lee".
                    if (personalDetail.has("firstName")) {
                        fullName = personalDetail.getString("firstName") + " ";
                    }
                    if (personalDetail.has("middleName")) {
                        fullName = fullName + personalDetail.getString("middleName") + " ";
                    }
                    if (personalDetail.has("lastName")) {
                        fullName = fullName + personalDetail.getString("lastName");
                    }
                    if (personalDetail.has("displayName")) {
                        displayName = personalDetail.getString("displayName");
                    }

                    if (personalDetail.has("profilePictureUrls")) {
                        profilePictureUrl = parseProfilePictureUrl(personalDetail);
                    }
                }
            } catch (Exception e) {
                DebugLog.logErrorText(TAG, e.getMessage());
            }
        }
    }

    /**
     * Load the profile of a user by online id
     */
    private static class ProfileLoadTask extends AsyncTask {

        private final String tag = ProfileLoadTask.class.getSimpleName();
        /**
         * Query asking for online id, avatar urls and personal details with the large image sizes
         * that the parsers look for.
         */
        private final String profileQuery = "?fields=onlineId,avatarUrls,personalDetail(@default,profilePictureUrls)&errorCoveredFields=avatarUrls&avatarSizes=l&profilePictureSizes=l";
        private final String serviceName = "userProfile";
        private final String apiVersion = "v1";

        private WeakReference<Activity> activityRef;

        /**
         * ONLINE ID
         */
        private String userId;

        private ProfileLoadTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * ONLINE ID
         *
         * @param onlineId ID
         * @return the profile JSON
         */
        private String fetchProfile(String onlineId) {
            // The path is built as version, user id, "profile2" and the query, relative to the
            // service name passed to openConnection.
            final String profileUrl = apiVersion + "/users/" + onlineId + "/profile2" + profileQuery;

            // first check token if expire
            if (isSessionExpired(AccountManager.getInstance().getSessionTimestamp())) {
                DebugLog.logErrorText(tag, "Access token expired");
                requestSignIn(onlineId);
                return null;
            }

            HttpsURLConnection connection = null;
            try {
                PartyActivity activity = (PartyActivity) activityRef.get();
                if (activity == null) {
                    return null;
                }

                if (activity.channel == null) {
                    return null;
                }

                connection = (HttpsURLConnection) activity.channel.openConnection(serviceName, profileUrl);

                if (connection == null) {
                    return null;
                }

                connection.setUseCaches(false);
                // Below Android N the connection gets a socket factory from TrustKit for its
                // host; on N and later the platform default is kept.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    connection.setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(connection.getURL().getHost()));
                }

                // A 401 starts a sign-in; other non-OK codes are logged; both return null so the
                // default avatar is applied.
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        DebugLog.logErrorText(tag, "Response code : HTTP_UNAUTHORIZED : start sign in");
                        requestSignIn(onlineId);
                    } else {
                        DebugLog.logErrorText(tag, "Status is not ok:" + connection.getResponseCode() + " message:" + connection.getResponseMessage());
                    }
                    return null;
                }
                return readStream(connection.getInputStream());
            } catch (SSLHandshakeException sslEx) {
                DebugLog.logError(tag, sslEx);
                Analytics.INSTANCE.reportSslError(profileUrl, sslEx.getMessage());
            } catch (CompanionHttpException e) {
                DebugLog.logError(tag, e);
                // This exception from the connection layer also leads to a new sign-in.
                requestSignIn(onlineId);
            } catch (IOException e) {
                DebugLog.logError(tag, e);
            } finally {
                // The connection is closed on every path, including the successful read above.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        private String readStream(final InputStream inputStream) {

            if (inputStream == null) {
                return null;
            }

            String response = null;
            ByteArrayOutputStream out = null;

            try {
                out = new ByteArrayOutputStream();
                int nRead;
                byte[] bytes = new byte[1024];
                // Reads in 1024-byte chunks until read returns 0 or -1, then decodes the body as
                // UTF-8; an empty body yields null.
                while ((nRead = inputStream.read(bytes)) > 0) {
                    out.write(bytes, 0, nRead);
                }

                if (out.size() > 0) {
                    response = new String(out.toByteArray(), "UTF-8");
                    new ProfileInfo().parseProfile(response);
                }
            } catch (IOException e) {
                DebugLog.logWarning(tag, "close(out) failed:" + e.getMessage());
            } catch (Exception ex) {
                DebugLog.logError(tag, ex);
            } finally {
                try {
                    inputStream.close();
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    DebugLog.logWarning(tag, "close(out) failed:" + e.getMessage());
                } catch (Exception ex) {
                    DebugLog.logError(tag, ex);
                }
            }
            return response;
        }

        private void requestSignIn(final String onlineId) {
            final PartyActivity activity = (PartyActivity) activityRef.get();
            if (activity == null) {
                return;
            }

            if (activity.handler == null) {
                return;
            }

            // start sign in on the main thread
            Message msg = activity.handler.obtainMessage(START_SIGN_IN_MSG_ARG1, onlineId);
            activity.handler.sendMessage(msg);
        }

        private void applyAvatar() {
            final PartyActivity activity = (PartyActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            // On failure the default avatar is cached under the user id and that user's comments
            // point their thumbnail at the id, so the adapter finds the placeholder.
            activity.mAvatarCache.put(userId, activity.mDefAvatar);
            for (Comment comment : activity.mComments) {
                if (comment.getPostedAt().equals(userId)) {
                    comment.setThumbnailUrl(userId);
                }
            }
            if (activity.mCommentAdapter != null && activity.mListView != null) {
                activity.mCommentAdapter.notifyDataSetChanged();
                activity.mListView.invalidateViews();
            }
        }

        private void applyProfile(ProfileInfo profileInfo) {
            final PartyActivity activity = (PartyActivity) activityRef.get();
            if (activity == null || activity.mProfileCache == null) {
                return;
            }
            if (profileInfo == null) {
                return;
            }

            // Cached under the parsed online id so later comments from this user reuse it without
            // a fetch.
            activity.mProfileCache.put(profileInfo.getOnlineId(), profileInfo);

            for (Comment comment : activity.mComments) {
                if (comment.getPostedAt().equals(profileInfo.getOnlineId())) {

                    final String avatarUrl = profileInfo.getAvatarUrl();
                    // Name and thumbnail are updated only together, and only when the profile has
                    // an avatar url.
                    if (StringUtils.isNotEmpty(avatarUrl)) {
                        comment.setThumbnailUrl(avatarUrl);
                        comment.setUserName(profileInfo.getDisplayName());
                    }
                }
            }

            // Starts fetching the avatar bitmap; an empty url starts no new loader because that
            // key is already cached.
            activity.loadAvatar(profileInfo.getAvatarUrl());
        }

        protected String loadProfileInBackground(final String... names) {
            DebugLog.logDebug(tag, "called");
            // Without a network no fetch is tried and null goes to onProfileLoaded, which applies
            // the default avatar.
            if (!DeviceUtil.isNetworkAvailable(activityRef.get())) {
                DebugLog.logWarning(tag, "no network.");
                return null;
            }

            userId = names[0];
            return fetchProfile(userId); // Return profile message
        }

        protected void onProfileLoaded(final String data) {
            DebugLog.logDebug(tag, "called");

            if (isCancelled()) {
                // Task is cancelled
                DebugLog.logInfo(tag, "already canceled");
                return;
            }

            if (data == null) {
                DebugLog.logInfo(tag, "can not get profile");
                // use the default avatar
                applyAvatar();
            } else {
                final ProfileInfo info = new ProfileInfo();
                info.parseProfile(data);
                applyProfile(info);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // loadUserProfile passes a String[], which arrives as this array unchanged, so the
            // cast holds.
            return loadProfileInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            onProfileLoaded((String) object);
        }

        @Override
        protected void onPreExecute() {
            DebugLog.logDebug(tag, "called");
            super.onPreExecute();
        }
    }

    @Override
    public void onStatusChanged(boolean isSuccess) {
        DebugLog.logDebug(TAG, "" + isSuccess);
        // Handle a locale whose voice data is not available
        if (!isFinishing() && !handler.hasMessages(2) && mLocale != null && mTts != null && !mTts.setLanguage(mLocale) && !mTts.isSuspended()) {
            showSupportLanguageDialog();
            mTts.suspend();
        }
    }

    private static class ActivityHandler extends com.ralverio.mobile2ndscreen.image.ActivityHandler {

        private ActivityHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PartyActivity activity = (PartyActivity) activityRef.get();
            // Messages that arrive after finishing or after releaseServices set navigator to null
            // are dropped, so late timers do not touch a released screen.
            if (activity == null || activity.isFinishing() || activity.navigator == null) {
                return;
            }

            DebugLog.logInfo(TAG, "[" + msg.what + "]");

            switch (msg.what) {
                case 1:
                    activity.onDisconnected();
                    break;
                case 2:
                case 103:
                    ActivityLauncher.finishActivity(activity);
                    break;
                case 101:
                    activity.onConnectionLost();
                    break;
                case 102:
                    // finish unless the message names this activity
                    final Class activityClass = (Class) msg.obj;
                    // Message 102 closes this screen unless its class object names this activity
                    // or is null.
                    if (activityClass != null && !activityClass.equals(activity.getClass())) {
                        ActivityLauncher.finishActivity(activity);
                    }
                    break;
                case 300:
                    activity.onTtsEvent(msg.obj);
                    break;
                case 301:
                    activity.onCommentReceived(msg.obj);
                    break;
                case 302:
                    activity.onPartyEvent(msg.obj);
                    break;
                case 303:
                    activity.onSendEvent(msg.obj);
                    break;
                case 304:
                    activity.onConnectionChanged(msg.obj);
                    break;
                // The send flush timeout marks all waiting comments failed.
                case SEND_TIMEOUT_MSG: // Still have left over in the queue
                    activity.flushSendQueue();
                    break;
                // Both the one-second retry and the 10-second load retry send the status request
                // again.
                case RETRY_LOAD_TIMEOUT_MSG:
                case RETRY_LOAD_MSG:
                    // request the party info again
                    activity.startVoiceService();
                    break;
                // A busy result is retried by sending the same comment again.
                case SEND_TIMEOUT_RETRY_MSG:
                    activity.speakComment((Comment) msg.obj);
                    break;
                case SEND_TIMEOUT_WARN_MSG:
                    activity.markSendError((Comment) msg.obj);
                    break;
                case LOAD_TIMEOUT_WARN_MSG:
                    activity.setState(PartyState.LOAD_ERROR);
                    break;
                case START_SIGN_IN_MSG_ARG1:
                    final String onlineId = (String) msg.obj;
                    activity.startSignIn(onlineId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sign in again, then reload the profile
     *
     * @param onlineId ID
     */
    private void startSignIn(final String onlineId) {
        // A sign-in already running makes further requests return at once.
        if (signInInProgress) {
            DebugLog.logDebug(TAG, "Signin task is processing");
            return;
        }

        Bundle args = new Bundle(1);
        args.putBoolean("signout", false);
        args.putBoolean("signinAsAnotherUser", false);
        args.putBoolean("launchBrowser", false);
        args.putBoolean("forceAuth", false);
        args.putBoolean("isSignin", AccountManager.getInstance().isSessionActive());
        args.putString("npName", new AccessTokenLoader().getAccessToken(this));
        // The session timestamp before sign-in is kept so the listener can tell whether sign-in
        // renewed it.
        final long sessionTimestamp = AccountManager.getInstance().getSessionTimestamp();
        // OnTaskResultListener
        TaskResultListener resultListener = new TaskResultListener() {
            @Override
            public void onTaskResult(int taskId, int result, Map<String, Object> extras) {
                // Reloads the profile only when the sign-in renewed the session, then clears the flag.
                final long timestamp = AccountManager.getInstance().getSessionTimestamp();
                // The profile is reloaded only when the timestamp changed and the new session is
                // not close to expiry; the flag is cleared either way.
                if (timestamp != sessionTimestamp && !isSessionExpired(timestamp)) {
                    loadUserProfile(onlineId);
                }
                signInInProgress = false;
            }
        };
        // start signin task
        SignInTask.start(this, resultListener, 1, args, true);
        // The flag is set after starting the task; the listener clears it when the task reports
        // back.
        signInInProgress = true;
    }

    public void onButtonRetryClick(View v) {
        // Load the party info again
        setState(PartyState.LOADING);
        mLoadTimeoutRetryCount = 0;
        startVoiceService();
    }

    /**
     * Send the typed comment
     */
    public void onClickCommentSend(View aView) {
        // Called from the send button and from EnterKeyListener with a null view.
        if (!isPartyActive() || mMessageInput == null) {
            return;
        }

        final String textString = mMessageInput.getText().toString();
        if (textString.length() > 0) {
            Comment comment;

            // With a cached profile the comment shows its name and avatar; otherwise the online id
            // stands in for the name with an empty avatar url, and the profile is requested.
            final ProfileInfo profileInfo = mProfileCache.get(mMyOnlineId);
            if (profileInfo != null) {
                comment = new Comment(profileInfo.getDisplayName(), textString, profileInfo.getAvatarUrl(), profileInfo.getOnlineId(), mCommentNo++);
            } else {
                loadUserProfile(mMyOnlineId);
                comment = new Comment(mMyOnlineId, textString, "", mMyOnlineId, mCommentNo++);
            }

            // Example: with 10 comments waiting, the 11th is marked SEND_ERROR and counted as a
            // send error, but it is still added to the list below.
            if (mSendQueue.size() >= COMMENT_SEND_QUEUE_SIZE) {
                comment.setErrorState(Comment.ErrorState.SEND_ERROR);
                ++mReportedNumSendError;
            } else {
                enqueueSend(comment);
            }

            // The first typed comment moves the chat screen to PARTY_JOINED so the comment list
            // appears.
            if (mState == PartyState.NOT_PARTY_STARTED) {
                setState(PartyState.PARTY_JOINED);
            }

            addComment(comment);

            // The pattern matches text made only of ASCII characters; the first message containing
            // anything else shows the warning dialog.
            if (!warningDisplayed && !textString.matches("\\p{ASCII}*")) {
                showErrorDialog(getResources().getString(R.string.msg_ss_app_info_3), false);
                warningDisplayed = true;
            }
        }

        // After send, clear text input
        mMessageInput.setText("");
    }

    /**
     * Enables the send button only when there is text
     */
    private static class SendButtonWatcher implements TextWatcher {

        private final ImageButton button;

        private SendButtonWatcher(ImageButton button) {
            this.button = button;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            DebugLog.logDebug(PartyActivity.TAG, s.toString());
            if (button != null) {

                // Empty text shows a faded, disabled black icon; any text shows the enabled blue
                // icon.
                if (s.length() == 0) {
                    button.setImageResource(R.drawable.drawable_ic_send_black_24dp);
                    button.setAlpha(0.2f);
                    button.setEnabled(false);
                } else {
                    button.setImageResource(R.drawable.drawable_ic_send_blue_24dp);
                    button.setAlpha(1.0f);
                    button.setEnabled(true);
                }
            }
        }
    }

    private class EnterKeyListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;

            // Send and Done both send the text; returning true consumes the action so the keyboard
            // does not run its default.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                onClickCommentSend(null);
                result = true;
            }
            return result;
        }
    }

    /**
     * clear all Comment
     */
    private void clearComments() {

        // The shared list is emptied and views dropped; the next party screen builds a new adapter
        // and finds its views again.
        mComments.clear();
        if (mCommentAdapter != null) {
            mCommentAdapter.clear();
            mCommentAdapter = null;
        }

        if (mListView != null) {
            mListView = null;
        }

        if (mMessageInput != null) {
            mMessageInput = null;
        }

        if (mSendQueue != null) {
            mSendQueue.clear();
        }
    }

    private void startTts() {
        // Speech resumes only in an active party with TTS enabled and ready.
        if (isPartyActive() && isTtyEnabled() && isTtsReady() && mTts != null) {
            mTts.requestSpeak();
        }
    }

    /**
     * Report the TTS performance and reset the counters
     */
    private void reportTtsPerformance() {
        // Nothing is reported when no comment was sent, but the counters are reset either way.
        if (mReportedNumComment > 0) {
            final HashMap<String, Object> map = new HashMap<>();

            map.put("tts.NumComment", String.valueOf(mReportedNumComment));
            map.put("tts.NumTTSError", String.valueOf(mReportedNumTTSError));
            map.put("tts.NumSendError", String.valueOf(mReportedNumSendError));
            map.put("tts.TTSTotalTime", String.valueOf(mReportedTTSTotalTime));
            Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_TTS_PERFORMANCE, map);
        }
        resetParty();
    }

    /**
     * Report the party chat settings
     */
    private void reportPcSettings() {
        HashMap<String, Object> map = new HashMap<>();

        // Reports voice type and the on/off TTS and keep-screen-on preferences.
        map.put("pc.voice", String.valueOf(loadVoiceType()));

        map.put("pc.tts", isTtyEnabled() ? "on" : "off");

        map.put("pc.ks", isKeepScreenOn() ? "on" : "off");

        Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_PC_SETTINGS, map);
    }

    /**
     * A comment received from the party
     *
     * @param msg Party info message
     */
    private void onCommentReceived(Object msg) {

        // Delivered by handler message 301 as an OnlineUserInfo.
        final OnlineUserInfo userInfo = (OnlineUserInfo) msg;
        DebugLog.logDebug(TAG, userInfo.toString());

        // Comments arriving outside an active party are ignored; the first one moves the screen to
        // PARTY_JOINED.
        if (isPartyActive()) {
            if (mState != PartyState.PARTY_JOINED) {
                setState(PartyState.PARTY_JOINED);
            }

            Comment comment = new Comment(userInfo);
            final ProfileInfo profileInfo = mProfileCache.get(userInfo.getOnlineId());
            // Without a cached profile the fetch is started and applyProfile later updates this
            // comment; with one, name and avatar are set now.
            if (profileInfo == null) {
                loadUserProfile(userInfo.getOnlineId());
            } else {
                comment.setThumbnailUrl(profileInfo.getAvatarUrl());
                comment.setUserName(profileInfo.getDisplayName());
            }

            addComment(comment);

            // Only the text is queued for speech, and only while resumed with TTS enabled and
            // ready.
            if (mResumed && isTtyEnabled() && isTtsReady() && mTts != null) {
                mTts.enqueue(userInfo.getComment());
            }
        }
    }

    private void onSendEvent(Object message) {
        // Result of sending a chat message to the PS4
        ResultMsgIdMessage msg = (ResultMsgIdMessage) message;
        DebugLog.logDebug(TAG, msg.toString());

        final int result = msg.getResult();
        final int num = msg.getMsgId();
        // Sending is cleared before the result is examined, so even a stale result lets the next
        // typed comment start sending.
        mSending = false;

        if (mSendQueue.isEmpty()) {
            DebugLog.logDebug(TAG, "Send data is empty");
            return;
        }

        // The result is applied to the queue head, which is the comment speakComment sent last.
        final Comment comment = mSendQueue.peek();
        switch (result) {
            case -2141863168:
            case -2141863167:
            case -2141863166:
            case -2141863165:
            case -2141863163:
            case -2141863158:
            // These codes mark the head failed and move on without starting the next queued
            // comment.
            case 1:
            case 11:
            case 14:
            case 38:
                markSendError(comment);
                removeSentComment();
                break;

            case 37: // PS4 busy
                // Example: busy results count 1 to 4 each schedule a resend after 10 s, and the
                // first also arms a 60 s warning that marks the comment failed; a fifth busy
                // result marks it failed and removes it.
                ++mSendTimeoutRetryCount;
                if (mSendTimeoutRetryCount < SEND_TIMEOUT_RETRY_MAX) {
                    handler.sendMessageDelayed(handler.obtainMessage(SEND_TIMEOUT_RETRY_MSG, mSendQueue.peek()), SEND_TIMEOUT_TIME);
                    if (mSendTimeoutRetryCount == 1) {
                        // separate timer for the warning; it marks the comment being retried
                        handler.sendMessageDelayed(handler.obtainMessage(SEND_TIMEOUT_WARN_MSG, mSendQueue.peek()), SEND_TIMEOUT_WARN_TIME);
                    }
                } else {
                    markSendError(comment);
                    removeSentComment();
                }
                break;

            case 0:
                // A success for a different id belongs to an earlier send and is ignored.
                if (comment.getCount() != num) {
                    return; // Received result for old chat message
                }
                // Send success remove timer, and the warning that would mark this comment failed
                handler.removeMessages(SEND_TIMEOUT_MSG);
                handler.removeMessages(SEND_TIMEOUT_WARN_MSG, comment);

                long endSendTime = System.currentTimeMillis();
                // Only non-negative durations are added, so a clock set backwards does not lower
                // the total.
                mReportedTTSTotalTime += endSendTime >= mStartSendTime ? endSendTime - mStartSendTime : 0; // Ignore negative durations caused by clock changes
                removeSentComment();

                // If more comments are queued, continue send
                if (!mSendQueue.isEmpty()) {
                    mSendTimeoutRetryCount = 0;
                    speakComment(mSendQueue.peek());
                    handler.sendMessageDelayed(handler.obtainMessage(SEND_TIMEOUT_MSG), SEND_TIMEOUT_WARN_TIME);
                }
                break;

            // Codes 34, 35 and 36 drop the head and switch to the same states as in onTtsEvent; 35
            // and 36 also schedule a new load.
            case 34:
                removeSentComment();
                setState(PartyState.IN_GAME_CHAT);
                break;

            case 35:
                removeSentComment();
                setState(PartyState.NOT_PARTY_JOINED);
                scheduleRetry();
                break;

            case 36:
                removeSentComment();
                setState(PartyState.ANOTHER_USER_USED);
                scheduleRetry();
                break;

            default:
                // Any other code marks the head with a server error and drops it.
                markCommentServerError(comment);
                removeSentComment();
                break;
        }
    }

    private void reportError(int errorCode) {
        if (!mOccurredError) {
            final HashMap<String, Object> map = new HashMap<>();
            // The code is formatted as eight hex digits. Example: 1 becomes "00000001".
            final String errorDesc = "native:PAccsStartResult:::" + String.format("%08x", errorCode);
            map.put("error.served", errorDesc);

            Analytics.INSTANCE.trackAction(Analytics.AnalyticsAction.ACTION_ERROR, map);
            mOccurredError = true;
        }
    }

    /**
     * Party state changed on the PS4
     *
     * @param msg PartyMessage
     */
    private void onPartyEvent(Object msg) {
        // Delivered by handler message 302; behaviour depends on the type field.
        final TypeInfoRequest message = (TypeInfoRequest) msg;
        DebugLog.logDebug(TAG, message.toString());
        final int info = message.getInfo();
        final int type = message.getType();

        switch (type) {
            // Type 2 stops all send and load timers, clears comments and the send queue, then
            // waits for a party again through a retry.
            case 2:
                mSending = false;
                handler.removeMessages(SEND_TIMEOUT_MSG);
                handler.removeMessages(SEND_TIMEOUT_RETRY_MSG);
                handler.removeMessages(SEND_TIMEOUT_WARN_MSG);
                handler.removeMessages(RETRY_LOAD_MSG);
                handler.removeMessages(LOAD_TIMEOUT_WARN_MSG);

                clearComments();
                setState(PartyState.NOT_PARTY_JOINED);
                scheduleRetry();
                break;

            // Type 3 is only logged.
            case 3:
                DebugLog.logDebug(TAG, " PAccEvent : info : " + info);
                break;

            case 4:
                // Type 4 remembers an active party state so type 5 can restore it.
                if (mState == PartyState.PARTY_JOINED || mState == PartyState.NOT_PARTY_STARTED) {
                    mPreState = mState;
                }
                setState(PartyState.IN_GAME_CHAT);
                break;

            case 5:
                if (mPreState != null) {
                    // Restoring rebuilds the layout, so the saved party name is written into it
                    // again.
                    setState(mPreState);
                    if (mPartyName != null) {
                        setPartyName(mPartyName);
                    }
                    mPreState = null;
                } else {
                    // Without a saved state the screen falls back to NOT_PARTY_JOINED and retries
                    // loading.
                    setState(PartyState.NOT_PARTY_JOINED);
                    scheduleRetry();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Retry loading after one second
     */
    private void scheduleRetry() {
        // At most one retry is pending; further calls within the second add none.
        if (!handler.hasMessages(RETRY_LOAD_TIMEOUT_MSG)) {
            handler.sendMessageDelayed(handler.obtainMessage(RETRY_LOAD_TIMEOUT_MSG), 1000);
        }
    }

    private void onConnectionChanged(Object message) {
        // The message object is a Boolean; a true value reloads party info unless a party screen
        // is active.
        if ((Boolean) message && !isPartyActive()) {
            setState(PartyState.LOADING);
            mLoadTimeoutRetryCount = 0;
            startVoiceService();
        }
    }

    private void onTtsEvent(Object message) {
        // Result of the party info request
        final RoomNameMessage msg = (RoomNameMessage) message;

        DebugLog.logDebug(TAG, msg.toString());
        final int result = msg.getResult();

        switch (result) {
            case 35:
                setState(PartyState.NOT_PARTY_JOINED);
                scheduleRetry();
                break;

            case 36:
                setState(PartyState.ANOTHER_USER_USED);
                scheduleRetry();
                break;

            case 34:
                setState(PartyState.IN_GAME_CHAT);
                break;

            case 0:
                // The load error timer is cancelled so a late warning cannot replace the chat
                // screen with LOAD_ERROR.
                handler.removeMessages(LOAD_TIMEOUT_WARN_MSG);
                // The state is set before the name so the chat layout holding party_name exists
                // when setPartyName looks it up.
                setState(PartyState.NOT_PARTY_STARTED);
                final String roomName = msg.getRoomName();
                setPartyName(roomName);

                final int infoType = msg.getInfoType();
                // The info type from the reply selects the locale index applied to TTS.
                applyVoiceType(infoType);

                reportPcSettings();
                reportFontSettings();
                break;

            // Result 1 is retried; see the load timing constants for the counts.
            case 1:
                ++mLoadTimeoutRetryCount;
                if (mLoadTimeoutRetryCount < LOAD_TIMEOUT_RETRY_MAX) {
                    handler.sendMessageDelayed(handler.obtainMessage(RETRY_LOAD_MSG), LOAD_TIMEOUT_TIME);
                    if (mLoadTimeoutRetryCount == 1) {
                        // separate timer for the load error
                        handler.sendMessageDelayed(handler.obtainMessage(LOAD_TIMEOUT_WARN_MSG), LOAD_TIMEOUT_WARN_TIME);
                    }
                } else {
                    setState(PartyState.LOAD_ERROR);
                    reportError(result);
                }
                break;

            default:
                // Any other result ends in LOAD_ERROR and is reported at most once.
                setState(PartyState.LOAD_ERROR);
                reportError(result);
                break;
        }
    }

    /**
     * PARTY NAME SET
     */
    private void setPartyName(String partyName) {
        mPartyName = partyName;
        // Looks the name view up in the current layout, so it is called after setState has built
        // the chat screen.
        final TextView partyNameTextView = findViewById(R.id.party_name);
        partyNameTextView.setText(mPartyName);

        // Move focus to the party name
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                partyNameTextView.requestFocus();
            }
        }, 500);
    }
}
