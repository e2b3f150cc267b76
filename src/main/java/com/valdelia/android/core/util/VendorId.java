package com.valdelia.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class VendorId {
    // Get a unique ID representing this vendor
    // The unique ID is generated when missing and stored in the default shared preferences
    public static String getVendorId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String vendorId = preferences.getString("TRUSTKIT_VENDOR_ID", "");
        // A missing key yields the empty default, so an absent or empty stored value both lead to
        // a fresh ID.
        if (vendorId.equals("")) {  // Need to generate the vendor ID
            KitLog.debug("Generating new vendor identifier...");
            vendorId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("TRUSTKIT_VENDOR_ID", vendorId);
            // apply() writes in the background, and the new ID is returned without waiting for the
            // write.
            editor.apply();
        }

        return vendorId;
    }
}
