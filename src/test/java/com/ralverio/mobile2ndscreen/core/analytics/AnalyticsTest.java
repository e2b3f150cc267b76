/*
 * Checks that the Analytics singleton's opt-out silences later state and action tracking and holds
 * across a fresh application start, by reading what it writes to the log under the tag Analytics.
 */
package com.ralverio.mobile2ndscreen.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralverio.mobile2ndscreen.ApplicationGlobal;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics.AnalyticsAction;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics.AnalyticsEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Analytics.INSTANCE outlives a single test, so opting back in keeps this test's opt-out from
     * reaching other tests.
     */
    @After
    public void optBackIn() {
        Analytics.INSTANCE.setOptOut(false);
    }

    @Test
    public void optedOutUserIsNotTrackedAfterTheNextStartEither() {
        ApplicationGlobal app = (ApplicationGlobal) RuntimeEnvironment.getApplication();
        HashMap<String, Object> data = new HashMap<>();
        data.put("error.code", "ss29");
        Analytics.INSTANCE.trackEvent(AnalyticsEvent.SS_ERROR, data);

        Analytics.INSTANCE.setOptOut(true);
        Analytics.INSTANCE.trackState(AnalyticsEvent.SS_MAIN);
        // Running onCreate again plays the next app start; isOptOut must still be true afterwards.
        app.onCreate();
        assertTrue(Analytics.INSTANCE.isOptOut());
        Analytics.INSTANCE.trackAction(AnalyticsAction.ACTION_LINK_EXIT, data);

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            logged.add(item.msg);
        }
        // Only the event tracked before opting out is logged, as kind, name and data map.
        assertEquals(List.of("event SS_ERROR {error.code=ss29}"), logged);
    }
}
