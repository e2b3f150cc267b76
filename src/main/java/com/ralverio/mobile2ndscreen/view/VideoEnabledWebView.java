/*
 * Extends WebView so a page can report that an HTML5 video has ended and the app can leave
 * fullscreen. setWebChromeClient remembers a VideoFullscreenChromeClient, and each load method
 * first registers VideoEndBridge under the name _VideoEnabledWebView. injectVideoEndListener adds
 * an 'ended' listener to the page's first video element, which calls notifyVideoEnd. That call
 * reaches onVideoEnded, which exits fullscreen on the main thread.
 */
package com.ralverio.mobile2ndscreen.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralverio.mobile2ndscreen.VideoFullscreenChromeClient;

import java.util.Map;

public class VideoEnabledWebView extends WebView {

    private VideoFullscreenChromeClient videoChromeClient;
    private boolean javascriptAdded = false;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("AddJavascriptInterface")
    private void addJavascriptInterfaceOnce() {
        if (!javascriptAdded) {
            addJavascriptInterface(new VideoEndBridge(), "_VideoEnabledWebView");
            javascriptAdded = true;
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so exiting fullscreen is
     * posted to the main looper.
     */
    public void onVideoEnded() {
        if (videoChromeClient != null && videoChromeClient.isFullscreen()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    videoChromeClient.exitFullscreen();
                }
            });
        }
    }

    /**
     * Returns true only when a tracked client was fullscreen and has been told to exit; otherwise
     * it does nothing and returns false.
     */
    public boolean stopFullscreenVideo() {
        boolean wasFullscreenBeforeExiting = false;

        if (videoChromeClient != null && videoChromeClient.isFullscreen()) {
            wasFullscreenBeforeExiting = true;
        }

        if (wasFullscreenBeforeExiting) {
            videoChromeClient.exitFullscreen();
        }

        return wasFullscreenBeforeExiting;
    }

    /**
     * Its one method is exposed to page scripts through the JavascriptInterface annotation and
     * forwards to onVideoEnded.
     */
    public class VideoEndBridge {
        @JavascriptInterface
        public void notifyVideoEnd() {
            onVideoEnded();
        }
    }

    /**
     * Only the first video element is handled. The last-seen element is held in a global var,
     * which a repeated var declaration does not reset, so injecting twice does not add a second
     * listener to the same element.
     */
    @TargetApi(19)
    public void injectVideoEndListener() {
        String javaScript = "";
        javaScript += "javascript:";
                      /* Create a variable for storing last video element */ 
        javaScript += "var _ytrp_html5_video_last;";
                      /* Search for an 'video' HTML element */
        javaScript += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                      /* Check if we found an HTML5 video element and that the video element is different than the one we already collected */
        javaScript += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
            javaScript += "_ytrp_html5_video_last = _ytrp_html5_video;";
                          /* Define the video 'ended' event listener callback which will pass the event to injected JavaScript interface method: _VideoEnabledWebView.notifyVideoEnd() */
            javaScript += "function _ytrp_html5_video_ended() {";
                javaScript += "_VideoEnabledWebView.notifyVideoEnd();"; // Must match Javascript interface name and method of VideoEnabledWebView
            javaScript += "}";
                          /* Add the defined 'ended' event listener to the HTML5 video element */
            javaScript += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
        javaScript += "}";

        // evaluateJavascript is used from KitKat on; earlier versions run the javascript: URL
        // through loadUrl, which also passes through the override here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                evaluateJavascript(javaScript, null);
            } catch (IllegalStateException ignored) {
                // The script is simply not injected.
            }
        } else {
            loadUrl(javaScript);
        }
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        addJavascriptInterfaceOnce();
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        addJavascriptInterfaceOnce();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        addJavascriptInterfaceOnce();
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        addJavascriptInterfaceOnce();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client != null) {
            if (client instanceof VideoFullscreenChromeClient) {
                videoChromeClient = (VideoFullscreenChromeClient) client;
            }
        } else {
            if (videoChromeClient != null) {
                videoChromeClient.exitFullscreen();
            }

            videoChromeClient = null;
        }

        super.setWebChromeClient(client);
    }
}
