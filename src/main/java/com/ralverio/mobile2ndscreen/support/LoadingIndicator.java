/*
 * Controls one Activity's loading UI: a ProgressBar and a custom animated loading view, both found
 * by id after setContentView. Until setContentView runs, or if the layout lacks either view, calls
 * that touch that view do nothing. The showing flag is still tracked in that case.
 */
package com.ralverio.mobile2ndscreen.support;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.view.AdjustProgressHorizontalView;

public class LoadingIndicator {

    private final Activity activity;
    private ProgressBar progressBar;
    /**
     * Starts as true, so isShowing reports true before setShowing is ever called.
     */
    private boolean showing = true;
    private AdjustProgressHorizontalView customLoadingView = null;

    public LoadingIndicator(Activity activity) {
        this.activity = activity;
    }

    private void bindViews() {
        progressBar = (ProgressBar) activity.findViewById(R.id.inapp_progressbar);
        customLoadingView = (AdjustProgressHorizontalView) activity.findViewById(R.id.loading_image_view_custom);
    }

    /**
     * Use this instead of the Activity's own setContentView so the views get bound. Calling it
     * again binds them to the new layout.
     */
    public void setContentView(int id) {
        activity.setContentView(id);
        bindViews();
    }

    public void setShowing(boolean show) {
        showing = show;
        if (progressBar != null) {
            if(show) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // Hiding resets progress to 0 so the next showing starts empty. Hiding also always
                // turns off the custom view, even when no ProgressBar was found.
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }
        if(!show){
            setCustomLoadingVisible(false);
        }
    }

    public boolean hasProgressBar() {
        return progressBar != null;
    }

    public void setProgress(int progress) {
        // Progress updates are dropped while the bar is hidden, for example after
        // setShowing(false).
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(progress);
        }
    }

    public void setCustomLoadingVisible(boolean value) {
        if(customLoadingView != null) {
            if(value){
                customLoadingView.setVisibility(View.VISIBLE);
                customLoadingView.startAnimations();
            } else {
                // Animations are stopped before the view is hidden, and the animators are reset
                // afterwards.
                customLoadingView.stopAnimations();
                customLoadingView.setVisibility(View.GONE);
                customLoadingView.resetAnimators();
            }
        }

    }

    public boolean isShowing() {
        return showing;
    }
}
