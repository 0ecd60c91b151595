package unnamed;

/**
 * A 32KB circular buffer used as an LZ77 sliding window.
 *
 * <p>Bytes are written sequentially starting from position 0.
 * When a new byte is received or a back-reference is copied,
 * it is appended at the next write position. The write position
 * wraps at 32KB.
 */
final class SlidingWindow {
    private byte[] window = new byte[32768];
    private int writePos = 0;
    /**
     * Counts bytes written but not yet drained, never more than 32768.
     */
    private int count = 0;

    /**
     * Writes a single byte at the current write position.
     *
     * @param value the byte to write (only the low byte is stored)
     * @throws IllegalStateException if the window is full (32KB)
     */
    public final void writeByte(int value) {
        // The old count is compared, so the 32768th byte still fits.
        if (this.count++ == 32768) {
            throw new IllegalStateException();
        }
        this.window[this.writePos++] = (byte) value;
        this.writePos &= 0x7fff;
    }

    /**
     * Copies {@code length} bytes from the window starting at
     * {@code src}, reading circularly. Used internally by
     * {@link #copyMatch}.
     */
    private void copyWithin(int src, int length) {
        while (length-- > 0) {
            this.window[this.writePos++] = this.window[src++];
            this.writePos &= 0x7fff;
            src &= 0x7fff;
        }
    }

    /**
     * Copies {@code length} bytes from the given position
     * ({@code writePos - distance} in circular coordinates).
     *
     * @param length   number of bytes to copy
     * @param distance back-reference distance
     */
    public final void copyMatch(int length, int distance) {
        // count is raised before the check.
        if ((this.count += length) > 32768) {
            throw new IllegalStateException();
        }
        // Wraps backwards: writePos 10 with distance 20 gives source 32758.
        int src = this.writePos - distance & 0x7fff;
        int wrapLimit = 32768 - length;
        // Copies that could cross the array end go byte by byte with wrapping.
        if (src > wrapLimit || this.writePos >= wrapLimit) {
            this.copyWithin(src, length);
        } else if (length <= distance) {
            System.arraycopy(this.window, src, this.window, this.writePos, length);
            this.writePos += length;
        } else {
            // Overlapping runs copy forward one byte at a time so bytes repeat. Distance 1 with
            // length 5 writes the previous byte five times, which arraycopy would not.
            while (length-- > 0) {
                this.window[this.writePos++] = this.window[src++];
            }
        }
    }

    /**
     * Reads data from a {@link BitReader} directly into the
     * window at the current write position.
     *
     * @param reader the bit reader
     * @param max    maximum number of bytes to read
     * @return the number of bytes actually read
     */
    public final int readFrom(BitReader reader, int max) {
        // Limited by the caller's maximum, the free space and what the reader has left.
        int n = Math.min(Math.min(max, 32768 - this.count)
            , reader.getRemaining());
        int wrap = 32768 - this.writePos;
        int bytesRead;
        if (n > wrap) {
            // A read crossing the array end is split. The part at index 0 is read only if the
            // first part came back complete.
            if ((bytesRead = reader.readBytes(this.window, this.writePos, wrap)) == wrap) {
                bytesRead += reader.readBytes(this.window, 0, n - wrap);
            }
        } else {
            bytesRead = reader.readBytes(this.window, this.writePos, n);
        }
        this.writePos = (this.writePos + bytesRead) & 0x7fff;
        this.count += bytesRead;
        return bytesRead;
    }

    /**
     * Returns the number of free slots remaining in the window
     * (32768 minus current count).
     */
    public final int getFreeSpace() {
        return 32768 - this.count;
    }

    /**
     * Returns the number of bytes held in the window that have not
     * been drained yet.
     */
    public final int getCount() {
        return this.count;
    }

    /**
     * Copies up to {@code maxCount} bytes from the window
     * into the given byte array. Returns the number of bytes actually
     * drained (min of count and maxCount).
     *
     * @param out    destination array
     * @param offset destination offset
     * @param maxCount maximum number of bytes to drain
     * @return number of bytes drained
     */
    public final int drainTo(byte[] out, int offset, int maxCount) {
        int start = this.writePos;
        if (maxCount > this.count) {
            maxCount = this.count;
        } else {
            // Takes the oldest maxCount undrained bytes. With writePos 100, count 50 and maxCount
            // 20, start is 70 and bytes 50 to 69 are copied.
            start = this.writePos - this.count + maxCount & 0x7fff;
        }
        int drained = maxCount;
        // Wrapping case: start 5 with maxCount 20 copies window[32753..32767], then window[0..4].
        int endPart = maxCount - start;
        if (endPart > 0) {
            System.arraycopy(this.window, 32768 - endPart, out, offset, endPart);
            offset += endPart;
            maxCount = start;
        }
        System.arraycopy(this.window, start - maxCount, out, offset, maxCount);
        // Only count drops; writePos and the array contents stay.
        this.count -= drained;
        if (this.count < 0) {
            throw new IllegalStateException();
        }
        return drained;
    }

    /**
     * Resets the window to its initial empty state.
     */
    public final void reset() {
        // Array contents are left in place; only the positions reset.
        this.writePos = this.count = 0;
    }

}
