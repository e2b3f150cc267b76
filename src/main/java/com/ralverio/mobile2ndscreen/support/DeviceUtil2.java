/*
 * Static helpers for device and app details: a table from string resource IDs to short codes,
 * power-of-two rounding, version-string comparison, drawable loading across API levels, a check of
 * the installed WebView provider, an OS version string, a private directory path, user-agent
 * rewriting, the app's version code and plain-text clipboard copy. compareVersions relies on
 * normalizeVersion to turn each version into four-digit groups, so that plain string comparison
 * orders them numerically. getOsVersion then uses compareVersions to choose between a table value
 * and the reported release. applyDefaultUserAgent and applyUserAgentLocale each choose two locale
 * pairs and hand them to buildUserAgent. The only shared state is the public errorCodeMessages
 * table, which is filled once when the class loads.
 */
package com.ralverio.mobile2ndscreen.support;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.webkit.WebSettings;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtil2 {

    private static final String TAG = "i";

    /**
     * Keyed by string resource ID, with one short code for each listed message. Callers can read
     * it and can also add entries, and SparseArray.get returns null for any ID that was never put.
     */
    public static final SparseArray<String> errorCodeMessages = new SparseArray<String>();

    static {
        // Filled in the class initializer, so the table is complete before any caller can read it.
        errorCodeMessages.put(R.string.msg_error_network_connection,
            "ss1");
        errorCodeMessages.put(R.string.msg_error_internet_connection,
            "ss3");
        errorCodeMessages.put(
            R.string.msg_error_server_connect_timeout_suggest,
            "ss4");
        errorCodeMessages.put(R.string.msg_error_connect_server_suggest,
            "ss6");
        errorCodeMessages.put(R.string.msg_comp_error_disconnected,
            "ss9");
        errorCodeMessages.put(R.string.msg_comp_error_need_this_app,
            "ss29");
        errorCodeMessages.put(R.string.msg_error_register_device_over,
            "ss34");
        errorCodeMessages.put(
            R.string.msg_comp_error_wrong_number_entered,
            "ss35");
        errorCodeMessages.put(R.string.msg_error_occurred,
            "ss36");
        errorCodeMessages.put(R.string.msg_error_send_comment_try_later,
            "ss83");
    }

    /**
     * @param n
     *            一定の桁でまるめようとしたい数
     * @return n 以上の2のべき乗のうち最小のもの（n が1以下なら1）
     */
    public static int nextPowerOfTwo(double n) {
        int roundedSize;
        // Doubles from 1 until the value is at least n. For n = 5.3 the steps are 1, 2, 4, 8, so
        // it returns 8. For n = 4 it stops at 4, and for any n at or below 1 the loop never runs
        // and 1 is returned.
        for (roundedSize = 1; roundedSize < n; roundedSize *= 2);
        return roundedSize;
    }

    /**
     * @param stringA
     *            バージョン番号らしき文字列
     * @param stringB
     *            バージョン番号らしき文字列
     * @return 文字列の大小を戻す。stringA が stringB より大きければ 正の値、同じなら零、小さければ負値。
     */
    public static int compareVersions(String stringA, String stringB) {
        // Each side becomes four digits per dot-separated part, so "5.1" becomes "00050001" and
        // "5.1.1" becomes "000500010001".
        final String _A = normalizeVersion(stringA);
        final String _B = normalizeVersion(stringB);
        // Zero-padding the shorter string on the right to the same length lets String.compareTo
        // order the versions numerically. For "5.1" against "5.1.1", len is -4 and A becomes
        // "000500010000", which sorts below B, so the result is negative. "5.1" and "5.1.0"
        // compare equal.
        final int len = _A.length() - _B.length();
        final String formatB;
        final String retA;
        final String retB;
        if (len > 0) {
            retA = _A;
            // Formatting 0 with "%0<len>d" yields exactly len zeros, for example "%04d" gives
            // "0000".
            formatB = "%0" + len + "d";
            retB = _B + String.format(Locale.ENGLISH, formatB, 0);
        } else if (len < 0) {
            formatB = "%0" + (len * -1) + "d";
            retA = _A + String.format(Locale.ENGLISH, formatB, 0);
            retB = _B;
        } else {
            retA = _A;
            retB = _B;
        }
        // compareTo returns a character or length difference, so callers should rely only on the
        // sign.
        return retA.compareTo(retB);
    }

    /**
     * 対応APIレベルを問わないDrawable取得
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawableCompat(Context context, int id) {
        // Above API 21 it calls the two-argument overload with a null theme; otherwise it calls
        // the older single-argument form.
        if (Build.VERSION.SDK_INT > 21) {
            return context.getResources().getDrawable(id, null);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * Fields keep the WebViewInfo defaults unless the package lookup fills them.
     */
    public static WebViewInfo getWebViewInfo(Context context) {

        final WebViewInfo info = new WebViewInfo();

        try {

            {
                final int api = Build.VERSION.SDK_INT;
                // Below API 21 no package is checked, and the result is supported with empty name
                // fields.
                if (api >= 21) {
                    final String webViewPackageName;
                    // From API 24 the browser package is the one checked; on API 21 to 23 the
                    // standalone WebView package is checked.
                    if (Build.VERSION.SDK_INT >= 24) {
                        webViewPackageName = "com.android.chrome";
                    } else {
                        webViewPackageName = "com.google.android.webview";
                    }

                    final PackageManager pm = context.getPackageManager();
                    // Throws NameNotFoundException when the package is not installed, and the
                    // catch below then reports it as unsupported.
                    final PackageInfo packageInfo = pm.getPackageInfo(
                        webViewPackageName, 0);

                    info.packageName = webViewPackageName;

                    info.appName = pm.getApplicationLabel(
                        packageInfo.applicationInfo).toString();
                    info.versionName = packageInfo.versionName;
                    // A version name starting with "53." or "54." is marked unsupported. For
                    // example "54.0.1" gives false and "55.0.1" gives true.
                    info.supported = packageInfo.versionName
                        .startsWith("53.") == false
                        && packageInfo.versionName.startsWith("54.") == false;

                    DebugLog.logDebug(TAG,
                        "packageName: " + info.packageName);
                    DebugLog.logDebug(TAG, "appName: " + info.appName);
                    DebugLog.logDebug(TAG, "versionName: "
                        + packageInfo.versionName);

                } else {
                    info.supported = true;
                }
            }

        } catch (Exception e) {
            // Any failure reports unsupported, including a missing package or a null versionName
            // dereferenced above. Fields assigned before the failure, such as packageName, keep
            // their values.
            info.supported = false;
        }

        return info;
    }

    /**
     * OSバージョンの取得
     */
    public static String getOsVersion() {

        final String osVersion0 = Build.VERSION.RELEASE;
        final int apiLevel = Build.VERSION.SDK_INT;

        String osVersion = "";

        // Levels 16 to 25 map to fixed strings, and levels 19 and 20 both give "4.4.0".
        switch (apiLevel) {
            case 16:
                osVersion = "4.1.0";
                break;
            case 17:
                osVersion = "4.2.0";
                break;
            case 18:
                osVersion = "4.3.0";
                break;
            case 19:
                osVersion = "4.4.0";
                break;
            case 20:
                osVersion = "4.4.0";
                break;
            case 21:
                osVersion = "5.0.0";
                break;
            case 22:
                osVersion = "5.1.0";
                break;
            case 23:
                osVersion = "6.0.0";
                break;
            case 24:
                osVersion = "7.0.0";
                break;
            case 25:
                osVersion = "7.1.1";
                break;
            default:
                // Above level 25 the value "999.0.0" is used, which outranks any release whose
                // first part is below 999. Below level 16 the value falls back to "4.1.0".
                if (apiLevel > 25) {
                    osVersion = "999.0.0";
                } else {
                    osVersion = "4.1.0";
                }
                break;
        }

        DebugLog
            .logDebug(TAG, "Android_SDK: " + apiLevel + " (" + osVersion0
                + ")");

        // For example, on API 23 a RELEASE of "6.0.1" beats "6.0.0" and is returned. "6.0" pads to
        // an equal value, so "6.0.0" stays. A RELEASE starting with a letter normalizes to "0000",
        // so the table value also stays.
        if (osVersion0 != null
            && compareVersions(osVersion, osVersion0) < 0) {
            osVersion = osVersion0;
        }

        DebugLog.logDebug(TAG, "osVersion: " + osVersion);

        return osVersion;
    }

    /**
     * データフォルダのパス取得
     * 
     * @param context
     *            コンテキスト
     * @param type
     *            フォルダタイプ文字列
     * @return データフォルダのパス
     */
    public static String getDirPath(Context context, String type) {

        // Appends "1" to the type, so type "cache" asks getDir for the private directory named
        // "cache1", which getDir creates if it is absent.
        final File desire_path = context.getDir(type + "1", Context.MODE_PRIVATE);

        return desire_path.getPath();
    }

    /**
     * @param versionString
     *            バージョン番号らしき文字列
     * @return バージョン4桁スタイルの文字列 32.78.0.2 -> 0032007800000002
     */
    private static String normalizeVersion(String versionString) {
        // 先頭にある意味のある値部分だけを抜き出す。 1.0.2-patch2 から 1.0.2 を抜き出す等。
        final String versionUnit = "[0-9]|\\.";
        // Each single character is matched against the pattern. The scan stops at the first
        // character that is neither a digit nor a dot, so "v1.2" keeps nothing at all.
        final Pattern versionPattern = Pattern.compile(versionUnit);
        final StringBuilder versionBuilder = new StringBuilder();

        for (int i = 0; i < versionString.length(); ++i) {
            final String chara = versionString.substring(i, i + 1);
            final Matcher matcher = versionPattern.matcher(chara);
            if (matcher.matches()) {
                versionBuilder.append(versionString.substring(i, i + 1));
            } else {
                break;
            }
        }
        final String version = versionBuilder.toString();

        final String separator = ".";
        // LITERAL makes the dot a plain separator rather than the regex any-character. split drops
        // trailing empty parts, so "1.2." gives ["1","2"], while an empty version gives [""].
        final Pattern separatorPattern = Pattern.compile(separator,
            Pattern.LITERAL);
        final String[] numberParts = separatorPattern.split(version);

        final StringBuilder versionNormalizeBuilder = new StringBuilder();

        for (String numberPart : numberParts) {

            final String formatString = "%04d";
            try {
                // A part that does not parse becomes "0000". This covers the empty part in "1..2",
                // the empty whole string and digit runs beyond int range.
                final int numberInt = Integer.parseInt(numberPart);
                final String fourString = String.format(Locale.ENGLISH,
                    formatString, numberInt);
                versionNormalizeBuilder.append(fourString);
            } catch (NumberFormatException e) {
                final String fourString = String.format(Locale.ENGLISH,
                    formatString, 0);
                versionNormalizeBuilder.append(fourString);
            }
        }

        final String versionNormalize = versionNormalizeBuilder
            .toString();
        return versionNormalize;
    }

    /**
     * WebViewの設定（現在は何も設定しない）
     * 
     */
    public static void configureWebSettings(final WebSettings webSetting) {
    }

    /**
     * WebViewのUserAgent指定
     * 
     * @param webSetting
     */
    public static void applyDefaultUserAgent(final WebSettings webSetting,
        Context context) {
        // Both pairs come from the device default locale. If either its language or its country is
        // empty, both fall back to "en" and "US".
        final String language_default = Locale.getDefault().getLanguage();
        final String country_default = Locale.getDefault().getCountry();
        String language_app = language_default;
        String country_app = country_default;

        if (language_app.isEmpty() || country_app.isEmpty()) {
            language_app = "en";
            country_app = "US";
        }

        // The same pair is passed twice, so the agent ends with the same "/ll-CC" pair repeated,
        // for example "/ja-JP/ja-JP".
        buildUserAgent(webSetting, context, language_app, country_app, language_app, country_app);
    }

    public static void applyUserAgentLocale(final WebSettings webSetting,
        Context context, final String language, final String country) {
        // A null or empty argument leaves the user agent unchanged.
        if (language == null || country == null || language.isEmpty()
            || country.isEmpty()) {
            return;
        }

        final String language_default = Locale.getDefault().getLanguage();
        final String country_default = Locale.getDefault().getCountry();

        String language_app = language_default;
        String country_app = country_default;

        if (language_app.isEmpty() || country_app.isEmpty()) {
            language_app = "en";
            country_app = "US";
        }

        // The requested locale fills the first slot and the device default, or en-US, fills the
        // second.
        buildUserAgent(webSetting, context, language, country, language_app, country_app);
    }

    public static void buildUserAgent(final WebSettings webSetting,
        Context context, final String language, final String country,
        final String language_app, final String country_app) {

        // Starts from the agent currently set, so a token added by an earlier call is removed
        // below instead of being stacked.
        final String userAgentOriginal = webSetting.getUserAgentString();
        final PackageManager pm = context.getPackageManager();

        final String versionNameDefault = "17.12.0";
        String versionName = versionNameDefault;
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(
                context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // A failed lookup keeps versionNameDefault, and a name starting with "0." is replaced
            // by it as well.
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            // 取得できない場合は既定のバージョン名を使う
            ;
        }
        if (versionName.startsWith("0.")) {
            versionName = versionNameDefault;
        }

        // 既存の PlayStation App 部分を除去
        String regexBasis = " PlayStation App/";
        String regexVersion = "[0-9._a-zA-Z]+";
        // Matches the app token this method appends: a version made of letters, digits, dots and
        // underscores, optionally followed by two "/ll-CC" pairs. replaceFirst removes only the
        // first occurrence, so repeated calls leave exactly one token.
        String regexLocale = regexBasis + regexVersion + "(/[a-zA-Z]{2}-[a-zA-Z]{2}" + "/[a-zA-Z]{2}-[a-zA-Z]{2})?";
        final Pattern p = Pattern.compile(regexLocale);
        final String userAgentExceptLocale =
                p.matcher(userAgentOriginal).replaceFirst("");

        final String userAgentTmp =
                userAgentExceptLocale
                + " PlayStation App/"
                + versionName;

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(userAgentTmp);
        stringBuilder.append("/");
        // Lowercasing the language and uppercasing the country with Locale.ENGLISH keeps the case
        // mapping independent of the device locale. For language "JA" and country "jp" the result
        // ends in "/ja-JP" followed by the second pair.
        stringBuilder.append(language.toLowerCase(Locale.ENGLISH));
        stringBuilder.append("-");
        stringBuilder.append(country.toUpperCase(Locale.ENGLISH));

        stringBuilder.append("/");
        stringBuilder.append(language_app.toLowerCase(Locale.ENGLISH));
        stringBuilder.append("-");
        stringBuilder.append(country_app.toUpperCase(Locale.ENGLISH));

        final String userAgentNew = stringBuilder.toString();

        webSetting.setUserAgentString(userAgentNew);
    }

    /**
     * 自アプリのバージョンコードを返す
     * 
     * @param context
     * @return versionCode
     */
    public static int getVersionCode(Context context) {
        try {
            // The lookup of the app's own package is rewrapped, so callers see an unchecked
            // RuntimeException instead of NameNotFoundException.
            return context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * テキストをクリップボードにコピーする
     */
    public static void copyToClipboard(final Context context,
        final String text) {
        ClipData.Item item = new ClipData.Item(text);
        // Builds a single-item clip labelled "text_data" with the plain-text MIME type, and
        // setPrimaryClip replaces whatever clip was current.
        String[] pUString = { ClipDescription.MIMETYPE_TEXT_PLAIN };
        final ClipData primaryClip = new ClipData(
            new ClipDescription("text_data", pUString), item);

        final ClipboardManager clipboard = (ClipboardManager) context
            .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(primaryClip);
    }

    /**
     * Result holder for getWebViewInfo. The constructor sets supported to false and every string
     * to "", so a field that is not filled is never null.
     */
    public static class WebViewInfo {
        public boolean supported;
        public String appName;
        public String packageName;
        public String versionName;

        public WebViewInfo() {
            supported = false;
            appName = "";
            packageName = "";
            versionName = "";
        }
    }
}
