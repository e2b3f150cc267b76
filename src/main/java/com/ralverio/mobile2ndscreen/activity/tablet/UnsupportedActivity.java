package com.ralverio.mobile2ndscreen.activity.tablet;

import android.os.Bundle;

import com.ralverio.mobile2ndscreen.support.DeviceUtil;

/**
 * A screen that displays information when the runtime environment does not
 * satisfy the requirements.
 */
public class UnsupportedActivity extends com.ralverio.mobile2ndscreen.activity.UnsupportedActivity {
    /* (非 Javadoc)
     * @see com.ralverio.mobile2ndscreen.activity.UnsupportedActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the screen first. Only then is the tablet orientation rule
        // applied.
        super.onCreate(savedInstanceState);
        DeviceUtil.applyOrientation(this);
    }

}
