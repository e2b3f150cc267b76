/*
 * Turns a completed HttpResponse into a result of type T.
 */
package com.draratro.snei.np.android.sso.share.http;

import java.io.IOException;

public interface ResponseParser<T> {
    T parse(HttpResponse response) throws IOException;
}
