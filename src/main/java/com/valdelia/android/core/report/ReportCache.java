package com.valdelia.android.core.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// This is a static cache of all reports to avoid sending duplicate reports.
// Reports are considered to be duplicate if they match all the fields below.
class ReportCache {
    private static final Set<List<Object>> seen = new HashSet<>();
    protected static Date lastReset = new Date();

    static synchronized boolean isDuplicate(Report report) {

        // We don't want to keep logs forever to prevent the cache from getting too big;
        // we reset the cache every day
        Date currentTime = new Date();
        // Both times are cut to whole seconds first; the cache is cleared only when more than
        // 86400 seconds have passed, and only checked when a report arrives.
        long diff = (currentTime.getTime() / 1000) - (lastReset.getTime() / 1000);
        if (diff > 24 * 60 * 60) {  // number of seconds in a day
            seen.clear();
            lastReset = currentTime;
        }

        // See if the report in the cache and return whether it was there
        List<Object> fields = new ArrayList<>();
        // The list compares element by element, so a report is a duplicate only if all five fields
        // are equal.
        fields.add(report.getServerHostname());
        fields.add(report.getServerIdentity());
        fields.add(report.getPort());
        fields.add(report.getNotedHostname());
        fields.add(report.getValidatedCertificateChain());
        boolean isDuplicate = seen.contains(fields);

        // Store the report in the cache
        if (!isDuplicate) {
            // Only the first sighting is stored, so the first call returns false and later matches
            // return true until the daily clear.
            seen.add(fields);
        }
        return isDuplicate;
    }
}
