/*
 * Content that HttpClient writes to the connection through writeTo, or that can be read back
 * through openStream. The content type starts as null until it is set.
 */
package com.draratro.snei.np.android.sso.share.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class RequestBody {
    private String contentType = null;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public abstract void writeTo(OutputStream output) throws IOException;

    public abstract InputStream openStream();
}
