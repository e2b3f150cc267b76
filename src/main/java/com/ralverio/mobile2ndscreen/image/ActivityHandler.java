/*
 * Handler base that refers to its Activity only through a WeakReference, so pending messages do
 * not keep the activity reachable.
 */
package com.ralverio.mobile2ndscreen.image;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its activity only weakly.
 */
public abstract class ActivityHandler extends Handler {
    protected final WeakReference<Activity> activityRef;

    public ActivityHandler(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
}
