/*
 * Exposes the signed-in user as a content provider over a SQLite table named user that is kept to
 * one row. A UriMatcher sorts each request into the whole-table URI or a single-row URI, and
 * single-row requests are accepted only for id 1. DatabaseHelper creates the table with a default
 * row, and insert replaces whatever row exists. Every write notifies the content resolver for the
 * request URI, and query cursors register on that URI.
 */
package com.ralverio.mobile2ndscreen.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.HashMap;

/**
 * Provider which provides SigninUser data.
 *
 * Tables:
 * - user
 * Holds a single row with the signed-in user.
 *
 */
public class SigninUserProvider extends ContentProvider implements SigninUserContract {

    private static final String TAG = "SigninUserProvider";

    /**
     * Match codes returned by uriMatcher: USERS for the users path, USER for users followed by a
     * numeric id.
     */
    private static final int USERS = 0x01;
    private static final int USER = 0x02;

    private static final UriMatcher uriMatcher;

    private DatabaseHelper dbHelper;

    /**
     * Maps each public column name to itself for SQLiteQueryBuilder; with a null projection a
     * query returns these seven columns, and _id is not among them.
     */
    private static HashMap<String, String> projectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.ralverio.mobile2ndscreen.provider.signinuser", "users", USERS);
        // # matches only digit segments, so users/abc falls to NO_MATCH, while users/01 matches
        // here and is then rejected by the id check in each method.
        uriMatcher.addURI("com.ralverio.mobile2ndscreen.provider.signinuser", "users/#", USER);
        projectionMap = new HashMap<String, String>();
        projectionMap.put("isSignedIn", "isSignedIn");
        projectionMap.put("isOfficiallyVerified", "isOfficiallyVerified");
        projectionMap.put("onlineId", "onlineId");
        projectionMap.put("displayName", "displayName");
        projectionMap.put("firstName", "firstName");
        projectionMap.put("middleName", "middleName");
        projectionMap.put("lastName", "lastName");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case USERS:
                count = db.delete("user", where, whereArgs);
                break;
            case USER:
                // For .../users/1 the path segments are [users, 1], so index 1 is the id; any id
                // other than 1 is refused because the table holds only that row.
                String segment = uri.getPathSegments().get(1);
                if (!segment.equals("1")) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                String idWhere = "_id = " + segment;
                // The caller's filter is joined to the id test, so where isSignedIn = 1 becomes
                // _id = 1 AND isSignedIn = 1, and whereArgs still bind to its placeholders.
                if (where != null) {
                    where = idWhere + " AND " + where;
                } else {
                    where = idWhere;
                }
                count = db.delete("user", where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // getContext can return null, so observers are notified only when a context is present; a
        // delete matching no rows still sends the notification.
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case USERS: return "vnd.android.cursor.dir/vnd.com.playstation.mobile2ndscreen.user";
            case USER: return "vnd.android.cursor.item/vnd.com.playstation.mobile2ndscreen.user";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != USERS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Works on a copy so the caller's ContentValues are not changed when defaults are
            // added.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Any column the caller leaves out gets the same default as the row DatabaseHelper
        // inserts: 0 for the flags, empty text for the rest.
        if (!values.containsKey("isSignedIn")) {
            values.put("isSignedIn", 0);
        }

        if (!values.containsKey("isOfficiallyVerified")) {
            values.put("isOfficiallyVerified", 0);
        }

        if (!values.containsKey("onlineId")) {
            values.put("onlineId", "");
        }

        if (!values.containsKey("displayName")) {
            values.put("displayName", "");
        }

        if (!values.containsKey("firstName")) {
            values.put("firstName", "");
        }

        if (!values.containsKey("middleName")) {
            values.put("middleName", "");
        }

        if (!values.containsKey("lastName")) {
            values.put("lastName", "");
        }

        // only one user row is kept
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With the table emptied first and _id an INTEGER PRIMARY KEY without AUTOINCREMENT,
        // SQLite gives the new row _id 1 unless values set _id, so SINGLE_USER_URI keeps pointing
        // at it.
        db.delete("user", null, null);

        // insert returns -1 on failure, which leads to the SQLException below; on success the URI
        // given is returned as is, not extended with the row id.
        long rowId = db.insert("user", null, values);
        if (rowId > 0) {
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
            return uri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        DebugLog.logDebug(TAG, Binder.getCallingPid() + ", " + Binder.getCallingUid() + ", " + Thread.currentThread().getName());
        // Only the helper is built here; SQLiteOpenHelper opens or creates the database file on
        // the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("user");

        switch (uriMatcher.match(uri)) {
            case USERS:
                qb.setProjectionMap(projectionMap);
                break;
            case USER:
                String segment = uri.getPathSegments().get(1);
                if (!segment.equals("1")) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                qb.setProjectionMap(projectionMap);
                // Same single-row rule as delete; the id test becomes part of the WHERE clause the
                // builder produces, alongside any caller selection.
                qb.appendWhere("_id=" + segment);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "_id DESC";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        Context context = getContext();
        if (context != null) {
            // Registers the cursor on this URI so notifyChange calls from the write methods can
            // reach its observers.
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case USERS:
                // Unlike the single-row case, the caller's where is passed unchanged, so a null
                // where updates every row.
                count = db.update("user", values, where, whereArgs);
                break;
            case USER:
                String segment = uri.getPathSegments().get(1);
                if (!segment.equals("1")) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                String idWhere = "_id = " + segment;
                if (where != null) {
                    where = idWhere + " AND " + where;
                } else {
                    where = idWhere;
                }
                count = db.update("user", values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "signin_user_local.db", null, 2);
        }

        private void dropTable(SQLiteDatabase db) {
            // IF EXISTS keeps the drop from failing on a database without the table; other SQLite
            // errors are logged so onCreate still runs.
            try {
                db.execSQL("DROP TABLE IF EXISTS user");
            } catch (SQLiteException e) {
                DebugLog.logError(TAG, e);
            }
        }

        private void insertDefaultRow(SQLiteDatabase db) {
            try {
                ContentValues values = new ContentValues();
                values.clear();
                values.put("isSignedIn", 0);
                values.put("isOfficiallyVerified", 0);
                values.put("onlineId", "");
                values.put("displayName", "");
                values.put("firstName", "");
                values.put("middleName", "");
                values.put("lastName", "");
                // Seeds the row that SINGLE_USER_URI addresses; the new table is empty, so it gets
                // _id 1.
                db.insert("user", null, values);
            } catch (Exception e) {
                DebugLog.logError(TAG, e);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DebugLog.logWarning(TAG, "create database");
            db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY,isSignedIn INTEGER,isOfficiallyVerified INTEGER,onlineId TEXT,displayName TEXT,firstName TEXT,middleName TEXT,lastName TEXT);");

            insertDefaultRow(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.logWarning(TAG, "upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Any upgrade drops the table and rebuilds it, so the stored user is reset to the
            // signed-out default row.
            dropTable(db);
            onCreate(db);
        }
    }
}
