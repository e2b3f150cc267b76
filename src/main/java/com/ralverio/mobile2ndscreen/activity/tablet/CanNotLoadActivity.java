/*
 * Extends the CanNotLoadActivity of the parent activity package by one creation step. Once the
 * superclass onCreate has finished, the activity passes itself to DeviceUtil.applyOrientation.
 */
package com.ralverio.mobile2ndscreen.activity.tablet;

import android.os.Bundle;

import com.ralverio.mobile2ndscreen.support.DeviceUtil;

public class CanNotLoadActivity extends com.ralverio.mobile2ndscreen.activity.CanNotLoadActivity {

    /* (非 Javadoc)
     * @see com.ralverio.mobile2ndscreen.activity.CanNotLoadActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtil.applyOrientation(this);
    }

}
