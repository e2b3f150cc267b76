/*
 * Subclasses the HomeActivity of the parent package and keeps all of its behaviour. After
 * super.onCreate returns, it calls DeviceUtil.applyOrientation on itself.
 */
package com.ralverio.mobile2ndscreen.activity.tablet;

import android.os.Bundle;

import com.ralverio.mobile2ndscreen.support.DeviceUtil;

public class HomeActivity extends com.ralverio.mobile2ndscreen.activity.HomeActivity {
    /* (非 Javadoc)
     * @see com.ralverio.mobile2ndscreen.activity.HomeActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceUtil.applyOrientation(this);
    }

}
