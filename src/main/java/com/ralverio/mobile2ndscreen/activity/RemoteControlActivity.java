/*
 * Turns touches on a remote-control screen into key codes and sends each one through a
 * CompanionController as an int pair of key bit and elapsed milliseconds. Both touch listeners and
 * the repeat handler share one TouchTracker field, so only one touch is tracked at a time. A press
 * posts a one-second repeat message (what 200) that re-sends the held key until a release, a
 * cancel or a direction change removes it. ConnectionHandler receives the connection messages, and
 * message 1 is what builds the views and hit testers, so those fields stay null until it arrives.
 * OPEN_RC is sent on resume and on every view rebuild, and CLOSE_RC is sent on pause.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralverio.companionutil.CompanionController;
import com.ralverio.mobile2ndscreen.ApplicationGlobal;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.image.ActivityHandler;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;
import com.ralverio.mobile2ndscreen.support.AppState;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.ui.touch.Boundary;
import com.ralverio.mobile2ndscreen.ui.touch.OvalMask;
import com.ralverio.mobile2ndscreen.ui.touch.RoundMask;
import com.ralverio.mobile2ndscreen.ui.touch.TouchTracker;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.lang.ref.WeakReference;

/**
 * Each key is sent with the time the current touch has lasted, so the receiver can tell a first
 * press (duration 0) from repeats and releases.
 */
@SuppressLint({"RtlHardcoded", "ClickableViewAccessibility"})
public class RemoteControlActivity extends DialogBaseActivity {
    private static final String LOG_TAG = "RemoteControlActivity";
    // Carries only the key-repeat message 200. It is created in onCreate after startConnection, so
    // handler and navigator already exist by then.
    private Handler messageHandler;
    // Pixel distance, computed in initViews from 3.3 mm on the display. A drag longer than this
    // turns an untouched press into a cancel.
    private float cancelDistance;
    // Pixel distance, computed from 10 mm. A drag longer than this picks a direction; at 320 xdpi
    // that is about 126 px, against about 42 px for cancelDistance.
    private float directionDistance;
    private ImageButton psButton;
    private Button optionButton;
    private Button backButton;
    private ImageView upGlow;
    private ImageView downGlow;
    private ImageView rightGlow;
    private ImageView leftGlow;
    private ImageView tapGlow;
    // The three hit testers are rebuilt in initViews with the current density, so they match the
    // layout after a configuration change.
    private OvalMask optionHitTester;
    private RoundMask psHitTester;
    private Boundary backHitTester;
    // Null while no touch is tracked. While it is non-null, an ACTION_DOWN on any other view is
    // ignored.
    private TouchTracker touchSession;
    // Set by onNewIntent when the intent carries FLAG_ACTIVITY_REORDER_TO_FRONT, and read by
    // finish.
    private boolean movedToFront;

    // Every key is a distinct single bit. getCode() is sent as the first int of each pair.
    private enum RemoteKey {
        UP(1 << 0),                 // 0x00001
        DOWN(1 << 1),               // 0x00002
        RIGHT(1 << 2),              // 0x00004
        LEFT(1 << 3),               // 0x00008
        ENTER(1 << 4),              // 0x00010
        BACK(1 << 5),               // 0x00020
        OPTION(1 << 6),             // 0x00040
        PS(1 << 7),                 // 0x00080
        KEY_OFF(1 << 8),            // 0x00100
        CANCEL(1 << 9),             // 0x00200
        OPEN_RC(1 << 10),           // 0x00400
        CLOSE_RC(1 << 11);          // 0x00800

        private int code;

        RemoteKey(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    // Attached to the remote-control body. A press sends ENTER, a drag becomes a cancel or a
    // direction, and a release sends KEY_OFF through releaseDirection.
    private final View.OnTouchListener directionTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 200: key repeat message, handled by messageHandler
            Message message = handler.obtainMessage();
            // The message has no obj, so the repeat handler treats it as a body touch rather than
            // a button.
            message.what = 200;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A second touch while one is tracked is swallowed, so no new ENTER is sent.
                    if (touchSession != null) {
                        return true;
                    }
                    touchSession = new TouchTracker(TouchTracker.Zone.DIRECTION, event.getX(), event.getY(), System.currentTimeMillis());
                    // ENTER goes out right away with duration 0. A drag may later turn it into
                    // CANCEL or a direction.
                    sendKey(RemoteKey.ENTER, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchSession == null || touchSession.getZone() != TouchTracker.Zone.DIRECTION) {
                        return true;
                    }
                    float x = event.getX();
                    float y = event.getY();
                    long currentTime = System.currentTimeMillis();
                    // A finger that leaves the body's bounds releases any held direction. The
                    // session itself stays until UP or CANCEL.
                    if ((x < 0.0F) || (y < 0.0F) || (x > v.getWidth()) || (y > v.getHeight())) {
                        releaseDirection();
                        return true;
                    }
                    touchSession.setCurrentPoint(x, y);
                    // Once the repeat has turned the press into a held enter, further movement no
                    // longer cancels it or picks a direction.
                    if (touchSession.isEnterPressed()) {
                        return true;
                    }
                    // The cancel is sent only once, on the first move past cancelDistance while no
                    // gesture is set. Removing message 200 stops ENTER from repeating.
                    if ((touchSession.getDistance() > cancelDistance) && touchSession.isGesture(TouchTracker.Gesture.NONE)) {
                        messageHandler.removeMessages(200);
                        sendKey(RemoteKey.CANCEL, (int) touchSession.elapsedSince(currentTime));
                        touchSession.setGesture(TouchTracker.Gesture.CANCEL);
                    }
                    // updateGesture decides the direction. The break falls through to the post
                    // below, so the repeat restarts one second after each direction change.
                    if (touchSession.getDistance() > directionDistance) {
                        sendKey(toDirection(touchSession.updateGesture()), (int) touchSession.elapsedSince(currentTime));
                        animateDirectionGlow();
                        messageHandler.removeMessages(200);
                        break;
                    }
                    // Moves below directionDistance post nothing, so the repeat already pending is
                    // kept.
                    return true;
                case MotionEvent.ACTION_UP:
                    if (touchSession == null || touchSession.getZone() != TouchTracker.Zone.DIRECTION) {
                        return true;
                    }
                    // A tap with no drag shows the tap glow centred on the lift point.
                    if (touchSession.isGesture(TouchTracker.Gesture.NONE)) {
                        tapGlow.setVisibility(View.VISIBLE);
                        tapGlow.setX(event.getX() - tapGlow.getWidth() / 2.0F);
                        tapGlow.setY(event.getY() - tapGlow.getHeight() / 2.0F);
                    }
                    // The tap glow fades out over 750 ms. Marking the gesture KEY_ENTER makes the
                    // releaseDirection call below send KEY_OFF for a plain tap as well.
                    if (touchSession.isEnterPressed() || touchSession.isGesture(TouchTracker.Gesture.NONE)) {
                        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(750);
                        anim.setFillAfter(true);
                        tapGlow.startAnimation(anim);
                        touchSession.setGesture(TouchTracker.Gesture.KEY_ENTER);
                    }
                    releaseDirection();
                    touchSession = null;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (touchSession == null || touchSession.getZone() != TouchTracker.Zone.DIRECTION) {
                        return true;
                    }
                    releaseDirection();
                    touchSession = null;
                    return true;
                default:
                    return true;
            }
            // Reached only from ACTION_DOWN and from a direction change. Every other path returns
            // earlier.
            messageHandler.sendMessageDelayed(message, 1000);
            return true;

        }
    };

    // Shared by the PS, option and back buttons. The view identity picks the zone, and the zone
    // picks the key and the glow drawable.
    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        private void setButtonBackground(View v, int resource) {
            v.setBackground(DeviceUtil2.getDrawableCompat(RemoteControlActivity.this, resource));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final TouchTracker.Zone zone;
            if (v == psButton) {
                zone = TouchTracker.Zone.PS;
            } else if (v == optionButton) {
                zone = TouchTracker.Zone.OPTION;
            } else if (v == backButton) {
                zone = TouchTracker.Zone.BACK;
            } else {
                zone = TouchTracker.Zone.NONE;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Another touch is already tracked, so this press sends nothing and starts no
                    // repeat.
                    if (touchSession != null) {
                        break;
                    }
                    // obj holds the pressed button, so the repeat handler re-sends that button's
                    // key rather than ENTER.
                    Message message = new Message();
                    message.what = 200;
                    message.obj = v;
                    messageHandler.sendMessageDelayed(message, 1000);
                    switch (zone) {
                        case PS:
                            sendKey(RemoteKey.PS, 0);
                            setButtonBackground(psButton, R.drawable.drawable_icon_controller_ps_button_glow);
                            break;

                        case BACK:
                            sendKey(RemoteKey.BACK, 0);
                            setButtonBackground(backButton, R.drawable.drawable_icon_controller_back_button_glow);
                            break;

                        case OPTION:
                            sendKey(RemoteKey.OPTION, 0);
                            setButtonBackground(optionButton, R.drawable.drawable_icon_controller_option_button_glow);
                            break;

                        default:
                            break;
                    }
                    // The session starts after the key is sent. Its start time is the base for
                    // every later duration.
                    touchSession = new TouchTracker(zone, event.getX(), event.getY(), System.currentTimeMillis());
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves from a view other than the one that started the session are ignored.
                    if (touchSession == null || touchSession.getZone() != zone) {
                        break;
                    }
                    float x = event.getX();
                    float y = event.getY();
                    int interval = (int) touchSession.elapsedSince(System.currentTimeMillis());
                    boolean isOutsideActive;
                    // Once the repeat has fired (isEnterPressed), moving off the button no longer
                    // cancels it.
                    if (touchSession.isEnterPressed()) {
                        isOutsideActive = false;
                    } else if (zone == TouchTracker.Zone.PS) {
                        isOutsideActive = psHitTester.excludes(x, y);
                    } else if (zone == TouchTracker.Zone.OPTION) {
                        isOutsideActive = optionHitTester.excludes(x, y);
                    } else {
                        // The back button is tested with a Boundary built from the screen width,
                        // not a round or oval mask.
                        isOutsideActive = backHitTester.isOutside(x, y);
                    }
                    // isCancelPressed limits this to one CANCEL per touch. The button then drops
                    // its glow while the finger is still down.
                    if ((isOutsideActive) && (!touchSession.isCancelPressed())) {
                        sendKey(RemoteKey.CANCEL, interval);
                        messageHandler.removeMessages(200);
                        touchSession.setGesture(TouchTracker.Gesture.CANCEL);
                        if (zone == TouchTracker.Zone.PS) {
                            setButtonBackground(psButton, R.drawable.drawable_icon_controller_ps_button);
                        } else if (zone == TouchTracker.Zone.OPTION) {
                            setButtonBackground(optionButton, R.drawable.drawable_icon_controller_option_button);
                        } else if (zone == TouchTracker.Zone.BACK) {
                            setButtonBackground(backButton, R.drawable.drawable_icon_controller_back_button);
                        }
                    }
                    break;

                // UP and CANCEL both stop the repeat and send KEY_OFF, even after a CANCEL was
                // sent for this touch.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (touchSession == null || touchSession.getZone() != zone) {
                        break;
                    }
                    messageHandler.removeMessages(200);
                    int interval2 = (int) touchSession.elapsedSince(System.currentTimeMillis());
                    sendKey(RemoteKey.KEY_OFF, interval2);
                    if (zone == TouchTracker.Zone.PS) {
                        setButtonBackground(psButton, R.drawable.drawable_icon_controller_ps_button);
                    } else if (zone == TouchTracker.Zone.OPTION) {
                        setButtonBackground(optionButton, R.drawable.drawable_icon_controller_option_button);
                    } else if (zone == TouchTracker.Zone.BACK) {
                        setButtonBackground(backButton, R.drawable.drawable_icon_controller_back_button);
                    }
                    touchSession = null;
                    break;
                default:
                    break;

            }
            return true;
        }

    };

    // A hardware back press closes the remote connection and finishes with RESULT_OK instead of
    // using the default back handling.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    sendCloseConnectionAction();
                    finishWithResult(Activity.RESULT_OK);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    // After finishing, if this activity is not the task root and was brought forward by a reorder
    // intent, its task is moved to the front again.
    @Override
    public void finish() {
        super.finish();

        if (!isTaskRoot()) {
            if (movedToFront) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
                }
            }
        }
    }

    // Request code 100 returning result code 3 ends this screen with RESULT_CANCELED. Any other
    // result keeps it open.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == 3) {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
                break;

            default:
                break;
        }
    }

    // Rebuilds the views for the new configuration. initViews also clears the touch session and
    // re-sends OPEN_RC.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onConfigurationChanged(newConfig);
        initViews();
    }

    // Views are not set here. The layout is inflated only when ConnectionHandler receives message
    // 1 after the services bind.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceUtil.setFullscreen(this, true);
        startSession();
        startConnection();
        messageHandler = new ActivityMessageHandler(this);
    }

    // Drops connection messages still queued on handler before unbinding, so none of them reach
    // this destroyed activity.
    @Override
    protected void onDestroy() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onDestroy();
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
        handler.removeMessages(103);
        stopConnection();
        dismissSupportDialog();
    }

    // Re-applies fullscreen whenever multi-window mode changes.
    @TargetApi(24)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        DeviceUtil.setFullscreen(this, true);
    }

    // Re-enables settings on the controller, cancels a pending finish (message 2) and suppresses
    // the transition animation.
    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onNewIntent(intent);
        if (navigator != null) {
            navigator.setSettingEnabled(true);
        }
        handler.removeMessages(2);
        overridePendingTransition(0, 0);
        // Records that the activity was brought forward by a reorder, so that finish() can bring
        // this task to the front again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            movedToFront = true;
        }
    }

    // Releases any held direction and tells the other side the remote closed. The connection is
    // torn down only when the activity is really finishing.
    @Override
    protected void onPause() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onPause();
        releaseDirection();
        if (navigator != null) {
            navigator.sendIntPair(RemoteKey.CLOSE_RC.getCode(), 0);
        }
        if (isFinishing()) {
            stopConnection();
            dismissSupportDialog();
        }
    }

    // Cancels a pending finish message and tells the other side the remote is open again.
    @Override
    protected void onResume() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onResume();
        handler.removeMessages(2);
        if (navigator != null) {
            navigator.sendIntPair(RemoteKey.OPEN_RC.getCode(), 0);
        }
        showHeaderViews(R.id.header_portrait_remote_control_selected, R.id.header_landscape_remote_control_selected);
    }

    // If an error dialog object exists when the screen returns, the disconnected error is shown
    // again.
    @Override
    protected void onStart() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onStart();
        AppState.setActive(LOG_TAG, true);
        Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.SS_REMOTECON);
        if (errorDialog != null) {
            showErrorDialog(getResources().getString(R.string.msg_comp_error_disconnected), true);
        }
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(LOG_TAG, "called");
        super.onStop();
        AppState.setActive(LOG_TAG, false);
    }

    // Maps only the four swipe gestures. Any other gesture yields null, which sendKey drops.
    private RemoteKey toDirection(TouchTracker.Gesture gesture) {
        switch (gesture) {
            case UP:
                return RemoteKey.UP;
            case DOWN:
                return RemoteKey.DOWN;
            case RIGHT:
                return RemoteKey.RIGHT;
            case LEFT:
                return RemoteKey.LEFT;
            default:
                break;
        }
        return null;
    }

    // Drops the key when it is null or when the connection has already been stopped.
    private void sendKey(RemoteKey key, int duration) {
        if ((key != null) && (navigator != null)) {
            navigator.sendIntPair(key.getCode(), duration);
        }
    }

    // Always stops the repeat. KEY_OFF is sent only once per touch, and only if a gesture other
    // than NONE was recorded, so ACTION_CANCEL on an untouched press sends none.
    private void releaseDirection() {
        messageHandler.removeMessages(200);
        if (touchSession != null && !touchSession.isOffPressed() && !touchSession.isGesture(TouchTracker.Gesture.NONE)) {
            long currentTime = System.currentTimeMillis();
            sendKey(RemoteKey.KEY_OFF, (int) touchSession.elapsedSince(currentTime));
            touchSession.setGesture(TouchTracker.Gesture.KEY_OFF);
            animateDirectionGlow();
        }
    }

    // Requires a non-null touchSession. It fades out the glow of the previous gesture and fades in
    // the new direction's glow only when the gesture changed. For KEY_OFF or CANCEL, only the
    // fade-out runs.
    private void animateDirectionGlow() {
        final AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(130);
        fadeInAnim.setFillAfter(true);
        final AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(450);
        fadeOutAnim.setFillAfter(true);

        DebugLog.logDebug("showDirection", touchSession.getPreviousGesture() + "->" + touchSession.getGesture());
        if (touchSession.getGesture() != touchSession.getPreviousGesture()) {
            switch (touchSession.getPreviousGesture()) {
                case UP:
                    upGlow.startAnimation(fadeOutAnim);
                    break;

                case DOWN:
                    downGlow.startAnimation(fadeOutAnim);
                    break;

                case LEFT:
                    leftGlow.startAnimation(fadeOutAnim);
                    break;

                case RIGHT:
                    rightGlow.startAnimation(fadeOutAnim);
                    break;

                case KEY_ENTER:
                    tapGlow.startAnimation(fadeOutAnim);
                    break;

                default:
                    break;
            }

            switch (touchSession.getGesture()) {
                case UP:
                    upGlow.setVisibility(View.VISIBLE);
                    upGlow.startAnimation(fadeInAnim);
                    break;

                case DOWN:
                    downGlow.setVisibility(View.VISIBLE);
                    downGlow.startAnimation(fadeInAnim);
                    break;

                case LEFT:
                    leftGlow.setVisibility(View.VISIBLE);
                    leftGlow.startAnimation(fadeInAnim);
                    break;

                case RIGHT:
                    rightGlow.setVisibility(View.VISIBLE);
                    rightGlow.startAnimation(fadeInAnim);
                    break;

                default:
                    break;
            }
        }
    }

    // Called on connection (message 1) and on each configuration change. It resets the touch state
    // and re-binds every view field and hit tester to the new layout.
    private void initViews() {

        releaseDirection();
        if (navigator != null) {
            navigator.sendIntPair(RemoteKey.OPEN_RC.getCode(), 0);
        }

        touchSession = null;
        setContentView(R.layout.layout_activity_2ndscreen_remote_control);
        // In landscape, the full layout is inflated first so isLayoutFitting can measure it. The
        // small layout replaces it only when it does not fit.
        if (DeviceUtil.isLandscape(this) && (!isLayoutFitting())){
            setContentView(R.layout.layout_activity_2ndscreen_remote_control_small);
        }
        // The screen width from this size feeds the back button's Boundary.
        Point size = DeviceUtil.getAppScreenSize(this);
        psButton = (ImageButton) findViewById(R.id.second_screen_ps_button);
        psButton.setOnTouchListener(buttonTouchListener);
        optionButton = (Button) findViewById(R.id.second_screen_option_button);
        optionButton.setOnTouchListener(buttonTouchListener);
        backButton = (Button) findViewById(R.id.second_screen_back_button);
        backButton.setOnTouchListener(buttonTouchListener);
        RelativeLayout remoteControlBody = (RelativeLayout) findViewById(R.id.second_screen_remote_control_body);
        remoteControlBody.setOnTouchListener(directionTouchListener);
        upGlow = (ImageView) findViewById(R.id.second_screen_image_view_up_glow);
        downGlow = (ImageView) findViewById(R.id.second_screen_image_view_down_glow);
        rightGlow = (ImageView) findViewById(R.id.second_screen_image_view_right_glow);
        leftGlow = (ImageView) findViewById(R.id.second_screen_image_view_left_glow);
        tapGlow = (ImageView) findViewById(R.id.second_screen_image_view_tap_glow);
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        optionHitTester = new OvalMask(densityDpi);
        psHitTester = new RoundMask(densityDpi);
        backHitTester = new Boundary(densityDpi, size.x);

        // applyDimension with millimetres scales by the display's xdpi. For example, 3.3 mm at 320
        // xdpi is 3.3 × 320 / 25.4, about 41.6 px.
        cancelDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3.3f,
                getResources().getDisplayMetrics());

        directionDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10.0f,
                getResources().getDisplayMetrics());
        CompanionController.adjustHeaderMargins(this);
        showHeaderViews(R.id.header_portrait_remote_control_selected, R.id.header_landscape_remote_control_selected);
    }

    // Adds up the declared heights of eight views in the landscape body and compares the total
    // with the display height. It returns true when that body is absent or when any lookup throws.
    private boolean isLayoutFitting(){
        try {
            Rect bounds = new Rect();
            getWindowManager().getDefaultDisplay().getRectSize(bounds);

            View view = findViewById(R.id.second_screen_body_layout_landscape);
            if (view != null) {
                int targetUiHeight = view.findViewById(R.id.second_screen_for_layout_center).getLayoutParams().height;
                targetUiHeight += view.findViewById(R.id.second_screen_for_image_center).getLayoutParams().height;
                targetUiHeight += view.findViewById(R.id.second_screen_for_space_navigate).getLayoutParams().height;
                targetUiHeight += view.findViewById(R.id.second_screen_text_navigate).getLayoutParams().height;
                targetUiHeight += view.findViewById(R.id.second_screen_text_tap).getLayoutParams().height;
                targetUiHeight += view.findViewById(R.id.second_screen_image_view_up).getLayoutParams().height;
                targetUiHeight += view.findViewById(R.id.second_screen_image_view_down).getLayoutParams().height;
                targetUiHeight += view.findViewById(R.id.second_screen_footer).getLayoutParams().height;

                if (targetUiHeight > bounds.height()) {
                    DebugLog.logDebug(LOG_TAG, " false");
                    return false;
                }
            }
        } catch (Exception e) {
            DebugLog.logError(LOG_TAG, e);
        }

        DebugLog.logDebug(LOG_TAG, " true");
        return true;
    }

    // handler must exist before bindServices, because connection events are delivered to it.
    private void startConnection() {
        handler = new ConnectionHandler(this);
        navigator = new CompanionController();
        navigator.bindServices(this, handler);
    }

    // Clears the field so that later sendKey and sendIntPair calls become no-ops.
    private void stopConnection() {
        if (navigator != null) {
            navigator.unbindServices();
            // Cleared so later calls to sendKey and sendIntPair become no-ops.
            navigator = null;
        }
    }

    // Lets the system choose the orientation again once the connection is up.
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // False both after stopConnection and while the controller reports no server.
    private boolean isConnected() {
        return navigator != null && navigator.isServerAvailable();
    }

    // Holds the activity weakly, so a queued repeat does not keep a finished activity alive.
    // Messages are ignored once the activity is gone or finishing.
    private static class ActivityMessageHandler extends Handler {
        private final WeakReference<RemoteControlActivity> activityRef;

        private ActivityMessageHandler(RemoteControlActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteControlActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Key repeat while a touch is held; re-posts itself every second
                case 200:
                    // Clears any duplicate repeat before this one re-posts itself at the end.
                    activity.messageHandler.removeMessages(200);
                    long currentTime = System.currentTimeMillis();
                    TouchTracker touchSession = activity.touchSession;
                    // Button repeats re-send that button's key with the growing duration and mark
                    // the touch as a held press.
                    if (msg.obj == activity.psButton) {
                        activity.sendKey(RemoteKey.PS, (int) touchSession.elapsedSince(currentTime));
                        touchSession.setGesture(TouchTracker.Gesture.KEY_ENTER);
                    } else if (msg.obj == activity.optionButton) {
                        activity.sendKey(RemoteKey.OPTION, (int) touchSession.elapsedSince(currentTime));
                        touchSession.setGesture(TouchTracker.Gesture.KEY_ENTER);
                    } else if (msg.obj == activity.backButton) {
                        activity.sendKey(RemoteKey.BACK, (int) touchSession.elapsedSince(currentTime));
                        touchSession.setGesture(TouchTracker.Gesture.KEY_ENTER);
                    } else if (touchSession.isGesture(TouchTracker.Gesture.NONE)
                            || touchSession.isGesture(TouchTracker.Gesture.CANCEL)) {
                        touchSession.setGesture(TouchTracker.Gesture.KEY_ENTER);
                        activity.sendKey(RemoteKey.ENTER, (int) touchSession.elapsedSince(currentTime));
                        ImageView tapGlow = activity.tapGlow;
                        tapGlow.setVisibility(View.VISIBLE);
                        tapGlow.setX(touchSession.getCurrentPoint().x - tapGlow.getWidth() / 2.0F);
                        tapGlow.setY(touchSession.getCurrentPoint().y - tapGlow.getHeight() / 2.0F);

                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(130);
                        tapGlow.startAnimation(anim);
                    } else if (touchSession.isDirection()) {
                        activity.sendKey(activity.toDirection(touchSession.getGesture()), (int) touchSession.elapsedSince(currentTime));
                        touchSession.setGesture(touchSession.getGesture());
                        activity.animateDirectionGlow();
                    } else if (touchSession.isEnterPressed()) {
                        activity.sendKey(RemoteKey.ENTER, (int) touchSession.elapsedSince(currentTime));
                        touchSession.setGesture(touchSession.getGesture());
                    }
                    // Each repeat schedules the next one a second later, with the same target
                    // view, until a touch event or releaseDirection removes it.
                    Message message = new Message();
                    message.what = 200;
                    message.obj = msg.obj;
                    activity.messageHandler.sendMessageDelayed(message, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    // Handles the bound services' status messages. Each one is ignored once the activity is gone,
    // finishing, or disconnected by stopConnection.
    private static class ConnectionHandler extends ActivityHandler {
        private ConnectionHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteControlActivity activity = (RemoteControlActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            if (activity.navigator == null) {
                return;
            }
            DebugLog.logInfo(LOG_TAG, "[" + msg.what + "]");
            switch (msg.what) {
                // The services are bound, so the views are built and the orientation is unlocked.
                // The disconnected error is shown if no server is available.
                case 1:
                    activity.initViews();
                    activity.unlockOrientation();
                    if (!activity.isConnected()) {
                        activity.showErrorDialog(activity.getResources().getString(R.string.msg_comp_error_disconnected),true);
                    }
                    break;

                case 2:
                    ActivityLauncher.finishActivity(activity);
                    break;

                // Without initialised application state and with no screen marked active, the
                // activity just finishes. Otherwise the disconnected error is shown.
                case 101:
                    if (!ApplicationGlobal.isInitialized() && !AppState.isAnyActive()) {
                        activity.finishWithResult(Activity.RESULT_CANCELED);
                    } else {
                        activity.showErrorDialog(activity.getResources().getString(R.string.msg_comp_error_disconnected),true);
                    }
                    break;

                case 102: {
                    // Finish unless the message targets this activity class
                    Class<?> targetClass = (Class<?>) msg.obj;
                    if (targetClass != null && !targetClass.equals(activity.getClass())) {
                        ActivityLauncher.finishActivity(activity);
                    }
                    break;
                }

                case 103:
                    ActivityLauncher.finishActivity(activity);
                    break;

                default:
                    break;
            }
        }
    }
}
