package com.ralverio.mobile2ndscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralverio.companionutil.ConsoleHost;
import com.ralverio.mobile2ndscreen.support.ActivityLauncher;

import org.robolectric.Robolectric;

/**
 * The console host, plus the home screen's part: starting the second screen for the console's state.
 */
class ScreenHost extends ConsoleHost {
    ScreenHost() throws Exception {
    }

    /**
     * Logs in, then returns the intent ActivityLauncher.launchSecondScreen sends from the home
     * screen, after checking the screen it picks.
     */
    Intent launch(Class<?> screen) throws Exception {
        // Login comes first, so the screen ActivityLauncher picks is picked for the logged-in
        // console's state.
        login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.launchSecondScreen(home, new Bundle());
        // If nothing was started this is null, and the next line then fails with a
        // NullPointerException rather than an assertion.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
