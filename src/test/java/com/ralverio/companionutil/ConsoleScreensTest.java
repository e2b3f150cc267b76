/*
 * Tests the console library's screens by starting them from their intents against a
 * StandInConsole, through a ScreenHost. The host starts activities, reaches the child screens they
 * open, passes a child's result back to its parent, and runs the main looper. The entry screen's
 * behaviour depends on its request_code: a full connect with discovery, PIN and game boot; a
 * connect with an existing session; a sign-in error; an echoed result; and a no-network error in
 * each result type. The PIN and passcode screens are started the way ConnectManager starts them,
 * after a login that asks for the code.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.activity.PassCodeActivity;
import com.ralverio.mobile2ndscreen.activity.PinCodeActivity;

import java.io.Serializable;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInConsole;

/**
 * The console library's screens from their start intents, against the stand-in console: the entry
 * screen (request_code 256 to 267) through discovery, connecting, the PIN and the game boot, and
 * the app's PIN and passcode screens as ConnectManager starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleScreensTest {
    /**
     * The detail error expected for all three result types when the network is off.
     */
    private static final int NO_NETWORK = 0x80F80801;
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * request_code picks the entry screen's job: 256 connects, 259 echoes result_code, and 262 and
     * 267 return SigninData and AuthorizationCodeData.
     */
    private static Intent entry(int requestCode) {
        return new Intent().putExtra("request_code", requestCode);
    }

    /**
     * The entry screen returns its outcome as a CompanionUtilServerData under "ServerData" in the
     * result intent.
     */
    private static CompanionUtilServerData serverData(Activity activity) {
        return (CompanionUtilServerData) shadowOf(activity).getResultIntent().getSerializableExtra("ServerData");
    }

    /** The detail error that the caller reads from the returned ServerData (it has no getter here). */
    private static int detailError(CompanionUtilServerData data) throws Exception {
        // The private field mDetailError is read by name through reflection, so renaming it breaks
        // these tests at run time.
        java.lang.reflect.Field field = CompanionUtilServerData.class.getDeclaredField("mDetailError");
        field.setAccessible(true);
        return field.getInt(data);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void entryConnectsThroughDiscoveryThePinAndTheGameBoot() throws Exception {
        host.console.pin = "A1B2C3D4";
        // With no session logged in, the entry screen opens the discovery list first.
        ActivityController<CompanionUtilDummyActivity> entry = host.start(CompanionUtilDummyActivity.class, entry(256));

        // no session yet: the list of consoles found
        ActivityController<Activity> discovery = host.child(entry, 2);
        ListView list = discovery.get().findViewById(R.id.listView);
        // Discovery must find exactly one console, the StandInConsole, before the row can be read.
        host.waitFor(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(StandInConsole.HOST_NAME, ((TextView) row.findViewById(R.id.com_ralverio_companionutil_id_column_name)).getText());
        assertEquals("On", ((TextView) row.findViewById(R.id.com_ralverio_companionutil_id_column_status)).getText());
        // Clicking the row chooses the console; answer hands the discovery screen's result back to
        // the entry screen, which then opens the connecting screen.
        list.performItemClick(row, 0, 0);
        host.answer(entry, discovery);

        // the console asks for the PIN at login
        ActivityController<Activity> connecting = host.child(entry, 3);
        // start_mode is 0 when the connect follows discovery and 1 when a session already exists.
        assertEquals(0, connecting.getIntent().getIntExtra("start_mode", -1));
        ActivityController<Activity> pin = host.child(connecting, 0);
        host.waitFor(() -> pin.get().findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text) != null);
        ((EditText) pin.get().findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text)).setText("A1B2C3D4");
        pin.get().findViewById(R.id.com_ralverio_companionutil_id_send_button).performClick();
        host.answer(connecting, pin);
        assertEquals("Connected", text(connecting.get(), R.id.com_ralverio_companionutil_id_connecting_status_text));

        // the game boots, and the screen stays at least 2 s
        assertNotNull(host.console.awaitPacket(36, 5000));
        host.waitFor(() -> host.events.contains("13"));
        host.advance(Duration.ofMillis(2000));
        host.answer(entry, connecting);
        CompanionUtilServerData connected = serverData(entry.get());
        assertEquals(Activity.RESULT_OK, shadowOf(entry.get()).getResultCode());
        // A successful connect returns error -1, the console's name and its TCP port.
        assertEquals(-1, connected.getError());
        assertEquals(StandInConsole.HOST_NAME, connected.getName());
        assertEquals(host.console.tcpPort(), connected.getPort());
    }

    @Test
    public void entryWithASessionBootsAfterTheRunningAppIsClosed() throws Exception {
        host.console.runningApp = "Running Game";
        // The session is logged in before the entry screen starts, so it skips discovery and
        // connects in start_mode 1.
        host.login("0");
        ActivityController<CompanionUtilDummyActivity> entry = host.start(CompanionUtilDummyActivity.class, entry(256));
        ActivityController<Activity> connecting = host.child(entry, 3);
        assertEquals(1, connecting.getIntent().getIntExtra("start_mode", -1));

        // With an app running, the screen asks first, naming that app. Packet 36 is sent both
        // before and after the confirmation, so event 13 must arrive twice before the 2 s wait.
        Dialog confirm = host.dialog();
        assertEquals("Running Game", ((TextView) confirm.findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name_text))
                .getText().toString());
        assertNotNull(host.console.awaitPacket(36, 5000));
        confirm.findViewById(R.id.dialog_permission_positive).performClick();
        assertNotNull(host.console.awaitPacket(36, 5000));
        host.waitFor(() -> host.events.stream().filter("13"::equals).count() == 2);
        host.advance(Duration.ofMillis(2000));
        host.answer(entry, connecting);
        assertEquals(-1, serverData(entry.get()).getError());
    }

    @Test
    public void entryWithoutSignInReturnsTheSignInError() throws Exception {
        // Without a token, the entry screen starts CompanionUtilSigninActivity for request code 1.
        TokenStore.getInstance().clear();
        ActivityController<CompanionUtilDummyActivity> entry = host.start(CompanionUtilDummyActivity.class, entry(256));
        host.waitFor(() -> shadowOf(entry.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signin = shadowOf(entry.get()).getNextStartedActivityForResult();
        assertEquals(1, signin.requestCode);
        assertEquals(CompanionUtilSigninActivity.class.getName(), signin.intent.getComponent().getClassName());
        PsnErrorInfo error = new PsnErrorInfo();
        error.setError(3);
        error.setDetailError(-2131227903);
        // The sign-in answers result code 3 with a PsnErrorInfo, and the entry screen copies both
        // its error and detail error into the returned ServerData.
        shadowOf(entry.get()).receiveResult(signin.intent, 3, new Intent().putExtra("SigninData", error));
        assertEquals(3, serverData(entry.get()).getError());
        assertEquals(-2131227903, detailError(serverData(entry.get())));
    }

    @Test
    public void entryEchoesItsResultAndReportsNoNetworkInTheResultTypeAsked() throws Exception {
        ActivityController<CompanionUtilDummyActivity> echo = host.start(CompanionUtilDummyActivity.class,
                entry(259).putExtra("result_code", 5));
        assertFalse(echo.get().isFinishing());
        host.advance(Duration.ofMillis(500));
        assertTrue(echo.get().isFinishing());
        assertEquals(5, shadowOf(echo.get()).getResultCode());

        // With the network off, each request code shows a dialog; confirming it finishes the
        // screen with result code 3.
        ScreenHost.network(host.app, false);
        String[][] asked = { { "256", "ServerData" }, { "262", "SigninData" }, { "267", "AuthorizationCodeData" } };
        for (String[] request : asked) {
            ActivityController<CompanionUtilDummyActivity> entry = host.start(CompanionUtilDummyActivity.class,
                    entry(Integer.parseInt(request[0])));
            ((android.support.v7.app.AlertDialog) host.dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            host.waitFor(() -> entry.get().isFinishing());
            assertEquals(3, shadowOf(entry.get()).getResultCode());
            Serializable data = shadowOf(entry.get()).getResultIntent().getSerializableExtra(request[1]);
            // The extra's runtime type picks the getters. With request 256 it is a
            // CompanionUtilServerData, 262 gives a PsnErrorInfo and 267 an AuthResult; each must
            // hold error 3 and detail NO_NETWORK.
            int[] error = data instanceof CompanionUtilServerData
                    ? new int[] { ((CompanionUtilServerData) data).getError(), detailError((CompanionUtilServerData) data) }
                    : data instanceof PsnErrorInfo ? new int[] { ((PsnErrorInfo) data).getError(), ((PsnErrorInfo) data).getDetailError() }
                    : new int[] { ((AuthResult) data).getError(), ((AuthResult) data).getDetailError() };
            assertEquals(request[0], 3, error[0]);
            assertEquals(request[0], NO_NETWORK, error[1]);
        }
    }

    @Test
    public void pinScreenTakesEightCharactersAndAsksAgainAfterAWrongOne() throws Exception {
        host.console.pin = "A1B2C3D4";
        Activity pin = codeScreen(PinCodeActivity.class, "20", R.id.com_ralverio_companionutil_id_pincode_edit_text);
        EditText edit = pin.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text);
        Button send = pin.findViewById(R.id.com_ralverio_companionutil_id_send_button);
        // Seven characters keep the send button disabled; the eighth enables it.
        edit.setText("A1B2C3D");
        assertFalse(send.isEnabled());
        edit.setText("A1B2C3D5");
        send.performClick();

        // A wrong PIN brings a dialog with the wrong-number message; after OK the field is shown
        // again, empty.
        Dialog wrong = host.dialog();
        assertEquals(pin.getString(R.string.com_ralverio_companionutil_msg_comp_error_wrong_number_entered),
                ((TextView) wrong.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) wrong).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> pin.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text) != null);
        edit = pin.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text);
        assertEquals("", edit.getText().toString());
        edit.setText("A1B2C3D4");
        pin.findViewById(R.id.com_ralverio_companionutil_id_send_button).performClick();
        host.waitFor(() -> pin.isFinishing());
        // The right PIN finishes the screen with RESULT_OK and errorDetail 0.
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals(0, shadowOf(pin).getResultIntent().getIntExtra("errorDetail", -1));
    }

    @Test
    public void passcodeScreenMasksFourDigitsAndWarnsOfAWrongOne() throws Exception {
        host.console.passcode = "1357";
        Activity pass = codeScreen(PassCodeActivity.class, "22", R.id.com_ralverio_companionutil_id_passcode_edit_text1);
        // Each field gets one character, the first showing "*" with its asterisk visible. With "x"
        // in the last field, no packet 30 reaches the console within 300 ms.
        type(pass, "123x");
        assertEquals("*", text(pass, R.id.com_ralverio_companionutil_id_passcode_edit_text1));
        assertEquals(View.VISIBLE, pass.findViewById(R.id.com_ralverio_companionutil_id_passcode_asterisk1).getVisibility());
        assertNull(host.console.awaitPacket(30, 300));
        type(pass, "2468");
        // A full wrong code makes the warning visible and hides the first asterisk; the right code
        // then finishes with RESULT_OK.
        host.waitFor(() -> pass.findViewById(R.id.com_ralverio_companionutil_id_passcode_warning) != null
                && pass.findViewById(R.id.com_ralverio_companionutil_id_passcode_warning).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, pass.findViewById(R.id.com_ralverio_companionutil_id_passcode_asterisk1).getVisibility());
        type(pass, "1357");
        host.waitFor(() -> pass.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pass).getResultCode());
    }

    /** The PIN or passcode screen as ConnectManager starts it, once the login asks for the code. */
    private <A extends Activity> A codeScreen(Class<A> type, String loginResult, int field) throws Exception {
        // The login result string asks for the code: "20" for the PIN screen, "22" for the
        // passcode screen.
        host.login(loginResult);
        // FLAG_ACTIVITY_REORDER_TO_FRONT matches how ConnectManager starts these screens, and the
        // wait below covers the layout appearing after start.
        ActivityController<A> screen = host.start(type, new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        host.waitFor(() -> screen.get().findViewById(field) != null);
        return screen.get();
    }

    /** Types one character into each passcode field, as the keyboard does. */
    private static void type(Activity screen, String digits) {
        // digits needs at least four characters; "1357" puts "1", "3", "5" and "7" in the four
        // fields in order.
        int[] fields = { R.id.com_ralverio_companionutil_id_passcode_edit_text1, R.id.com_ralverio_companionutil_id_passcode_edit_text2,
            R.id.com_ralverio_companionutil_id_passcode_edit_text3, R.id.com_ralverio_companionutil_id_passcode_edit_text4 };
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(digits.substring(i, i + 1));
        }
    }
}
