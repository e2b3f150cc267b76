/*
 * Adds one step to the parent CommentViewerActivity's creation: after super.onCreate completes,
 * the activity passes itself to DeviceUtil.applyOrientation.
 */
package com.ralverio.mobile2ndscreen.activity.tablet;

import android.os.Bundle;

import com.ralverio.mobile2ndscreen.support.DeviceUtil;

/**
 * This activity is used to display users' comments.
 */
public class CommentViewerActivity extends com.ralverio.mobile2ndscreen.activity.CommentViewerActivity {
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtil.applyOrientation(this);
    }
}
