package com.draratro.snei.np.android.sso.share.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Reads the streams of a connection.
 */
public class HttpStreams {

    /**
     * A body held in memory.
     */
    public static class ByteBody extends RequestBody {
        private final byte[] data;

        public ByteBody(byte[] data, String contentType) {
            this.data = data;
            setContentType(contentType);
        }

        @Override
        public void writeTo(OutputStream output) throws IOException {
            output.write(data);
        }

        @Override
        public InputStream openStream() {
            return new ByteArrayInputStream(data);
        }
    }

    /**
     * The whole response body, read from the error stream for an error status; empty when there is
     * none.
     */
    public static RequestBody responseBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = inputStream(connection);
        // The error stream can be null when the server sent no body, and the result is then an
        // empty body.
        if (in != null) {
            byte[] chunk = new byte[4096];
            // Stops when read returns -1 at end of stream. A chunk of 4096 bytes means read never
            // returns 0 here.
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
        }
        return new ByteBody(buffer.toByteArray(), connection.getContentType());
    }

    /**
     * The response stream: the error stream for a status of 400 or more, else the input stream.
     */
    public static InputStream inputStream(HttpURLConnection connection) throws IOException {
        // Asking for the response code sends the request if it has not been sent yet.
        if (connection.getResponseCode() >= 400) {
            return connection.getErrorStream();
        }
        return connection.getInputStream();
    }
}
