package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.ui.comment.Comment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The party chat from ActivityLauncher.launchSecondScreen (the user is in a party on the console):
 * party info, incoming comments listed and read aloud, comments sent to be spoken with the chosen
 * voice, the settings; in-game chat and back; the send queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
public class PartyActivityTest {
    private ScreenHost host;
    private ActivityController<PartyActivity> controller;
    private PartyActivity activity;
    private ShadowTextToSpeech speech;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        host.console.screenStatus = 0;
        host.console.statusFlags = 0x10; // in a party
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefer_party", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("party_enable_tty", true).putInt("party_voice_type", 1).commit();
        controller = Robolectric.buildActivity(PartyActivity.class, host.launch(PartyActivity.class)).create();
        speech = SpeechEngine.start();
        activity = controller.start().postCreate(null).resume().visible().get();
        host.waitFor(() -> list() != null && list().isShown() && list().getCount() == 1);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
    }

    private ListView list() {
        return activity.findViewById(R.id.party_list_view);
    }

    private Comment comment(int position) {
        return (Comment) list().getItemAtPosition(position);
    }

    private void send(String text) {
        EditText input = activity.findViewById(R.id.message_edit);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** The text of the next comment the console gets, letting the screen's timers run meanwhile. */
    private String nextSent() throws Exception {
        byte[] sent = null;
        for (int i = 0; i < 30 && (sent = host.console.awaitPacket(58, 100)) == null; i++) {
            host.advance(Duration.ofSeconds(1));
        }
        return new String(sent, 16, sent.length - 16, StandardCharsets.UTF_8);
    }

    @Test
    public void partyChatAndSettings() throws Exception {
        assertEquals("StandIn Party", ((TextView) activity.findViewById(R.id.party_name)).getText().toString());
        assertEquals("joined", comment(0).getCommentText());
        host.waitFor(() -> speech.getSpokenTextList().contains("joined"));

        send("hello");
        byte[] sent = host.console.awaitPacket(58, 3000);
        ByteBuffer packet = ByteBuffer.wrap(sent).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, packet.getInt(8)); // the comment's number
        assertEquals(1, packet.getInt(12)); // the voice chosen in the settings
        assertEquals("hello", new String(sent, 16, sent.length - 16, StandardCharsets.UTF_8));
        host.waitFor(() -> list().getCount() == 3); // sent, and shown back by the console
        assertEquals(Comment.ErrorState.NONE, comment(1).getErrorState());

        activity.findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Locale.ENGLISH, intent.getSerializableExtra("locale"));
        PartySettingsActivity settings = Robolectric.buildActivity(PartySettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.settings_item_voice_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, prefs.getInt("party_voice_type", -1));
        assertEquals(settings.getString(R.string.msg_voice_type_luke),
                ((TextView) settings.findViewById(R.id.settings_item_voice_type_result_text)).getText().toString());
        shadowOf(activity).receiveResult(intent, 3, null); // result 3 from the settings closes the party too
        host.waitFor(activity::isFinishing);
    }

    @Test
    public void inGameChatAndBackToTheList() throws Exception {
        host.console.partyEvent(4);
        host.waitFor(() -> list() == null);
        TextView warning = activity.findViewById(R.id.party_warning_message);
        assertEquals(activity.getString(R.string.msg_party_chat_prioritize_off), warning.getText().toString());
        host.console.partyEvent(5);
        host.waitFor(() -> list() != null && list().isShown() && list().getCount() == 1);
        assertEquals("StandIn Party", ((TextView) activity.findViewById(R.id.party_name)).getText().toString());
    }

    @Test
    public void sendQueue() throws Exception {
        // busy once, then taken on the retry ten seconds later
        host.console.partyBusyReplies = 1;
        send("first");
        host.console.awaitPacket(58, 3000);
        host.waitFor(() -> host.console.partyBusyReplies == 0);
        host.advance(Duration.ofSeconds(10));
        host.waitFor(() -> list().getCount() == 3);

        // a console that stays busy: ten comments wait in the queue, the next one fails at once
        host.console.partyBusyReplies = 100;
        for (int i = 0; i < 11; i++) {
            send("c" + i);
        }
        assertEquals(Comment.ErrorState.NONE, comment(3).getErrorState());
        assertEquals(Comment.ErrorState.SEND_ERROR, comment(13).getErrorState());
        // after a minute without a result, the queued ones fail too; the one taken stays fine
        host.advance(Duration.ofSeconds(61));
        for (int i = 3; i < 13; i++) {
            assertEquals(Comment.ErrorState.SEND_ERROR, comment(i).getErrorState());
        }
        assertEquals(Comment.ErrorState.NONE, comment(1).getErrorState());
        assertTrue(list().getCount() == 14);
    }

    @Test
    public void aCommentLeftBehindAFailedOneGoesOutNext() throws Exception {
        // the first comment fails after five busy replies, while the second waits behind it
        host.console.partyBusyReplies = 5;
        send("first");
        send("second");
        for (int i = 0; i < 5; i++) {
            assertEquals("first", nextSent());
        }
        host.waitFor(() -> comment(1).getErrorState() == Comment.ErrorState.SEND_ERROR);
        send("third");
        assertEquals("second", nextSent());
        assertEquals("third", nextSent());
    }
}
