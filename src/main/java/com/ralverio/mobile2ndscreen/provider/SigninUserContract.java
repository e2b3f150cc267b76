/*
 * Holds the content URIs of the signed-in user provider: one for the user table as a whole and one
 * for its single row with _id 1.
 */
package com.ralverio.mobile2ndscreen.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SigninUserContract {

    final class SignInProvider implements BaseColumns {

        /** Content uri to everything */
        public static final Uri USERS_URI = Uri.parse("content://com.ralverio.mobile2ndscreen.provider.signinuser/users");

        /** Content uri to the single object */
        public static final Uri SINGLE_USER_URI = Uri.parse("content://com.ralverio.mobile2ndscreen.provider.signinuser/users/1");
    }
}
