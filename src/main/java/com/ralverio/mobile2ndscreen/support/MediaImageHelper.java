/*
 * Works out how far an image must be turned using MediaStore and EXIF data, turns a Bitmap, and
 * creates, updates or deletes image rows in the platform MediaStore provider, as well as reading a
 * row's file path or display name. The update and delete paths first resolve a content Uri to a
 * file path with queryFilePath. They then look the row up again in the external images table by
 * that path and act on its id. Every method is static, and the class keeps no state besides the
 * log tag. Provider failures mostly end in a log entry and a null, false or zero result rather
 * than an exception.
 */
package com.ralverio.mobile2ndscreen.support;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralverio.mobile2ndscreen.ApplicationGlobal;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaImageHelper {
    private static final String TAG = "g";

    /**
     * Tries three sources in turn and keeps the first non-zero angle. First comes the provider's
     * orientation column, read only when the query returns exactly one row. Then comes EXIF read
     * from uri.getPath(), then EXIF read from the path that queryFilePath reports. A real
     * orientation of 0 therefore also runs both fallbacks, and the result is 0 when all three fail
     * or give 0. Each failure is logged and does not stop the next attempt.
     */
    public static float getImageRotation(Uri uri, ContentResolver contentResolver) {
        Cursor cursor = null;
        float orientation = 0.0f;
        try {
            cursor = contentResolver.query(uri, new String[]{ "orientation" }, null, null, null);
            if ((cursor != null) && (cursor.getCount() == 1)) {
                cursor.moveToFirst();
                orientation = cursor.getInt(0);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (orientation == 0.0f) {
            try {
                orientation = MediaImageHelper.getExifRotation(uri.getPath());
            } catch (Exception uriPath) {
                DebugLog.logError(TAG, uriPath);
            }
        }
        // The path part of a content Uri is not a file on disk, so this attempt asks the provider
        // for the stored file path instead.
        if (orientation == 0.0f) {
            try {
                String uriPath;
                uriPath = queryFilePath(ApplicationGlobal.getInstance().getApplicationContext(), uri);

                orientation = MediaImageHelper.getExifRotation(uriPath);
            } catch (Exception uriPath) {
                DebugLog.logError(TAG, uriPath);
            }
        }
        return orientation;
    }

    /**
     * Maps EXIF orientation values to degrees: 6 gives 90, 3 gives 180 and 8 gives 270. Any other
     * value, including the default 1 for a missing tag, gives 0. An IOException while reading the
     * file is logged and also gives 0.
     */
    public static float getExifRotation(String path) {
        float rotation = 0.0f;
        try {
            ExifInterface exif = new ExifInterface(path);

            // EXIF orientation tag, 1 (normal) when missing
            int orientation = exif.getAttributeInt("Orientation", 1);

            switch (orientation) {
                case 6:
                    rotation = 90.0f;
                    break;
                case 3:
                    rotation = 180.0f;
                    break;
                case 8:
                    rotation = 270.0f;
                    break;
            }
        } catch (IOException e) {
            DebugLog.logError(TAG, e);
        }

        return rotation;
    }

    /**
     * With rotation 0 the same Bitmap instance comes back, so recycling the source also recycles
     * the result. Otherwise a new filtered Bitmap is made, and for 90 or 270 its width and height
     * swap, so 400x300 becomes 300x400. A null source is reported as an IOException.
     */
    public static Bitmap rotateBitmap(Bitmap imageSource, float rotation)
            throws IOException {
        Bitmap rotatedBitmap;

        if (imageSource == null) {
            throw new IOException("rotateImage() imageSource is null");
        }

        if (rotation == 0.0f) {
            rotatedBitmap = imageSource;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            rotatedBitmap = Bitmap.createBitmap(imageSource, 0, 0, imageSource.getWidth(), imageSource.getHeight(), matrix, true);
        }

        return rotatedBitmap;
    }

    /**
     * Inserts a new JPEG row into the external images table and returns the Uri that insert gives
     * back. Title and display name are the current local time to the second in yyyyMMddHHmmss form
     * plus .jpg, so two calls in the same second get the same name. DATE_ADDED is in seconds,
     * hence the division of the millisecond clock by 1000.
     */
    public static Uri createImageUri(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'.jpg'", Locale.getDefault());

        long time = System.currentTimeMillis();
        long dtSeconds = time / 1000;
        String dateTaken = sdf.format(new Date(time));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, dateTaken);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dtSeconds);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Asks the media scanner to index one file as an image. The completion callback does nothing,
     * so the caller learns neither when the scan ends nor its result.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{ path }, new String[]{ "image/*" }, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    /**
     * Refreshes the MediaStore row that already points at the file behind uri with a new timestamp
     * name, size and pixel dimensions, and it never inserts a row. Returns false when the path
     * cannot be resolved, the decoded width or height is not positive, the file is empty, no row
     * matches, or the update changes nothing.
     */
    public static boolean registerImage(Context context, Uri uri) {
        DebugLog.logDebug(TAG, "called");

        String path = queryFilePath(context, uri);
        if ((path == null) || (path.isEmpty())) {
            DebugLog.logErrorText(TAG, "get absolute path failed.");
            return false;
        }

        // Decodes only the header, so width and height are known without loading pixels.
        BitmapFactory.Options bitmapOptions = readFileBounds(path);
        if ((bitmapOptions.outWidth <= 0) || (bitmapOptions.outHeight <= 0)) {
            DebugLog.logErrorText(TAG, "bitmap size is illegal.");
            return false;
        }

        File file = new File(path);
        long fileSize = file.length();
        if (fileSize < 1L) {
            DebugLog.logErrorText(TAG, "file size is illegal.");
            return false;
        }

        String[] fileUri = { MediaStore.Images.Media._ID };

        String[] args = { path };

        long time = System.currentTimeMillis();
        long dtSeconds = time / 1000;
        String dateTaken = new SimpleDateFormat("yyyyMMddHHmmss'.jpg'", Locale.getDefault()).format(new Date(time));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, dateTaken);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, dateTaken);
        // DATE_TAKEN is stored in milliseconds while DATE_MODIFIED gets seconds, matching the
        // units those MediaStore columns use.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dtSeconds);
        values.put(MediaStore.Images.Media.SIZE, fileSize);
        values.put(MediaStore.Images.ImageColumns.WIDTH, bitmapOptions.outWidth);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, bitmapOptions.outHeight);

        ContentResolver cr = context.getContentResolver();

        // Matches the row by its stored _data path, and only the first matching row is updated.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileUri, "_data = ?", args, null);
        if (cursor == null) {
            DebugLog.logErrorText(TAG, "cursor is null.");
            return false;
        }

        int update = 0;

        if (cursor.moveToFirst()) {
            try {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                update = cr.update(imageUri, values, null, null);
            } catch (Exception e) {
                DebugLog.logErrorText(TAG, "invalid column:" + e.toString());
            }
        }

        cursor.close();

        return update > 0;
    }

    /**
     * Fills the returned options with the image's dimensions and MIME type without decoding
     * pixels. A Uri that the resolver cannot open throws FileNotFoundException to the caller, and
     * any opened stream is closed in finally.
     */
    public static BitmapFactory.Options readImageBounds(Uri uri, ContentResolver contentResolver)
            throws FileNotFoundException {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);

            bmpFactoryOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DebugLog.logError(TAG, e);
                }
            }
        }

        return bmpFactoryOptions;
    }

    private static BitmapFactory.Options readFileBounds(String path) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmpFactoryOptions);
        return bmpFactoryOptions;
    }

    /**
     * Uses the same path-based lookup as registerImage but deletes the first matching row by id.
     * Returns true only when the provider reports at least one deleted row.
     */
    public static boolean deleteFromMediaStore(Context context, Uri uri) {
        DebugLog.logDebug(TAG, "called");

        String path = queryFilePath(context, uri);
        if ((path == null) || (path.isEmpty())) {
            DebugLog.logErrorText(TAG, "get absolute path failed.");
            return false;
        }

        String[] projection = { MediaStore.Images.Media._ID };

        String selection = "_data = ?";

        String[] selectionArgs = { path };

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor == null) {
            DebugLog.logErrorText(TAG, "cursor is null.");
            return false;
        }

        int del = 0;

        if (cursor.moveToFirst()) {
            try {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                del = contentResolver.delete(deleteUri, null, null);
            } catch (Exception e) {
                DebugLog.logErrorText(TAG, "invalid column:" + e.toString());
            }
        }

        cursor.close();

        return del > 0;
    }

    /**
     * Returns the DATA column of the first row. The result is null when there is no cursor, no
     * row, or no such column; the error from getColumnIndexOrThrow is caught and logged. The
     * cursor is closed on every path past the null check.
     */
    public static String queryFilePath(Context context, Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            DebugLog.logErrorText(TAG, "cursor is null.");
            return null;
        }

        String path = null;

        try {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            if (cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            DebugLog.logErrorText(TAG, "invalid column:" + e.toString());
        }

        cursor.close();

        return path;
    }

    /**
     * Reads the DATA column of the first row. Any exception during the query or read is logged and
     * yields null, and the cursor is closed in finally.
     */
    public static String queryDataPath(Uri contentUri, ContentResolver contentResolver) {
        String filePath = null;

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(contentUri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                filePath = cursor.getString(idx);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * Works like queryDataPath but returns DISPLAY_NAME; DATA is requested too but not read.
     */
    public static String queryDisplayName(Uri contentUri, ContentResolver contentResolver) {
        String displayName = null;

        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(contentUri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

                displayName = cursor.getString(idx);
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return displayName;
    }
}
