package com.ralverio.companionutil;

import android.content.Context;
import android.os.Build;

public enum CompatUtil {
    INSTANCE;

    /**
     * プラットフォームバージョンを取得します。
     *
     * @param context コンテキスト
     * @return プラットフォームバージョン
     */
    public static int getPlatformVersion(final Context context) {
        // The context argument is not used.
        return ZeroSource.zero();
    }

    /**
     * 動作可能かチェックします。
     *
     * @return 常にtrueを返します。
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Android SDK 23以上かチェックします。
     *
     * @return Android SDK 23以上の場合はtrue、22以下の場合はfalseを返します。
     */
    public static boolean isAtLeastMarshmallow() {
        // SDK 23 is Android 6.0.
        return Build.VERSION.SDK_INT >= 23;
    }
}
