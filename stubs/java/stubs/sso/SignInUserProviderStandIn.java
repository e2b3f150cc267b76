/*
 * Holds one row of column values in memory: install registers the provider with Robolectric's
 * package manager and creates it, query returns the row as a one-row cursor regardless of
 * arguments, and update merges values in.
 */
package stubs.sso;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * STAND-IN for the signed-in user provider of the SSO app
 * (content://com.scee.psxandroid.provider.signinuser/users/1): one user row, which query answers
 * and update merges the given values into. {@link #install} registers it with Robolectric.
 */
public class SignInUserProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.scee.psxandroid.provider.signinuser";

    /** The user row. */
    public final ContentValues row = new ContentValues();

    public static SignInUserProviderStandIn install(Application application) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = SignInUserProviderStandIn.class.getName();
        info.packageName = "com.scee.psxandroid";
        Shadows.shadowOf(application.getPackageManager()).addOrUpdateProvider(info);
        return Robolectric.buildContentProvider(SignInUserProviderStandIn.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String[] columns = row.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = row.get(columns[i]);
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        row.putAll(values);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
