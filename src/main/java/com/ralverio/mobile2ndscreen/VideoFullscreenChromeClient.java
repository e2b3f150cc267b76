/*
 * Adds full-screen display of HTML5 video to the command-dispatching chrome client. When WebView
 * asks to show a custom view, it is wrapped in a black container laid over the activity's decor
 * view, and the hardware volume keys are pointed at the music stream. Releasing the back key, the
 * video ending or WebView hiding the view all lead to exitFullscreen, which removes the container,
 * notifies WebView and restores the default volume stream. All of this works only when the given
 * WebView is a VideoEnabledWebView; otherwise the overrides return early or fall back to the base
 * class.
 */
package com.ralverio.mobile2ndscreen;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ralverio.mobile2ndscreen.view.VideoEnabledWebView;

public abstract class VideoFullscreenChromeClient extends UriCommandChromeClient {

    private final VideoEnabledWebView webView;
    private final FrameLayout decorView;
    private VideoView videoView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private boolean customViewShown = false;

    /**
     * Never use this.
     */
    private VideoFullscreenChromeClient() {
        webView = null;
        decorView = null;
    }


    public VideoFullscreenChromeClient(final WebView webView) {
        FrameLayout _decorView = null;

        if (webView instanceof VideoEnabledWebView) {

            this.webView = (VideoEnabledWebView) webView;

            // getActivityContext reads this.webView, so that field must be assigned first; the
            // cast throws ClassCastException if the web view's context is not an Activity.
            _decorView = (FrameLayout) ((Activity) getActivityContext())
                    .getWindow().getDecorView();
        } else {
            this.webView = null;
        }
        this.decorView = _decorView;
    }

    private void addCustomView(final View view) {
        if (webView == null) {
            return;
        }
        // The container intercepts only the back key's release to leave full screen; the press and
        // every other key pass through unchanged.
        customViewContainer = new FrameLayout(getActivityContext()) {
            @Override
            public boolean dispatchKeyEvent(final KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    exitFullscreen();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };

        customViewContainer.setBackgroundResource(android.R.color.black);
        customViewContainer.addView(view);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;


        // Added over the whole decor view at full width and height, so the video covers all of the
        // activity's content.
        decorView.addView(customViewContainer, layoutParams);

        customViewShown = true;
    }


    private Context getActivityContext() {
        return webView.getContext();
    }

    public void exitFullscreen() {
        if (webView == null) {
            return;
        }
        // Acts only while shown and clears the flag at the end, so calls after the first exit do
        // nothing.
        if (isFullscreen()) {
            if (videoView != null) {
                videoView.stopPlayback();
            }
            decorView.removeView(customViewContainer);
            // Tells WebView the custom view is gone, using the callback handed over by
            // onShowCustomView.
            customViewCallback.onCustomViewHidden();
            ((Activity) getActivityContext())
                    .setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            customViewShown = false;
        }
    }

    public boolean isFullscreen() {
        return customViewShown;
    }


    @Override
    public View getVideoLoadingProgressView() {
        if (webView == null) {
            return super.getVideoLoadingProgressView();
        }
        ProgressBar progressBar = new ProgressBar(getActivityContext());
        progressBar.setIndeterminate(true);
        return progressBar;
    }

    @Override
    public void onHideCustomView() {
        if (webView == null) {
            return;
        }
        exitFullscreen();
    }

    @Override
    public void onShowCustomView(final View view, final int requestedOrientation,
                                 final CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(final View view,
                                 final CustomViewCallback callback) {
        // The base call runs even when the web view is not a VideoEnabledWebView.
        super.onShowCustomView(view, callback);

        if (webView == null) {
            return;
        }
        ((Activity) getActivityContext())
                .setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set before the view type is checked, so isFullscreen reports true for any custom view
        // shown here.
        customViewShown = true;

        customViewCallback = callback;

        if (view instanceof FrameLayout) {

            FrameLayout frameLayout = (FrameLayout) view;

            // A view can have only one parent, so the focused VideoView is detached from WebView's
            // frame before being added to the container, and its completion closes full screen.
            if (frameLayout.getFocusedChild() instanceof VideoView) {
                videoView = (VideoView) frameLayout.getFocusedChild();
                frameLayout.removeView(videoView);
                addCustomView(videoView);
                videoView
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(final MediaPlayer mp) {
                                exitFullscreen();
                            }
                        });
            } else {
                // For any other content, the web view's injectVideoEndListener is called and the
                // whole frame is shown instead of a lone VideoView.
                webView.injectVideoEndListener();
                addCustomView(view);
            }
        }
    }
}
