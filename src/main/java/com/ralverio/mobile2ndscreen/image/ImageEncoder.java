/*
 * Turns an image referenced by a Uri into a Base64 string, either by copying the original bytes or
 * by decoding, rotating and recompressing the image to fit a byte limit. The public entry points
 * build an EncodeRequest holding the source, its rotation, whether scaling is allowed, the byte
 * limit and a resolution limit taken from the device's largest camera picture size. encodeRequest
 * then measures the file, asks calculateSampleSize for a sample size or a rejection code, and
 * either copies the stream or calls compressToBytes, which re-decodes through decodeBitmap while
 * lowering quality or doubling the sample size. Failures come back as null or as strings starting
 * with "error:".
 */
package com.ralverio.mobile2ndscreen.image;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Size;

import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.support.DeviceUtil2;
import com.ralverio.mobile2ndscreen.support.MediaImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Locale;

/**
 * 画像UriをBase64化する。
 */
public class ImageEncoder {
    private static final String TAG = "l";

    /**
     * Used only by findCamera2PictureSize to reach the camera service.
     */
    private Context context;

    public ImageEncoder (Context context) {
        this.context = context;
    }

    private Bitmap decodeBitmap (EncodeRequest request, DecodeParams params) {
        // The options object is the one filled by the bounds read in calculateSampleSize, so the
        // flag is cleared here to make decodeStream return pixels rather than only dimensions; the
        // sample size is copied in on every call because compressToBytes doubles it between
        // decodes.
        params.options.inJustDecodeBounds = false;
        params.options.inSampleSize = params.sampleSize;

        InputStream is = null;
        try {
            is = request.resolver.openInputStream(request.uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, params.options);
            // 回転させる
            return MediaImageHelper.rotateBitmap(bitmap, request.orientation);
        } catch (IOException e) {
            DebugLog.logError(TAG, e);
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                DebugLog.logError(TAG, e);
            }
        }
    }

    /**
     * imageUriからファイルパスを取得する。
     * @param uri 画像Uri
     * @param resolver コンテントリゾルバ
     * @return ファイルパス
     */
    public static String getFilePath (Uri uri, ContentResolver resolver) {
        String result;
        if (uri == null) {
            String msg = "uri is null";
            DebugLog.logErrorText(TAG, msg);
            return null;
        }

        // A Uri with no scheme, or a file scheme, takes the else branch and yields its raw path.
        if ("content".equals(uri.getScheme())) {
            // コンテントプロバイダーから取得
            result = MediaImageHelper.queryDataPath(uri, resolver);
            // フルパスが取れない場合は、ファイル名を取得
            if (result == null) {
                result = MediaImageHelper.queryDisplayName(uri, resolver);
            }
        } else {
            // ストレージから取得
            result = uri.getPath();
        }
        return result;
    }

    /**
     * base64化する。
     * @param uri 画像Uri
     * @param mimeType 画像フォーマット（拡張子）
     * @param resolver コンテントリゾルバ
     * @return エンコードした文字列
     */
    private String encodeUriWithType (Uri uri, String mimeType, ContentResolver resolver) {
        if (uri == null) {
            String msg = "uri is null";
            DebugLog.logErrorText(TAG, msg);
            return null;
        }

        // Queries the cameras on every call, so each encode opens the camera service or the
        // cameras themselves.
        Dimensions pictureSize = getPictureSize();

        // maxBytes -1 selects the fit-within-1280x720 path in calculateSampleSize; setSource must
        // come before setOptions because setSource resets the limit to an unlimited Dimensions.
        EncodeRequest request = new EncodeRequest()
                .setSource(uri, resolver, mimeType)
                .setOptions(true, -1
                        , pictureSize.min, pictureSize.max)
                ;

        return encodeRequest(request);
    }

    /**
     * base64化する。
     * @param uri 画像Uri
     * @param mimeType 画像フォーマット（拡張子）
     * @param resolver コンテントリゾルバ
     * @param allowScale スケーリングを許可するか
     * @param maxBytes 上限バイトサイズ（0以下の場合は既定の上限）
     * @return エンコードした文字列
     */
    private String encodeUriWithOptions (Uri uri, String mimeType, ContentResolver resolver, boolean allowScale, int maxBytes) {
        if (uri == null) {
            String msg = "uri is null";
            DebugLog.logErrorText(TAG, msg);
            return null;
        }

        Dimensions pictureSize = getPictureSize();

        // Same build order as encodeUriWithType, but the caller's scale permission and byte limit
        // are kept; a maxBytes of 0 still takes the byte-limited path, where byteLimit turns it
        // into 1048576.
        EncodeRequest request = new EncodeRequest()
                .setSource(uri, resolver, mimeType)
                .setOptions(allowScale, maxBytes
                        , pictureSize.min, pictureSize.max)
                ;

        return encodeRequest(request);
    }

    public static String getFileExtension (String filePath) {
        try {
            String fileName = new File(filePath).getName();

            // Only the last path segment is searched, so dots in directory names are ignored;
            // "a/archive.tar.gz" gives "gz", and a name without a dot gives "".
            int dotId = fileName.lastIndexOf('.');
            String result;
            if (dotId >= 0) {
                result = fileName.substring(dotId + 1);
            } else {
                result = "";
            }
            String lowerResult = result.toLowerCase(Locale.ENGLISH);
            // Folds "JPEG" and "jpeg" into "jpg" so callers see one spelling for JPEG files.
            if (lowerResult.equals("jpeg")) {
                return "jpg";
            }
            return lowerResult;

        } catch (Exception ex) {
            // Reached when filePath is null, since new File(null) throws NullPointerException, so
            // a null path yields null.
            DebugLog.logError(TAG, ex);
            return null;
        }
    }

    /**
     * リクエストを元に圧縮したバイト配列のバッファを取得する。
     * @param request 画像選択リクエスト
     * @param params デコードパラメータ
     * @param compressFormat Bitmapの圧縮フォーマット
     * @return 圧縮したデータ。作成に失敗した場合null
     */
    private byte[] compressToBytes (EncodeRequest request, DecodeParams params, Bitmap.CompressFormat compressFormat) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Falls back to 1048576 bytes when the request's maxBytes is zero or negative.
        int maxBytes = request.byteLimit();
        try {
            Bitmap bitmap = decodeBitmap(request, params);
            // The first attempt is always at quality 100 on the bitmap decoded with the sample
            // size from calculateSampleSize.
            if (! bitmap.compress(compressFormat, 100, outputStream)) {
                throw new IOException("compress is failed");
            }

            // 圧縮率の可能な解像度の場合
            int compressLevel = 100;
            // Long and short sides are compared separately, so a portrait and a landscape bitmap
            // of the same shape are treated alike.
            int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
            int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // The loop only runs while the bitmap is at most 4096 on its long side and 2160 on its
            // short side; a larger bitmap leaves the quality-100 bytes as the result whatever
            // their size.
            while (outputStream.size() > maxBytes
                    && maxSize <= 4096
                    && minSize <= 2160) {
                // 上限まで下げても尚、超過している場合
                if (compressLevel < 60) {
                    // スケーリングなし
                    if (! request.allowScale) {
                        throw new InvalidParameterException("size exceed");
                    }
                    // リサイズ
                    params.sampleSize *= 2;
                    // Starting from 1 the sample size goes 2, 4 and so on, and this throws when it
                    // reaches 4096; InvalidParameterException is not an IOException, so it passes
                    // to encodeRequest, which answers "error:exceeded".
                    if (4096 <= params.sampleSize) {
                        throw new InvalidParameterException("compress is failed(scale)");
                    }
                    // After re-decoding, quality restarts from 100 and the line below lowers it to
                    // 90, so each resolution is tried at 90, 80, 70, 60 and 50 before the next
                    // doubling. Bitmap.compress ignores quality for PNG, so for PNG only the
                    // doubling shrinks the output.
                    bitmap = decodeBitmap(request, params);
                    compressLevel = 100;
                }
                compressLevel -= 10;
                // Cleared so each attempt's size is measured alone rather than appended to the
                // previous one.
                outputStream.reset();
                if (! bitmap.compress(compressFormat, compressLevel, outputStream)) {
                    throw new IOException("compress is failed");
                }
                // 解像度を再取得
                maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
                minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            }
            outputStream.flush();
            return outputStream.toByteArray();
        } catch (IOException e) {
            DebugLog.logError(TAG, e);
            return null;
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                String msg = e.getClass() + " close error";
                DebugLog.logErrorText(TAG, msg);
            }
        }
    }

    /**
     * Opens its own stream and reads it to the end in 8 KiB chunks, leaving the caller's stream
     * untouched; the count is held in an int.
     */
    private static int readStreamLength (ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
            }
            return total;
        } finally {
            in.close();
        }
    }

    private Dimensions findLegacyPictureSize () {
        // デフォルト値
        Dimensions result = new Dimensions(3936, 5248);

        // Starts from 3936x5248, and a camera size replaces it only if its longer side is at least
        // the current maximum, so the result stays at the default unless some camera reaches 5248
        // on its long side.
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                // Every camera is opened in turn to read its supported picture sizes and released
                // before the next one is opened.
                Camera camera = Camera.open(i);
                List<Camera.Size> supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
                if (supportedPictureSizes != null && supportedPictureSizes.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (Camera.Size size : supportedPictureSizes) {
                        sb.append(size.width + "x" + size.height + " ");
                    }
                    DebugLog.logInfo(TAG, "supported Picture size(" + i + "): " + sb);
                    // 一番大きい解像度を取得
                    for (Camera.Size size : supportedPictureSizes) {
                        if (Math.max(size.width, size.height) >= result.max) {
                            result = new Dimensions(size.width, size.height);
                        }
                    }
                }
                camera.release();
            }
        } catch (Exception ex) {
            DebugLog.logError(TAG, ex);
            // 取得できない場合は解像度の制限なし
            result = new Dimensions(-1, -1);
        }
        DebugLog.logDebug(TAG, "dimensions:" + result);
        return result;
    }

    /**
     * スケーリングのためのサンプリングサイズを計算する。
     * @param request 画像選択リクエスト
     * @return 計算結果
     */
    private DecodeParams calculateSampleSize (EncodeRequest request) {
        DecodeParams result = new DecodeParams();

        // 画像読み込みサイズを取得
        try {
            result.options = MediaImageHelper.readImageBounds(request.uri, request.resolver);
        } catch (IOException e) {
            DebugLog.logError(TAG, e);
            // -2 marks that the bounds could not be read, distinct from -1, which means the image
            // is rejected.
            result.sampleSize = -2;
            return result;
        }
        // 横と縦で長い方と短い方に
        int maxResolution = Math.max(result.options.outWidth, result.options.outHeight);
        int minResolution = Math.min(result.options.outWidth, result.options.outHeight);

        // 解像度の制限
        if (request.limit.max > 0
                && request.limit.min > 0
                && (maxResolution > request.limit.max
                || minResolution > request.limit.min)) {
            // Both limits must be positive for this check to apply; with the default 3936x5248
            // limit, a 6000x4000 image has a long side of 6000 > 5248 and is rejected.
            result.sampleSize = -1;
            return result;
        }

        // ここから必要ならば縮小
        // サンプルサイズは初期化
        result.sampleSize = 1;

        // This compares the requested byte count, not a pixel count, against maxPixels; with a
        // limit built from the default sizes, any maxBytes above 16777216 is rejected.
        if (request.limit.maxPixels > 0 && request.maxBytes > request.limit.maxPixels) {
            result.sampleSize = -1;
            return result;
        }

        int size;
        if (request.maxBytes < 0) {
            int picTypeScale;
            // For an unrotated 4000x3000 image this gives max(4000/1280+1, 3000/720+1) = max(4, 5)
            // = 5; for 90 or 270 degrees the 720 and 1280 divisors swap axes, because the decoded
            // bitmap is rotated afterwards.
            if (request.orientation == 0 || request.orientation == 180) {
                picTypeScale = Math.max((result.options.outWidth / 1280) + 1, result.options.outHeight / 720 + 1);
            } else {
                picTypeScale = Math.max(result.options.outWidth / 720 + 1, result.options.outHeight / 1280 + 1);
            }
            // 1280x720 以内に収まるように縮小
            size = picTypeScale;
        } else {  // 指定サイズにするには拡大縮小してリミットをかける
            // Without scaling the sample size stays 1, and the image is rejected only when the
            // file itself is larger than byteLimit.
            if (! request.allowScale) {  // 拡大縮小しない
                if (request.sizeBytes > request.byteLimit()) {
                    // 縮小するつもりがないのに対象画像ファイルサイズがオーバー
                    result.sampleSize = -1;
                }
                return result;
            }

            // ファイルサイズ(MB)からサンプルサイズを求める
            size = DeviceUtil2.nextPowerOfTwo(request.sizeBytes / 1048576.0);
        }
        // The sample size is derived from the file size in mebibytes, e.g. 3145728 bytes gives 3.0
        // before rounding.
        result.sampleSize = size;

        return result;
    }

    /**
     * 画像のエクステンションを取得する。
     * @param uri 画像URI
     * @param resolver コンテントリゾルバ
     * @return 拡張子
     */
    public static String getUriExtension (Uri uri, ContentResolver resolver) {
        if (uri == null) {
            String msg = "uri is null";
            DebugLog.logErrorText(TAG, msg);
            return null;
        }

        String result;
        String filePath = getFilePath(uri, resolver);
        if (filePath != null) {
            // パスから取得
            result = getFileExtension(filePath);
        } else {
            // Reached when neither a data path nor a display name nor a Uri path is available; a
            // path with no extension instead gives "", which encodeRequest rejects as an unknown
            // format.
            result = "jpg";
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Dimensions findCamera2PictureSize () {
        // デフォルト値
        Dimensions result = new Dimensions(3936, 5248);

        try {
            // As in the legacy lookup, the default is replaced only by an output size whose longer
            // side is at least 5248; anything larger than 5248 by 3936 makes maxPixels -1.
            CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
                StringBuilder sb = new StringBuilder();
                for (Size size : outputSizes) {
                    sb.append(size.getWidth() + "x" + size.getHeight() + " ");
                }
                DebugLog.logInfo(TAG, "supported Picture size(" + cameraId + "): " + sb);
                // 一番大きい解像度を取得
                for (Size size : outputSizes) {
                    if (Math.max(size.getWidth(), size.getHeight()) >= result.max) {
                        result = new Dimensions(size.getWidth(), size.getHeight());
                    }
                }
            }
        } catch (AssertionError ex) {
            // AssertionError is an Error, not an Exception, so it needs its own catch to fall back
            // to the unlimited (-1, -1) result.
            DebugLog.logAssertion(TAG, ex);
            // 取得できない場合は解像度の制限なし
            result = new Dimensions(-1, -1);
        } catch (Exception ex) {
            DebugLog.logError(TAG, ex);
            // 取得できない場合は解像度の制限なし
            result = new Dimensions(-1, -1);
        }
        DebugLog.logDebug(TAG, "dimensions:" + result);
        return result;
    }

    /**
     * 写真のリミットサイズを取得する。
     * @return 写真のリミットサイズ
     */
    public Dimensions getPictureSize () {
        Dimensions result;
        // Chooses the camera2 API from Lollipop onward and the deprecated Camera API on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = findCamera2PictureSize();
        } else {
            result = findLegacyPictureSize();
        }

        return result;
    }

    /**
     * 画像をエンコード
     * @param uri 画像Uri
     * @param resolver コンテントリゾルバ
     * @param allowScale スケーリングを許可するか
     * @param maxBytes 上限バイトサイズ（0以下の場合は既定の上限）
     * @return imageByte64
     */
    public String encodeUri (Uri uri, ContentResolver resolver, boolean allowScale, int maxBytes) {
        if (uri == null) {
            String msg = "uri is null";
            DebugLog.logErrorText(TAG, msg);
            return null;
        }

        // The extension stands in for the MIME type; encodeRequest maps it to an output format.
        String mimeType = getUriExtension(uri, resolver);

        return encodeUriWithOptions(uri, mimeType, resolver, allowScale, maxBytes);
    }

    public String encodeRequest (EncodeRequest request) {
        Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
        // A null extension, such as from getFileExtension failing, is reported as an unknown
        // format rather than as null.
        if (request.mimeType == null) {
            return "error:unknown format";
        }
        String lowerCaseType = request.mimeType.toLowerCase(Locale.ENGLISH);
        // Set for gif, bmp and webp, which are always decoded and re-saved as JPEG, so the
        // original bytes are never sent for them.
        boolean uncompressed = false;
        if (lowerCaseType.equals("png")) {
            outputFormat = Bitmap.CompressFormat.PNG;
        } else if (lowerCaseType.equals("jpg") || lowerCaseType.equals("jpeg")) {
            outputFormat = Bitmap.CompressFormat.JPEG;
        } else if (lowerCaseType.equals("gif") || lowerCaseType.equals("bmp") || lowerCaseType.equals("webp")) {
            // 再エンコードが必要なフォーマット
            uncompressed = true;
            // JPEG画像で保存
            outputFormat = Bitmap.CompressFormat.JPEG;
        } else {  // その他のサポート外フォーマット
            return "error:unknown format";
        }

        // 選択した画像データを取得
        InputStream is = null;
        try {
            is = request.resolver.openInputStream(request.uri);
            DebugLog.logInfo(TAG, "orientation = " + request.orientation);
            // The file size is counted by reading a separate stream to its end, so every size
            // comparison that follows uses the full length.
            request.setSizeBytes(readStreamLength(request.resolver, request.uri));

            // 画像データからスケールの計算
            DecodeParams decodeParams = calculateSampleSize(request);
            // Only -1 is treated as a rejection here.
            if (decodeParams.sampleSize == -1) {
                return "error:exceeded";
            }

            byte[] responseBuffer = null;

            // 縮小・回転・再エンコードが不要で上限バイト数以内なら元データをそのまま使う
            boolean useOriginalImage = !uncompressed && decodeParams.sampleSize == 1 && request.orientation == 0
                    && request.sizeBytes <= request.maxBytes && request.maxBytes >= 0;

            // The original bytes are copied only when the sample size is 1, there is no rotation,
            // the format needs no re-encoding and the file fits a non-negative maxBytes; requests
            // built by encodeUriDefault carry maxBytes -1, so they always go through
            // compressToBytes.
            if (useOriginalImage) {
                // 元データをそのまま読み込む
                ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();
                int c;
                // Reads from the stream opened above, so the full original data is copied one
                // byte at a time.
                while ((c = is.read()) != -1) {
                    fileOutputStream.write(c);
                }
                responseBuffer = fileOutputStream.toByteArray();
            } else {
                // decode bitmap and compress
                responseBuffer = compressToBytes(request, decodeParams, outputFormat);
            }

            // NO_WRAP keeps the Base64 output on a single line with no line breaks.
            if (responseBuffer != null) {
                // 取得できたバイトデータをBase64に変換
                return Base64.encodeToString(responseBuffer, Base64.NO_WRAP);
            } else {
                return null;
            }

        } catch (InvalidParameterException e) {
            // Raised by compressToBytes when scaling is not allowed or the sample size cap is
            // reached, and reported the same way as a rejection from calculateSampleSize.
            DebugLog.logError(TAG, e);
            return "error:exceeded";

        } catch (FileNotFoundException e) {
            DebugLog.logError(TAG, e);
        } catch (IOException e) {
            DebugLog.logError(TAG, e);
        } catch (Exception e) {
            DebugLog.logError(TAG, e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                DebugLog.logError(TAG, e);
            }
        }
        // Any other failure, including one to open the stream, ends here with null and is only
        // logged.
        return null;
    }

    /**
     * base64化する。
     * @param uri 画像Uri
     * @param resolver コンテントリゾルバ
     * @return エンコードした文字列
     */
    public String encodeUriDefault (Uri uri, ContentResolver resolver) {
        if (uri == null) {
            String msg = "uri is null";
            DebugLog.logErrorText(TAG, msg);
            return null;
        }

        String mimeType = getUriExtension(uri, resolver);

        // Default encoding scales freely and fits the image inside 1280x720.
        return encodeUriWithType(uri, mimeType, resolver);
    }

    /**
     * イメージのエンコードリクエスト
     */
    private static class EncodeRequest {
        /**
         * Set through setOptions; false makes an oversized file a rejection instead of a resize.
         */
        boolean allowScale = false;
        /**
         * Negative selects the 1280x720 fit; zero or positive selects the byte-limited path, with
         * byteLimit supplying the effective limit.
         */
        int maxBytes = -1;
        Uri uri;
        String mimeType;
        ContentResolver resolver;
        /**
         * Filled by encodeRequest from readStreamLength before calculateSampleSize reads it.
         */
        int sizeBytes;
        /**
         * Degrees read from the image at setSource; 0 and 180 keep the 1280x720 axes, other values
         * swap them.
         */
        float orientation;
        /**
         * Non-positive members mean no limit.
         */
        Dimensions limit;

        public EncodeRequest setSizeBytes (int sizeBytes) {
            this.sizeBytes = sizeBytes;
            return this;
        }

        public EncodeRequest setSource (Uri uri, ContentResolver resolver, String mimeType) {
            this.uri = uri;
            this.resolver = resolver;
            this.mimeType = mimeType;
            // Rotation is read once here and reused for sampling and for rotating each decoded
            // bitmap.
            this.orientation = MediaImageHelper.getImageRotation(uri, this.resolver);
            // An all -1 limit, so a request built without setOptions has no resolution limit.
            this.limit = new Dimensions();
            return this;
        }

        int byteLimit () {
            return maxBytes > 0 ? maxBytes : 1048576;
        }

        public EncodeRequest setOptions (boolean allowScale, int maxBytes, int minResolution, int maxResolution) {
            this.allowScale = allowScale;
            this.maxBytes = maxBytes;
            // Replaces the limit set by setSource, which is why setOptions has to follow
            // setSource.
            this.limit = new Dimensions(minResolution, maxResolution);
            return this;
        }
    }

    /**
     * デコード時のパラメータ
     */
    private static class DecodeParams {
        /**
         * -2 means the bounds could not be read, -1 means the image is rejected, and 1 or more is
         * the decode sample size, which compressToBytes may double.
         */
        int sampleSize;
        /**
         * Holds the image's width and height from the bounds read, and is reused for every decode
         * of the same request.
         */
        BitmapFactory.Options options;
    }

    /**
     * 解像度のクラス
     */
    private static class Dimensions {
        /**
         * -1 in any field means unlimited, so a default Dimensions disables every check in
         * calculateSampleSize.
         */
        public int min = -1;
        public int max = -1;
        public int maxPixels = -1;

        public Dimensions () {

        }

        /**
         * The two arguments may come in either order; the smaller becomes min and the larger
         * becomes max.
         */
        public Dimensions (int hoge, int fuga) {
            this.min = Math.min(hoge, fuga);
            this.max = Math.max(hoge, fuga);

            // A pixel cap of 16777216 is set only when both sides are positive and fit within 5248
            // by 3936; e.g. (3936, 5248) gets the cap, while (-1, -1) or (4000, 6000) get -1.
            if (max <= 0 || min <= 0 || max > 5248 || min > 3936) {
                this.maxPixels = -1;
            } else {
                this.maxPixels = 16777216;
            }
        }

        @Override
        public String toString () {
            return "[" + this.min + ":" + this.max + ":" + this.maxPixels + "]";
        }
    }
}
