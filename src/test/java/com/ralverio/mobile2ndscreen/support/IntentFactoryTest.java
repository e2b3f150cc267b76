/*
 * Checks the two intents IntentFactory builds: a relaunch of the entrance activity carrying the
 * given extras, and a store page for a package.
 */
package com.ralverio.mobile2ndscreen.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void relaunchStartsTheLauncherEntryWithTheExtrasAsTaskRoot() {
        Bundle extras = new Bundle();
        extras.putString("url", "https://start.example/");

        // The extras are copied onto the intent, and isTaskRoot is set to true.
        Intent intent = IntentFactory.createIntent(extras, context);

        assertEquals("com.ralverio.mobile2ndscreen.activity.EntranceActivity", intent.getComponent().getClassName());
        assertEquals("https://start.example/", intent.getStringExtra("url"));
        assertTrue(intent.getBooleanExtra("isTaskRoot", false));
    }

    @Test
    public void storeIntentOpensThisPackagesPageOutsideTheAppsTask() {
        // The package name goes into a market details URI as its id parameter, and the intent
        // opens as a new document, outside the app's task.
        Intent intent = IntentFactory.createStoreIntent(context, context.getPackageName());

        assertEquals("market://details?id=com.ralverio.mobile2ndscreen", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);
    }
}
