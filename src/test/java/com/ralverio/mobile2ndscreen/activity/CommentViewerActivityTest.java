/*
 * Robolectric tests that drive CommentViewerActivity against the console that ScreenHost
 * simulates: setUp prepares console fields and preferences, each test calls start() to build and
 * show the activity, then waits with host.waitFor for asynchronous screen updates and checks
 * packets the console received through awaitPacket. tearDown needs the controller that start()
 * sets, so every test must call start() first. The shared "prefer_comment_viewer" preferences
 * begin each test with reading aloud switched on.
 */
package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.comment.CommentData;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The comment viewer from ActivityLauncher.launchSecondScreen (the console is ready for comments):
 * the live screen with its comments, counts, sending and reading aloud, its settings; the off-air
 * and load-error screens and their way back; the list's limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
public class CommentViewerActivityTest {
    private ScreenHost host;
    private ActivityController<CommentViewerActivity> controller;
    private CommentViewerActivity activity;
    private ShadowTextToSpeech speech;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        host.console.screenStatus = 0;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefer_comment_viewer", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the switch is stored before the activity reads it;
        // with it on, the spoken-text checks in the first test can pass.
        prefs.edit().putBoolean("enable_tty", true).commit();
    }

    @After
    public void tearDown() {
        // Throws NullPointerException if a test never called start(), since controller is only
        // assigned there.
        controller.pause().stop().destroy();
        host.close();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(CommentViewerActivity.class, host.launch(CommentViewerActivity.class)).create();
        // The speech shadow is fetched after create() and before the activity starts and resumes;
        // tests read its spoken-text list.
        speech = SpeechEngine.start();
        activity = controller.start().postCreate(null).resume().visible().get();
    }

    private ListView list() {
        return activity.findViewById(R.id.comment_viewer_list_view);
    }

    private void send(String text) {
        EditText input = activity.findViewById(R.id.comment_viewer_send_comment_text);
        input.setText(text);
        // Fires the keyboard's send action on the field, the same path a user pressing send on the
        // keyboard takes.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void liveCommentsCountsSendSpeechAndSettings() throws Exception {
        start();
        // Waits up to 3000 ms for the console to receive a packet of kind 42; a null result fails
        // the test.
        assertNotNull(host.console.awaitPacket(42, 3000));
        // The console starts with two comments; the list view may not exist yet, hence the null
        // check.
        host.waitFor(() -> list() != null && list().getCount() == 2);
        assertEquals("Hello from the console", ((CommentData) list().getItemAtPosition(0)).getComment());
        host.waitFor(() -> "2".equals(((TextView) activity.findViewById(R.id.comment_viewer_comment_num)).getText().toString()));
        assertEquals("1", ((TextView) activity.findViewById(R.id.comment_viewer_user_num)).getText().toString());
        host.waitFor(() -> speech.getSpokenTextList().contains("Half a comment"));
        assertTrue(speech.getSpokenTextList().contains("Hello from the console"));

        send("nice play");
        byte[] sent = host.console.awaitPacket(50, 3000);
        // The comment's UTF-8 text follows a 12-byte header in the packet of kind 50.
        assertEquals("nice play", new String(sent, 12, sent.length - 12, "UTF-8"));
        // The sent comment joins the two from the console, giving three.
        host.waitFor(() -> list().getCount() == 3);

        // settings: the stream's language goes along; both switches are kept in the preferences
        activity.findViewById(R.id.comment_viewer_setting_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Locale.ENGLISH, intent.getSerializableExtra("locale"));
        CommentViewerSettingsActivity settings = Robolectric.buildActivity(CommentViewerSettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.settings_item_keep_on_screen).performClick();
        settings.findViewById(R.id.settings_item_text_to_speech_on_device).performClick();
        // Defaults of true mean a false result proves both clicks wrote the preference.
        assertFalse(prefs.getBoolean("enable_keep_screen_on", true));
        assertFalse(prefs.getBoolean("enable_tty", true));
        // the screen is full screen, and result 3 from the settings closes it too
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Result code 3 from the settings screen makes the viewer finish, which the next wait
        // checks.
        shadowOf(activity).receiveResult(intent, 3, null);
        host.waitFor(activity::isFinishing);
    }

    @Test
    public void offAirAndLoadErrorScreensComeBack() throws Exception {
        // With this stream result the viewer is expected to show the off-air text.
        host.console.streamResult = 18;
        start();
        host.waitFor(() -> shows(R.string.msg_comment_off_air));
        // the console gets ready again (its status flag goes off and on): the screen reloads
        host.console.streamResult = 1;
        host.console.statusFlags = 0;
        // Waiting until the account cache is no longer ready confirms the cleared flag was noticed
        // before it is set again.
        host.waitFor(() -> !AccountManager.getInstance().isCacheReady());
        host.console.statusFlags = 0x02;
        host.waitFor(() -> shows(R.string.msg_comment_load_error));
        host.console.streamResult = 0;
        // Passing null as the clicked view suffices for the retry handler here.
        activity.onButtonRetryClick(null);
        host.waitFor(() -> list() != null && list().getCount() == 2);
    }

    /** Whether the screen shows this text. */
    private boolean shows(int text) {
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /**
     * Depth-first search; a matching but hidden TextView yields false, so the search goes on
     * through its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listKeepsTheLatestHundred() throws Exception {
        start();
        host.waitFor(() -> list() != null && list().getCount() == 2);
        for (int i = 0; i < 99; i++) {
            send("comment " + i);
            // Waiting for each packet keeps the 99 sends in order.
            host.console.awaitPacket(50, 3000);
        }
        host.waitFor(() -> "comment 98".equals(((CommentData) list().getItemAtPosition(list().getCount() - 1)).getComment()));
        // Two initial comments plus 99 sent make 101; the limit of 100 drops the oldest, so "Hello
        // from the console" goes and "Half a comment" moves to position 0, as the next line
        // checks.
        assertEquals(100, list().getCount());
        assertEquals("Half a comment", ((CommentData) list().getItemAtPosition(0)).getComment());
    }
}
