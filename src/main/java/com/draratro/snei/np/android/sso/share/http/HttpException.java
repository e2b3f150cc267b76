/*
 * Subclasses IOException so HTTP failures travel through the existing throws IOException
 * signatures.
 */
package com.draratro.snei.np.android.sso.share.http;

import java.io.IOException;

public class HttpException extends IOException {
    public HttpException() {
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }
}
