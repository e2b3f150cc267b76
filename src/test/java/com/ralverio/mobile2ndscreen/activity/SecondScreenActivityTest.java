package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The second screen from ActivityLauncher.launchSecondScreen: the console's page, the page's
 * commands, rotation and zoom from the console's option bits, and the no-output and connect-error
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondScreenActivityTest {
    private ScreenHost host;
    private ActivityController<SecondScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller stays null when a test fails before start(). In that case only the host
            // is closed.
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private SecondScreenActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(SecondScreenActivity.class, intent).setup();
        // The clock moves a second so that work the activity schedules as it starts can run before
        // the test checks it.
        host.advance(Duration.ofSeconds(1));
        return controller.get();
    }

    private static void alert(WebView webView, String command) {
        // onJsAlert is called directly with the command as the alert message. The JsResult
        // callback ignores the answer, so only the activity's side effects are checked.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://127.0.0.1/", command, new JsResult(result -> {
        }));
    }

    @Test
    public void consolePageAndItsCommands() throws Exception {
        // landscape (option code 2), zoom (bit 24)
        host.console.screenOption = 2 | (1 << 24);
        // screenOption has to be set before launch so the activity reads it when it is created.
        SecondScreenActivity activity = start(host.launch(SecondScreenActivity.class));
        WebView webView = activity.findViewById(R.id.second_screen_webview);
        ShadowWebView page = shadowOf(webView);
        host.waitFor(() -> ("http://127.0.0.1:" + host.console.httpPort()).equals(page.getLastLoadedUrl()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(webView.getSettings().supportZoom());

        alert(webView, "scepsapp2ndscreenex://initialize");
        String script = page.getLastEvaluatedJavascript();
        // initialize answers with script evaluated in the page that sets the server address and
        // port. The two spaces before the equals sign are matched exactly.
        assertTrue(script, script.contains("scePsApp2ndScreenEx['serverAddress'] = '127.0.0.1';"));
        assertTrue(script, script.contains("scePsApp2ndScreenEx['serverHttpdPort']  = '" + host.console.httpPort() + "';"));

        // The URI is encoded so it survives as a single query value. A scheme nothing resolves is
        // reported back as 'FALSE'.
        alert(webView, "scepsapp2ndscreenex://isValidUri?uri=" + Uri.encode("nothing://here"));
        host.waitFor(() -> "javascript:scePsApp2ndScreenEx.setResultForIsValidUri('FALSE')".equals(page.getLastLoadedUrl()));

        alert(webView, "scepsapp2ndscreenex://setSleepPrevention?mode=1");
        // mode=1 adds FLAG_KEEP_SCREEN_ON to the window's flags.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // a photo from the gallery, sent to the page as a data URI
        File photo = File.createTempFile("photo", ".png");
        // An 8 by 8 PNG written to a temporary file serves as the photo the picker returns.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.advance(Duration.ofSeconds(1));
        alert(webView, "scepsapp2ndscreenex://selectPhoto2?reduction=0&maxSize=0");
        // The command opens an ACTION_PICK activity for a result. The file URI handed back through
        // receiveResult comes back to the page as a base64 PNG data URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:scePsApp2ndScreenEx.setResultForSelectPhoto2('data:image/png;base64,"));
        photo.delete();

        // the page fails to load: the connect-error screen, whose retry loads the page again
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrame(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                // The same value as WebViewClient.ERROR_HOST_LOOKUP.
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "unreachable";
            }
        });
        // The error screen replaces the WebView, so the lookup finds none. Retry, called directly
        // with a null view, creates a new WebView that loads the console page again.
        assertEquals(null, activity.findViewById(R.id.second_screen_webview));
        activity.onButtonRetryClick(null);
        WebView again = activity.findViewById(R.id.second_screen_webview);
        host.waitFor(() -> ("http://127.0.0.1:" + host.console.httpPort()).equals(shadowOf(again).getLastLoadedUrl()));
    }

    @Test
    public void noOutputScreen() throws Exception {
        host.console.screenStatus = 0;
        // login() is called here because launch(), which logs in, is not used. The activity is
        // started from a plain intent, skipping the launcher's choice of screen.
        host.login();
        SecondScreenActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), SecondScreenActivity.class));
        TextView warning = activity.findViewById(R.id.second_screen_warning_message);
        assertEquals(activity.getString(R.string.msg_comp_no_output), warning.getText().toString());
        // The header marks the second screen as the selected entry.
        assertTrue(activity.findViewById(R.id.header_portrait_second_screen_selected).isShown());
    }

    private static WebResourceRequest mainFrame() {
        // A GET request for the main frame at the console's address with no headers, so the error
        // is reported as belonging to the page itself.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse("http://127.0.0.1/");
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
