package com.ralverio.mobile2ndscreen.activity.tablet;

import android.os.Bundle;

import com.ralverio.mobile2ndscreen.support.DeviceUtil;

/**
 * This screen enables the user to update to the latest version of the application.
 */
public class NeedApplicationUpdateActivity extends com.ralverio.mobile2ndscreen.activity.NeedApplicationUpdateActivity {
    /**
     * Tablet variant. It adds only the orientation rule after the base update screen is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base setup runs before the orientation is applied.
        super.onCreate(savedInstanceState);
        DeviceUtil.applyOrientation(this);
    }
}
