/*
 * Wraps a stream so that reads pass straight to the source until start(), then go through an
 * inflating Decoder until finish(). After finish(), reads first drain the bytes the inflater
 * already pulled from the source and only then read the source again. The Decoder is created on
 * the first start() and reused for every later start/finish round.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DecodingInputStream extends InputStream {

    private final InputStream source;
    private Decoder filter = null;
    private boolean active = false;
    private byte[] singleByte;

    public DecodingInputStream(InputStream source) {
        singleByte = new byte[1];
        this.source = source;
    }

    public final void start() {
        active = true;
        if (filter == null) {
            filter = new Decoder(source, new InflateStream(), 3);
        }
    }

    /**
     * Fails if start() was not called. Leftover decoded data is flushed and the bit reader is
     * aligned to a byte boundary; any data still pending after that is an error. The inflater is
     * reset last.
     */
    public final void finish(boolean totalReset) throws IOException {
        if (!active) {
            throw new IOException();
        }

        active = false;

        if (filter.available() > 0) {
            filter.flush();
            filter.inflater.bitInput.alignToByte();

            if (filter.available() > 0) {
                throw new IOException();
            }
        }

        filter.inflater.reset(totalReset);
    }

    public final int available() throws IOException {
        return active ? filter.available() : source.available();
    }

    public final void close() throws IOException {
        if (active) {
            filter.close();
        } else {
            source.close();
        }
    }

    public final int read() throws IOException {
        if (filter == null) {
            return source.read();
        }

        // The byte is masked to the range 0..255; a result of 0 or -1 from the array read yields
        // -1.
        if (read(this.singleByte, 0, 1) > 0) {
            return this.singleByte[0] & 255;
        }
        return -1;
    }

    public final int read(byte[] in) throws IOException {
        if (filter == null) {
            return source.read(in, 0, in.length);
        }

        return read(in, 0, in.length);
    }

    public final int read(byte[] in, int off, int len) throws IOException {
        if (active) {
            return filter.read(in, off, len);
        }

        if (filter == null) {
            return source.read(in, off, len);
        }

        // bytes still buffered by the inflater are handed out before reading the source again
        int num;
        if ((num = filter.inflater.availableInput()) > 0) {
            if (num >= len) {
                filter.inflater.readInput(in, off, len);

                return len;
            } else {
                filter.inflater.readInput(in, off, num);
                off += num;
                len -= num;
                // For example, with 5 bytes buffered and len 8, the 5 bytes are copied and up to 3
                // more come from the source. End of source counts as 0, so 5 is returned.
                return num + Math.max(0, source.read(in, off, len));
            }
        }

        return source.read(in, off, len);
    }
}
