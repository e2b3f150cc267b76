package com.ralverio.mobile2ndscreen.support;

import android.content.Context;

import com.ralverio.mobile2ndscreen.activity.EntranceActivity;
import com.ralverio.mobile2ndscreen.activity.RemoteControlActivity;
import com.ralverio.mobile2ndscreen.activity.RemoteOskActivity;
import com.ralverio.mobile2ndscreen.activity.SecondScreenActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.CanNotLoadActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.CommentViewerActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.HomeActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.InAppPodracerWebviewActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.InAppWebviewGeneralActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.NeedApplicationUpdateActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.PartyActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.PassCodeActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.PinCodeActivity;
import com.ralverio.mobile2ndscreen.activity.tablet.UnsupportedActivity;

/**
 * Activity router.<br>
 * Switches upcoming classes depending on the device.
 */
public class ActivityRouter {

    /**
     * Returns next class.<br>
     * Always returns {@link EntranceActivity}.
     */
    public static Class<?> getEntranceClass(Context context) {
        return EntranceActivity.class;
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link NeedApplicationUpdateActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.NeedApplicationUpdateActivity}.
     */
    public static Class<?> getNeedUpdateClass(Context context) {
        // Every tablet/phone pair in this class asks DeviceUtil.isTablet, which tests the
        // application context, so the choice follows the device rather than the window the caller
        // sits in.
        if (DeviceUtil.isTablet(context)) {
            // Fully qualified because the tablet package's class of the same simple name would
            // otherwise shadow the phone one; swapping the two names here silently inverts the
            // routing.
            return com.ralverio.mobile2ndscreen.activity.tablet.NeedApplicationUpdateActivity.class;
        } else {
            // The phone variant lives in the activity package, not activity.tablet.
            return com.ralverio.mobile2ndscreen.activity.NeedApplicationUpdateActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link CanNotLoadActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.CanNotLoadActivity}.
     */
    public static Class<?> getCanNotLoadClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            // Qualified on both branches so the reader sees which package each CanNotLoadActivity
            // comes from.
            return com.ralverio.mobile2ndscreen.activity.tablet.CanNotLoadActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.CanNotLoadActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link UnsupportedActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.UnsupportedActivity}.
     */
    public static Class<?> getUnsupportedClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            // Both UnsupportedActivity classes share a simple name; the imported one is the tablet
            // variant.
            return com.ralverio.mobile2ndscreen.activity.tablet.UnsupportedActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.UnsupportedActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link HomeActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.HomeActivity}.
     */
    public static Class<?> getHomeClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            // The unqualified name resolves to the imported tablet HomeActivity; the phone class
            // must stay fully qualified.
            return HomeActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.HomeActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link PinCodeActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.PinCodeActivity}.
     */
    public static Class<?> getPinCodeClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            // Unqualified names in the tablet branches below all refer to the activity.tablet
            // imports.
            return PinCodeActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.PinCodeActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link PassCodeActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.PassCodeActivity}.
     */
    public static Class<?> getPassCodeClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            return PassCodeActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.PassCodeActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link CommentViewerActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.CommentViewerActivity}.
     */
    public static Class<?> getCommentViewerClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            return CommentViewerActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.CommentViewerActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link PartyActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.PartyActivity}.
     */
    public static Class<?> getPartyClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            return PartyActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.PartyActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Always returns {@link SecondScreenActivity}.
     */
    public static Class<?> getSecondScreenClass(Context context) {
        // No tablet variant exists for this screen, so both device kinds get the same class and
        // the context is ignored.
        return SecondScreenActivity.class;
    }

    /**
     * Returns next class.<br>
     * Always returns {@link RemoteControlActivity}.
     */
    public static Class<?> getRemoteControlClass(Context context) {
        return RemoteControlActivity.class;
    }

    /**
     * Returns next class.<br>
     * Always returns {@link RemoteOskActivity}.
     */
    public static Class<?> getRemoteOskClass(Context context) {
        return RemoteOskActivity.class;
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link InAppPodracerWebviewActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivity}.
     */
    public static Class<?> getPodracerWebviewClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            // ActivityLauncher.launchInAppWebview picks this method or getGeneralWebviewClass from
            // the bundle's "mode" value before the device check happens here.
            return InAppPodracerWebviewActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.InAppPodracerWebviewActivity.class;
        }
    }

    /**
     * Returns next class.<br>
     * Returns tablet {@link InAppWebviewGeneralActivity} if isTablet<br>
     * Otherwise returns {@link com.ralverio.mobile2ndscreen.activity.InAppWebviewGeneralActivity}.
     */
    public static Class<?> getGeneralWebviewClass(Context context) {
        if (DeviceUtil.isTablet(context)) {
            return InAppWebviewGeneralActivity.class;
        } else {
            return com.ralverio.mobile2ndscreen.activity.InAppWebviewGeneralActivity.class;
        }
    }
}
