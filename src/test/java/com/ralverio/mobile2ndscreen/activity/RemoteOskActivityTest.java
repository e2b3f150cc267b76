/*
 * Checks the remote keyboard activity against a logged-in ConsoleHost. Opened full screen, the
 * activity asks the console for its text box, and the test waits for a type 12 packet and then for
 * the field to show "abc". Edits made in the field and text typed on the console are then checked
 * to reach the other side, with each step waiting for a match before the next. The close button
 * sends a type 16 packet whose int at byte 8 is 1, finishes the activity and sets RESULT_OK.
 */
package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralverio.companionutil.ConsoleHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The remote keyboard as the header's keyboard icon opens it: the console's text box shown, edits
 * made here and on the console kept the same on both sides, and closing it closes the console's
 * keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteOskActivityTest {
    private ConsoleHost host;

    @Before
    public void setUp() throws Exception {
        // Logging in in setup means the activity finds a session as soon as it is created.
        host = new ConsoleHost();
        host.login();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void textBoxMirroredEditedAndClosed() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteOskActivity.class).putExtra("fullScreen", true);
        RemoteOskActivity activity = Robolectric.buildActivity(RemoteOskActivity.class, intent).setup().get();
        // The field's id is looked up by resource name at runtime through getIdResId.
        EditText field = activity.findViewById(activity.getIdResId("com_ralverio_companionutil_id_osk_edit_text"));
        assertNotNull(host.console.awaitPacket(12, 3000));
        host.waitFor(() -> "abc".equals(field.getText().toString()));

        field.getText().append("d");
        host.waitFor(() -> "abcd".equals(host.console.keyboardText));
        host.console.typeOnKeyboard("e");
        host.waitFor(() -> "abcde".equals(field.getText().toString()));
        // A replacement at the start, not only an append at the end, is mirrored to the console.
        field.getText().replace(0, 1, "X");
        host.waitFor(() -> "Xbcde".equals(host.console.keyboardText));
        assertEquals("Xbcde", field.getText().toString());

        activity.findViewById(activity.getIdResId("com_ralverio_companionutil_id_osk_close_button")).performClick();
        byte[] close = host.console.awaitPacket(16, 3000);
        assertEquals(1, ByteBuffer.wrap(close).order(ByteOrder.LITTLE_ENDIAN).getInt(8));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
