/*
 * Stores the headers of a request or response as an ordered list that keeps duplicates. Date
 * headers are a private subclass that carries a parsed timestamp.
 */
package com.draratro.snei.np.android.sso.share.http;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpMessage {
    private final List<Header> headers = new ArrayList<Header>();

    /**
     * Looks only at the first header whose name matches. If that one is plain text, defaultValue
     * is returned even when a later duplicate is a DateHeader.
     */
    public long getDateHeader(String key, long defaultValue) {
        Header header = getHeader(key);
        if (header instanceof DateHeader) {
            return ((DateHeader) header).getTimestamp();
        }
        return defaultValue;
    }

    public Header getHeader(String key) {
        for (Header header : headers) {
            // Names are compared ignoring case, so "date" finds a header stored as "Date".
            if (header.getName().equalsIgnoreCase(key)) {
                return header;
            }
        }
        return null;
    }

    /**
     * Returns a copy, so changing the list doesn't add or remove headers here.
     */
    public List<Header> getHeaders() {
        return new ArrayList<Header>(headers);
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    public void addHeader(String name, String value) {
        Header header = new Header(name, value);
        headers.add(header);
    }

    public void addDateHeader(String name, String value, long timestamp) {
        Header header = new DateHeader(name, value, timestamp);
        headers.add(header);
    }

    private static class DateHeader extends Header {
        private final long timestamp;

        public DateHeader(String name, String value, long timestamp) {
            super(name, value);

            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    final void seal() {
    }
}
