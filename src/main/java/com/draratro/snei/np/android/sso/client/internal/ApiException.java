/*
 * Checked exception carrying a Bundle of extras, copied at construction, so later changes to the
 * caller's Bundle don't show here.
 */
package com.draratro.snei.np.android.sso.client.internal;

import android.os.Bundle;

/**
 * Represents API exception.
 *
 */
public class ApiException extends Exception {
    private final Bundle extras = new Bundle();

    public ApiException(Bundle extras) {
        this.extras.putAll(extras);
    }

    public Bundle getExtras() {
        return extras;
    }
}
