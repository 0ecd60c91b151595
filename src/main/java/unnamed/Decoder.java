package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Inflating input stream: raw DEFLATE data read from the source, in pieces of at most bufferSize
 * bytes, is decoded by an InflateStream.
 */
final class Decoder extends InputStream {

    final InflateStream inflater;
    private final InputStream source;
    private final byte[] buffer;

    Decoder(InputStream source, InflateStream inflater, int bufferSize) {
        this.source = source;
        this.inflater = inflater;
        this.buffer = new byte[bufferSize];
    }

    public final int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) > 0 ? b[0] & 255 : -1;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int count;
        while ((count = inflater.inflate(b, off, len)) == 0) {
            if (inflater.isDone()) {
                return -1;
            }
            int n = source.read(buffer, 0, buffer.length);
            if (n < 0) {
                throw new IOException();
            }
            inflater.appendInput(buffer, 0, n);
        }
        return count;
    }

    /**
     * 1 until the final block has been decoded and all its output read, then 0.
     */
    public final int available() {
        return inflater.isDone() ? 0 : 1;
    }

    /**
     * Decodes, and drops, the rest of the data up to the end of the final block.
     */
    public final void flush() throws IOException {
        byte[] b = new byte[64];
        while (read(b, 0, b.length) >= 0) {
        }
    }

    public final void close() throws IOException {
        source.close();
    }
}
