package com.ralverio.mobile2ndscreen.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Intents that start this app again or leave it for the store.
 */
public class IntentFactory {

    /**
     * The launcher entry of this app with the given extras, marked with "isTaskRoot" so that
     * EntranceActivity routes them instead of relaunching once more.
     */
    public static Intent createIntent(Bundle extras, Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Put after the extras, so an "isTaskRoot" among them is overwritten with true.
        intent.putExtra("isTaskRoot", true);
        return intent;
    }

    /**
     * The store page of a package.
     */
    public static Intent createStoreIntent(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        addFlags(intent);
        return intent;
    }

    /**
     * A market link opens as a document of its own: back returns to this app, and the store does
     * not stay in this app's task.
     */
    public static void addFlags(Intent intent) {
        // With NEW_DOCUMENT, MULTIPLE_TASK opens a new task on each call instead of reusing one
        // for the same link. NO_HISTORY drops the store page once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    }
}
