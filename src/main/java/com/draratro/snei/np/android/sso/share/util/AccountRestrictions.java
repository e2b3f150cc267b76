package com.draratro.snei.np.android.sso.share.util;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

/**
 * Confirm account restriction.
 */
public class AccountRestrictions {

    /**
     * Check if account modification is blocked.
     * 
     * @param context the context
     * @return true if account modification is blocked
     */
    public static boolean isAccountModificationBlocked(Context context) {
        // Reads the restrictions of the calling user only.
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        Bundle userRestrictions = userManager.getUserRestrictions();

        // A missing restriction counts as not blocked.
        boolean blocked = userRestrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);

        if(blocked) {
            return true;
        }

        return false;
    }
}
