/*
 * Runs the parent PinCodeActivity's onCreate unchanged, then calls DeviceUtil.applyOrientation
 * with this activity as the last creation step.
 */
package com.ralverio.mobile2ndscreen.activity.tablet;

import android.os.Bundle;

import com.ralverio.mobile2ndscreen.support.DeviceUtil;

public class PinCodeActivity extends com.ralverio.mobile2ndscreen.activity.PinCodeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtil.applyOrientation(this);
    }
}
