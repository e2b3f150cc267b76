/*
 * Reads and writes the signed-in user's profile and sign-in state through content providers.
 * USERS_URI points to a provider that is used only after the package manager resolves its
 * authority, and the SignInProvider URIs point to the app's own user row. saveUser and
 * signInAndSync first copy data to the resolved provider when sync is true, then update the app's
 * row; getUser and getOnlineId with externalStore true try that provider first and fall back to
 * the app's row. isSignedInUser requires the ID from the chosen store to equal the app's stored ID
 * and the app's isSignedIn flag to be set. Failed provider calls are logged and swallowed, so
 * callers get null, empty maps or false instead of exceptions.
 */
package com.ralverio.mobile2ndscreen.support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.ralverio.companionutil.api.AuthManager;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.provider.SigninUserContract.SignInProvider;

import java.util.HashMap;
import java.util.Map;

public final class SignInUserStore {

    private static final String TAG = "j";

    /**
     * Hard-coded URI whose authority must resolve through isProviderAvailable before any read or
     * write uses it.
     */
    private final static Uri USERS_URI = Uri
        .parse("content://com.scee.psxandroid.provider.signinuser/users/1");
    /**
     * Used only by signIn, to insert when no online ID is given.
     */
    private final static Uri INSERT_URI = SignInProvider.USERS_URI;

    /**
     * Every read and write of the app's own sign-in row targets this URI.
     */
    private final static Uri SIGN_IN_STATUS_URI = SignInProvider.SINGLE_USER_URI;

    private final Context appContext;
    private final ContentResolver contentResolver;

    public SignInUserStore(Context context) {
        // Keeps the application context rather than the caller's, and uses it for the package
        // manager and for AuthManager.clearToken.
        this.appContext = context.getApplicationContext();
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Returns null only when the provider does not resolve. A failed query or an empty result
     * gives an empty map, and getUser treats only null as the signal to fall back.
     */
    private Map<String, Object> readUserFromProvider() {
        if (!isProviderAvailable(USERS_URI)) {
            return null;
        }

        Map<String, Object> sign_in_user_map = new HashMap<String, Object>();
        try {
            Cursor c = this.contentResolver.query(USERS_URI, null, null,
                null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // Copies every column of the first row. isOfficiallyVerified becomes a Boolean
                    // that is true for any nonzero value, and every other column is stored as a
                    // String.
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (c.getColumnName(i).equals("isOfficiallyVerified")) {
                            sign_in_user_map.put(c.getColumnName(i),
                                c.getInt(i) != 0);

                        } else {
                            sign_in_user_map.put(c.getColumnName(i),
                                c.getString(i));
                        }
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }

        return sign_in_user_map;
    }

    private void writeUserToProvider(Map<String, Object> user) {
        if (!isProviderAvailable(USERS_URI)) {
            return;
        }

        try {
            final ContentValues values = new ContentValues();
            values.clear();
            // isOfficiallyVerified is parsed from its text, a String or a Boolean, and stored as
            // 1 or 0.
            if (user.containsKey("isOfficiallyVerified")) {
                // Boolean.valueOf gives true only for the text "true" in any letter case, so a
                // missing value, "1" or "yes" all store 0.
                boolean value = Boolean.valueOf(String.valueOf(user
                    .get("isOfficiallyVerified")));
                values
                    .put(
                        "isOfficiallyVerified",
                        value ? 1 : 0);
            }
            // Only keys present in the map are written, and a key present with a null value writes
            // NULL. A non-String value makes the cast throw, and the catch logs it without
            // updating anything.
            if (user.containsKey("onlineId")) {
                values.put(
                    "onlineId",
                    (String) user.get("onlineId"));
            }
            if (user.containsKey("displayName")) {
                values.put(
                    "displayName",
                    (String) user.get("displayName"));
            }
            if (user.containsKey("firstName")) {
                values.put(
                    "firstName",
                    (String) user.get("firstName"));
            }
            if (user.containsKey("middleName")) {
                values.put(
                    "middleName",
                    (String) user.get("middleName"));
            }
            if (user.containsKey("lastName")) {
                values.put(
                    "lastName",
                    (String) user.get("lastName"));
            }
            // Skips the update when the map holds none of the listed keys; any other keys are
            // ignored.
            if (values.size() > 0) {
                this.contentResolver.update(USERS_URI, values, null, null);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
    }

    private boolean isProviderAvailable(Uri uri) {
        try {
            // resolveContentProvider returns null when no installed provider claims the authority,
            // which is reported as unavailable.
            final ProviderInfo pi = this.appContext
                .getPackageManager()
                .resolveContentProvider(uri.getAuthority(), 0);
            if (pi != null) {
                return true;
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }

        return false;
    }

    /**
     * Returns the onlineId column of the first row. The result is null when the provider does not
     * resolve, there is no row, the column is missing or the query fails.
     */
    private String readOnlineId() {
        if (!isProviderAvailable(USERS_URI)) {
            return null;
        }

        String sign_in_online_id = null;
        try {
            Cursor c = this.contentResolver.query(USERS_URI, null, null,
                null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (c
                            .getColumnName(i)
                            .equals(
                                "onlineId")) {
                            sign_in_online_id = c.getString(i);
                            break;
                        }
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }

        return sign_in_online_id;
    }

    private void writeOnlineId(String online_id) {
        if (!isProviderAvailable(USERS_URI)) {
            return;
        }

        try {
            // A null or empty ID never overwrites the value in the external provider.
            if (online_id == null || online_id.isEmpty()) {
                return;
            }

            final ContentValues values = new ContentValues();
            values.clear();
            values.put(
                "onlineId",
                online_id);
            this.contentResolver.update(USERS_URI, values, null, null);
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
    }

    /**
     * Maps the same keys as writeUserToProvider, but writes to the app's own row without an
     * availability check. When an onlineId key is present it also sets isSignedIn to 1, so saving
     * a profile that has an ID marks the user signed in.
     */
    private void writeSignInUser(Map<String, Object> user) {
        try {
            final ContentValues values = new ContentValues();
            values.clear();
            if (user.containsKey("isOfficiallyVerified")) {
                boolean value = Boolean.valueOf(String.valueOf(user
                    .get("isOfficiallyVerified")));
                values
                    .put(
                        "isOfficiallyVerified",
                        value ? 1 : 0);
            }
            if (user.containsKey("onlineId")) {
                values
                    .put(
                        "isSignedIn",
                        1);
                values.put(
                    "onlineId",
                    (String) user.get("onlineId"));
            }
            if (user.containsKey("displayName")) {
                values.put(
                    "displayName",
                    (String) user.get("displayName"));
            }
            if (user.containsKey("firstName")) {
                values.put(
                    "firstName",
                    (String) user.get("firstName"));
            }
            if (user.containsKey("middleName")) {
                values.put(
                    "middleName",
                    (String) user.get("middleName"));
            }
            if (user.containsKey("lastName")) {
                values.put(
                    "lastName",
                    (String) user.get("lastName"));
            }
            if (values.size() > 0) {
                this.contentResolver.update(SIGN_IN_STATUS_URI, values,
                    null, null);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
    }

    /**
     * Always returns a map, which is empty when the query fails or finds no row. isSignedIn is
     * left out, so the map holds the same profile fields that readUserFromProvider returns.
     */
    private Map<String, Object> readCurrentUser() {
        Map<String, Object> sign_in_user_map =
                new HashMap<String, Object>();
        try {
            Cursor c = this.contentResolver.query(SIGN_IN_STATUS_URI, null,
                null, null, null); // get sign-in status
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String key = c.getColumnName(i);
                        if (!key
                            .equals("isSignedIn")) {
                            if (key
                                .equals("isOfficiallyVerified")) {
                                sign_in_user_map.put(key, c.getInt(i) != 0);
                            } else {
                                sign_in_user_map.put(key, c.getString(i));
                            }
                        }
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }

        return sign_in_user_map;
    }

    /**
     * Same lookup as readOnlineId, but against the app's own row and without a provider check.
     */
    private String readCurrentOnlineId() {
        String sign_in_online_id = null;
        try {
            Cursor c = this.contentResolver.query(SIGN_IN_STATUS_URI, null,
                null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (c
                            .getColumnName(i)
                            .equals(
                                "onlineId")) {
                            sign_in_online_id = c.getString(i);
                            break;
                        }
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }

        return sign_in_online_id;
    }

    /**
     * Any positive value counts as signed in. A missing row or column, or a failed query, gives
     * false.
     */
    private boolean readSignedInFlag() {
        boolean sign_in = false;
        try {
            Cursor c = this.contentResolver.query(SIGN_IN_STATUS_URI, null,
                null, null, null); // get sign-in status
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (c
                            .getColumnName(i)
                            .equals(
                                "isSignedIn")) {
                            sign_in = c.getInt(i) > 0;
                            break;
                        }
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }

        return sign_in;
    }

    public void signIn(String onlineId) {
        try {
            final ContentValues values = new ContentValues();
            values.clear();
            // With a non-empty ID, the app's row is updated with isSignedIn 1 and the new ID.
            if (onlineId != null && !onlineId.isEmpty()) {
                values.put(
                    "isSignedIn",
                    1);
                values.put(
                    "onlineId",
                    onlineId);
                this.contentResolver.update(
                    SIGN_IN_STATUS_URI,
                    values,
                    null,
                    null);
            } else {
                // insert
                AuthManager.clearToken(this.appContext);
                // With a null or empty ID, the stored token is cleared first, then an insert with
                // no values is sent to INSERT_URI.
                this.contentResolver.insert(INSERT_URI, values);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
    }

    /**
     * The provider copy is written before the app's own row. writeOnlineId skips null and empty
     * IDs, while signIn treats those as the insert case.
     */
    public void signInAndSync(String onlineId, boolean sync) {
        if (sync) {
            writeOnlineId(onlineId);
        }
        signIn(onlineId);
    }

    /**
     * With sync true the profile goes to the external provider first; the app's row is always
     * updated afterwards.
     */
    public void saveUser(final Map<String, Object> user, boolean sync) {
        if (sync) {
            writeUserToProvider(user);
        }
        writeSignInUser(user);
    }

    /**
     * Changes only the isSignedIn flag and leaves the stored ID and profile untouched.
     */
    public void setSignedIn(boolean signedIn) {
        try {
            final ContentValues values = new ContentValues();
            values.clear();
            values.put(
                "isSignedIn",
                signedIn ? 1 : 0);
            this.contentResolver.update(SIGN_IN_STATUS_URI, values, null,
                null);
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        }
    }

    /**
     * Falls back to the app's row only when externalStore is false or the provider does not
     * resolve. A resolved provider with no row returns an empty map without falling back.
     */
    public Map<String, Object> getUser(boolean externalStore) {
        if (externalStore) {
            Map<String, Object> card_info = readUserFromProvider();
            if (card_info != null) {
                return card_info;
            }
        }
        return readCurrentUser();
    }

    /**
     * Falls back to the app's row when the external ID is null or empty.
     */
    public String getOnlineId(boolean externalStore) {
        if (externalStore) {
            final String online_id = readOnlineId();
            if (online_id != null && !online_id.isEmpty()) {
                return online_id;
            }
        }

        return readCurrentOnlineId();
    }

    public boolean isSignedInUser(boolean externalStore) {
        // For example, external "abc" with app row "abc" and a flag of 1 gives true, while an app
        // row of "xyz" gives false. With externalStore false both IDs come from the app's row, so
        // the check reduces to a non-empty ID plus a set flag.
        final String ps_online_id = getOnlineId(externalStore);
        final String online_id = readCurrentOnlineId();

        if (ps_online_id != null && online_id != null && !ps_online_id.isEmpty() &&
               ps_online_id.equals(online_id) && readSignedInFlag()
        ) {
            return true;
        }

        return false;
    }
}
