/*
 * Checks that RelativeTimeFormatter turns timestamps in epoch seconds into phrases relative to the
 * current time, using the emulated application context.
 */
package com.ralverio.mobile2ndscreen.comment;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelativeTimeFormatterTest {

    @Test
    public void commentTimesReadRelativeToNow() {
        assertEquals(35, Build.VERSION.SDK_INT);
        RelativeTimeFormatter formatter = new RelativeTimeFormatter(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Just now", formatter.formatTimestamp(now - 30));
        assertEquals("5 minutes ago", formatter.formatTimestamp(now - 5 * 60));
        // Ninety minutes (5400 seconds) is expected to read as 1 hour, so the expected text counts
        // whole hours rounded down.
        assertEquals("1 hour ago", formatter.formatTimestamp(now - 90 * 60));
        assertEquals("3 hours ago", formatter.formatTimestamp(now - 3 * 3600));
    }
}
