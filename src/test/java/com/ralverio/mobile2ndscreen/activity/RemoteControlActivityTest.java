/*
 * Tests the remote control screen that the home screen's launcher picks when the console reports
 * screen status 0 and no status flags. It checks the key packets that touches on the pad and the
 * buttons send to the scripted console. Setup builds the activity through ScreenHost, waits for
 * the pad and reads the first key. After that, key() takes each next packet of type 28 in order,
 * so every test must read keys in exactly the order they are sent. A press sends its key, a held
 * press resends it as the host clock advances, and a lift sends KEY_OFF.
 */
package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ralverio.mobile2ndscreen.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The remote control from ActivityLauncher.launchSecondScreen (the console shows no page, no
 * comments, no party): the key codes that touches on the pad and the buttons send, with auto-repeat
 * and the remote mode opened and closed; and the header switching to another screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {
    /**
     * The scripted console together with the home screen's launch step. Its advance moves time
     * forward for the repeat timers, and waitFor polls a condition.
     */
    private ScreenHost host;
    private ActivityController<RemoteControlActivity> controller;
    private RemoteControlActivity activity;

    @Before
    public void setUp() throws Exception {
        // Status 0 and flags 0 must be set before launch, since launch asserts which screen the
        // launcher picks for them.
        host = new ScreenHost();
        host.console.screenStatus = 0;
        host.console.statusFlags = 0;
        controller = Robolectric.buildActivity(RemoteControlActivity.class, host.launch(RemoteControlActivity.class)).setup();
        activity = controller.get();
        host.waitFor(() -> activity.findViewById(R.id.second_screen_remote_control_body) != null);
        // OPEN_RC has to be read here. Otherwise every later key() call in the tests would be one
        // packet behind.
        assertEquals(1024, key()); // OPEN_RC
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the host is closed.
        controller.destroy();
        host.close();
    }

    /** The next key the console received (type 28: key code, held ms). */
    private int key() throws Exception {
        // Waits up to 3000 ms for a type 28 packet and reads the little-endian int at byte 8 as
        // the key code. The held ms field is not read.
        byte[] p = host.console.awaitPacket(28, 3000);
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and meta state is 0. The
        // coordinates are relative to the view, because the event is dispatched to the view
        // directly.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private float mm(float mm) {
        // Converts millimetres to pixels with the display metrics, so the swipe distances below
        // are physical lengths at any screen density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, activity.getResources().getDisplayMetrics());
    }

    @Test
    public void keysFromTouches() throws Exception {
        View pad = activity.findViewById(R.id.second_screen_remote_control_body);
        // Touches on the pad start at its centre, and the moves below go straight up from there.
        float x = pad.getWidth() / 2f;
        float y = pad.getHeight() / 2f;
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(16, key()); // ENTER
        touch(pad, MotionEvent.ACTION_MOVE, x, y - mm(5));
        assertEquals(512, key()); // CANCEL past 3.3 mm
        touch(pad, MotionEvent.ACTION_MOVE, x, y - mm(11));
        assertEquals(1, key()); // UP past 10 mm
        // Advancing one second lets the repeat fire once while the finger is still down.
        host.advance(Duration.ofMillis(1000));
        assertEquals(1, key()); // held: repeated every second
        touch(pad, MotionEvent.ACTION_UP, x, y - mm(11));
        assertEquals(256, key()); // KEY_OFF

        // a held tap turns into a repeated ENTER
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        // A press that never moves keeps ENTER and resends it while held, just as a direction
        // does.
        assertEquals(16, key());
        host.advance(Duration.ofMillis(1000));
        assertEquals(16, key());
        touch(pad, MotionEvent.ACTION_UP, x, y);
        assertEquals(256, key());

        View ps = activity.findViewById(R.id.second_screen_ps_button);
        // Button positions are measured in cells of 10 dp. The point 5 cells in from each edge, at
        // (5, 5), lies inside the PS shape.
        float cell = 10 * activity.getResources().getDisplayMetrics().density;
        touch(ps, MotionEvent.ACTION_DOWN, 5 * cell, 5 * cell);
        assertEquals(128, key()); // PS
        host.advance(Duration.ofMillis(1000));
        assertEquals(128, key());
        touch(ps, MotionEvent.ACTION_UP, 5 * cell, 5 * cell);
        assertEquals(256, key());

        // leaving the OPTIONS button's shape cancels it; lifting still sends KEY_OFF
        View option = activity.findViewById(R.id.second_screen_option_button);
        // OPTIONS sends 64. Moving to (0.5, 11.5) cells leaves its shape, which sends CANCEL (512)
        // at once rather than waiting for the lift.
        touch(option, MotionEvent.ACTION_DOWN, 5 * cell, 5 * cell);
        assertEquals(64, key());
        touch(option, MotionEvent.ACTION_MOVE, 0.5f * cell, 11.5f * cell);
        assertEquals(512, key());
        touch(option, MotionEvent.ACTION_UP, 0.5f * cell, 11.5f * cell);
        assertEquals(256, key());

        View back = activity.findViewById(R.id.second_screen_back_button);
        // A y of 1 pixel, just inside the top edge, still counts as a press on BACK.
        touch(back, MotionEvent.ACTION_DOWN, back.getWidth() / 2f, 1);
        assertEquals(32, key()); // BACK
        touch(back, MotionEvent.ACTION_UP, back.getWidth() / 2f, 1);
        assertEquals(256, key());

        controller.pause();
        // Pausing, not destroying, is what sends this. It closes the mode that setup opened.
        assertEquals(2048, key()); // CLOSE_RC
    }

    @Test
    public void pressesTheSystemCancelsEndAndTheShapesReachTheirFirstRow() throws Exception {
        View pad = activity.findViewById(R.id.second_screen_remote_control_body);
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f);
        assertEquals(16, key()); // ENTER
        // A system cancel on the pad sends no key. Otherwise the next key() would return KEY_OFF
        // (256) rather than the PS key.
        touch(pad, MotionEvent.ACTION_CANCEL, pad.getWidth() / 2f, pad.getHeight() / 2f);

        // the next press counts; moving into the PS shape's first row keeps it, a cancel ends it
        View ps = activity.findViewById(R.id.second_screen_ps_button);
        float cell = 10 * activity.getResources().getDisplayMetrics().density;
        touch(ps, MotionEvent.ACTION_DOWN, 5 * cell, 5 * cell);
        assertEquals(128, key()); // PS
        // (4.5, 0.5) cells lies in the PS shape's first row, so the move sends no CANCEL. The
        // cancel that follows then ends the press with KEY_OFF.
        touch(ps, MotionEvent.ACTION_MOVE, 4.5f * cell, 0.5f * cell);
        touch(ps, MotionEvent.ACTION_CANCEL, 4.5f * cell, 0.5f * cell);
        assertEquals(256, key()); // KEY_OFF
    }

    @Test
    public void headerSwitchesToTheCommentViewer() {
        // The header button starts the comment viewer for a result, with request code 103 and the
        // isSwitch extra set to true.
        activity.findViewById(R.id.header_portrait_comment_viewer_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CommentViewerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(103, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("isSwitch", false));
    }
}
