/*
 * Shared constants: an empty argument array and a default value from ThreadUtils.identity applied
 * to null.
 */
package com.draratro.snei.np.android.sso.client.internal;

import com.draratro.snei.np.android.sso.share.util.ThreadUtils;

/**
 * Constants.
 */
public interface SsoConstants {
    public final String[] EMPTY_ARGS = new String[0];

    public final String DEFAULT_VALUE = ThreadUtils.identity(null);
}
