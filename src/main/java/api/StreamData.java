/*
 * Pairs an input stream with a length supplied by the caller. It never reads, checks or closes the
 * stream.
 */
package api;

import java.io.InputStream;

public class StreamData {
    private final InputStream stream;
    private final long length;

    public StreamData(InputStream inputStream, long length) {
        this.stream = inputStream;
        this.length = length;
    }

    public long getLength() {
        return this.length;
    }

    public InputStream getStream() {
        return this.stream;
    }
}
