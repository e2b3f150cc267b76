/*
 * Decides whether a fixed expiry instant has passed, measured by the server's clock rather than
 * the device's. The constructor parses the expiry string as GMT once. The first isNotExpired call
 * fetches the Date header from the given URL and records the local time of that fetch. Later calls
 * add the local time elapsed since then to that server time instead of fetching again.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.content.Context;

import com.draratro.snei.np.android.sso.share.http.HttpClient;
import com.draratro.snei.np.android.sso.share.http.HttpException;
import com.draratro.snei.np.android.sso.share.http.HttpResponse;
import com.draratro.snei.np.android.sso.share.http.ResponseParser;
import com.draratro.snei.np.android.sso.share.http.request.HttpRequest;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExpiryChecker {

    private static final String TAG = "d";
    private final Date expiration;
    private final String url;
    private final String userAgent;
    /**
     * Server clock captured by the first successful fetch; null means not yet synced. A failed
     * fetch throws before the assignment, so the field stays null and the next call retries.
     */
    private Long serverTime = null;
    private long syncedAt = 0;

    public ExpiryChecker(Context context, String expirationDate, String url) {
        super();
        try {
            this.userAgent = context.getPackageName() + ".USER_AGENT";
            this.url = url;
            // Uses the pattern yyyy/MM/dd-HH:mm:ss z with Locale.US; an unparsable string is
            // logged and rethrown unchecked, so construction fails.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss z",
                                                                 Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.expiration = format.parse(expirationDate);
        } catch(ParseException e) {
            Logger.debug(TAG, "Invalid expirationDate format: " + expirationDate);
            throw new RuntimeException(e);
        }
    }

    public long fetchServerDate() throws IOException {
        HttpClient client = null;
        try {
            final HttpRequest req = new HttpRequest(url);
            client = HttpClient.create(userAgent);
            client.setTimeout(30000);
            final Long value = (Long) client.execute(req, new ResponseParser() {

                @Override
                public Object parse(HttpResponse resp) throws HttpException {
                    return parseServerDate(resp);
                }

                public Long parseServerDate(HttpResponse resp) throws HttpException {
                    Logger.infoFormat(TAG, "responseCode=%d", resp.getStatusCode());

                    // A missing Date header reads as -1 and is turned into an HttpException rather
                    // than returned as a time.
                    final long date = resp.getDateHeader("Date", -1L);
                    if(date < 0) {
                        throw new HttpException("No Date header found.");
                    }
                    return date;
                }
            });

            return value.longValue();
        } finally {
            if(client != null) {
                client.reset();
            }
        }

    }

    public boolean isNotExpired() throws IOException {
        if(serverTime == null) {
            serverTime = fetchServerDate();
            syncedAt = System.currentTimeMillis();
            Logger.infoFormat(TAG, "Server date=%s", new Date(serverTime.longValue()));
            Logger.infoFormat(TAG, "Local date=%s", new Date(syncedAt));
        }
        // Example: the server reported 1,000,000 ms at sync and 5,000 ms have passed locally, so
        // the estimate is 1,005,000. A time exactly equal to the expiry counts as expired because
        // before() is strict.
        final long m = serverTime + (System.currentTimeMillis() - syncedAt);
        final Date current = new Date(m);
        if(!current.before(expiration)) {
            Logger.debug(TAG, String.format("Expired: exp=\"%s\" cur=\"%s\"", expiration, current));
            return false;
        }
        return true;
    }
}
