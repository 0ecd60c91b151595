/*
 * Decompresses DEFLATE data incrementally as a resumable state machine. Compressed bytes go to a
 * BitReader through appendInput, and inflate drains decoded bytes from a SlidingWindow into the
 * caller's buffer, advancing the block state whenever the buffer still has room. The state fields
 * keep the stored-block length, pending match length, distance and extra-bit count, so a call that
 * returns for lack of input resumes where it stopped once more input is appended. Stored,
 * fixed-Huffman and dynamic-Huffman blocks are handled; dynamic tables come from
 * DynamicHuffmanDecoder and fixed ones from HuffmanTree.
 */
package unnamed;

import java.io.IOException;

public final class InflateStream {
    private static final int DECODE_BLOCKS = 2;
    private static final int DECODE_STORED_LEN1 = 3;
    private static final int DECODE_STORED_LEN2 = 4;
    private static final int DECODE_STORED = 5;
    private static final int DECODE_DYN_HEADER = 6;
    private static final int DECODE_HUFFMAN = 7;
    private static final int DECODE_HUFFMAN_LENBITS = 8;
    private static final int DECODE_HUFFMAN_DIST = 9;
    private static final int DECODE_HUFFMAN_DISTBITS = 10;
    private static final int FINISHED = 12;
    /**
     * Base copy lengths for length symbols 257 to 285 in order, with LENGTH_EXTRA giving the extra
     * bits added to each base; symbol 265 maps to index 8, base 11 with one extra bit, so a length
     * of 11 or 12.
     */
    private static final int[] LENGTH_BASE = {
            3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258
    };
    private static final int[] LENGTH_EXTRA = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
    };
    /**
     * Base distances for distance symbols 0 to 29, paired with DIST_EXTRA; symbol 4 has base 5 and
     * one extra bit, so a distance of 5 or 6.
     */
    private static final int[] DIST_BASE = {
            1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
            8193, 12289, 16385, 24577
    };
    private static final int[] DIST_EXTRA = {
            0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };
    /**
     * Current decoder state; blockRemaining, copyLength, copyDistance and extraBits carry a partly
     * read block or match across calls.
     */
    private int state;
    private int extraBits;
    private int copyLength;
    private int copyDistance;
    private int blockRemaining;
    /**
     * Set from the final-block bit of a header but checked only when the next header would be
     * read, so FINISHED is reached after the final block has been fully decoded.
     */
    private boolean lastBlock;
    public BitReader bitInput = new BitReader();
    private SlidingWindow outputWindow = new SlidingWindow();
    private DynamicHuffmanDecoder dynamicTable;
    private HuffmanTree literalTree;
    private HuffmanTree distanceTree;

    public InflateStream() {
        state = DECODE_BLOCKS;
    }

    /**
     * Reaching FINISHED is not enough: output still held in the window must also have been
     * drained.
     */
    public final boolean isDone() {
        return state == FINISHED && outputWindow.getCount() == 0;
    }

    public final int availableInput() {
        return bitInput.getRemaining();
    }

    /**
     * Fills buffer from offset with up to length decoded bytes and returns how many were written,
     * which can be fewer when input runs out or the stream ends.
     */
    public final int inflate(byte[] buffer, int offset, int length) throws IOException {
        // A zero length returns at once, without checking bounds or advancing the decoder.
        if (length == 0) {
            return 0;
        } else if (offset >= 0 && offset <= offset + length && offset + length <= buffer.length) {
            int totalRead = 0;

            boolean canContinue;
            // Pending output is drained before any new decoding, and the loop keeps running after
            // decoding stalls while the window still holds bytes, so they reach the buffer first.
            do {
                int read = outputWindow.drainTo(buffer, offset, length);
                offset += read;
                totalRead += read;
                length -= read;
                if (length == 0) {
                    return totalRead;
                }

                switch (state) {
                    case DECODE_BLOCKS:
                        if (lastBlock) {
                            state = FINISHED;
                            canContinue = false;
                            break;
                        }

                        int header;
                        // peekBits only peeks and returns a negative value when too few bits are
                        // buffered. Bits are consumed by skipBits, so a short read leaves the
                        // stream unchanged for a retry.
                        if ((header = bitInput.peekBits(3)) < 0) {
                            canContinue = false;
                            break;
                        }

                        bitInput.skipBits(3);
                        // Bit 0 is the final-block flag and bits 1 and 2 the block type; header 3
                        // (binary 011) is a final block of type 1, fixed Huffman.
                        if ((header & 1) != 0) {
                            lastBlock = true;
                        }

                        switch (header >> 1) {
                            case 0:
                                // Stored data begins on a byte boundary, so bits left in the
                                // current byte are discarded.
                                bitInput.alignToByte();
                                state = DECODE_STORED_LEN1;
                                break;
                            case 1:
                                literalTree = HuffmanTree.fixedLiteralTree;
                                distanceTree = HuffmanTree.fixedDistanceTree;
                                state = DECODE_HUFFMAN;
                                break;
                            case 2:
                                dynamicTable = new DynamicHuffmanDecoder();
                                state = DECODE_DYN_HEADER;
                                break;
                            // Type 3 is reserved in DEFLATE and rejected as corrupt input.
                            case 3:
                            default:
                                throw new IOException();
                        }

                        canContinue = true;
                        break;
                    case DECODE_STORED_LEN1:
                        if ((blockRemaining = bitInput.peekBits(16)) < 0) {
                            canContinue = false;
                            break;
                        }

                        bitInput.skipBits(16);
                        // No break: the three stored-block states fall through, so with enough
                        // input the length, its check and the data are handled in one pass.
                        state = DECODE_STORED_LEN2;
                    case DECODE_STORED_LEN2:
                        int nlen;
                        if ((nlen = bitInput.peekBits(16)) < 0) {
                            canContinue = false;
                            break;
                        }

                        bitInput.skipBits(16);
                        // NLEN must be the ones' complement of LEN, so a length of 5 must be
                        // followed by 65530.
                        if (nlen != (blockRemaining ^ 65535)) {
                            throw new IOException();
                        }

                        state = DECODE_STORED;
                    case DECODE_STORED:
                        // readFrom copies at most blockRemaining raw bytes and reports the count;
                        // the state stays DECODE_STORED until the remainder reaches zero.
                        int toCopy = outputWindow.readFrom(bitInput, blockRemaining);
                        blockRemaining -= toCopy;
                        if (blockRemaining == 0) {
                            state = DECODE_BLOCKS;
                            canContinue = true;
                        } else {
                            // Keep looping only while input remains; otherwise the call returns
                            // and waits for more input.
                            canContinue = !bitInput.isEnd();
                        }
                        break;
                    case DECODE_DYN_HEADER:
                        // When the header needs more bits the state stays DECODE_DYN_HEADER, so
                        // the same decoder object is asked again on the next call.
                        if (!dynamicTable.decode(bitInput)) {
                            canContinue = false;
                            break;
                        }

                        literalTree = dynamicTable.getLiteralTree();
                        distanceTree = dynamicTable.getDistanceTree();
                        // Falls through so a completed dynamic header goes straight into decoding
                        // symbols with the new trees.
                        state = DECODE_HUFFMAN;
                    case DECODE_HUFFMAN:
                    case DECODE_HUFFMAN_LENBITS:
                    case DECODE_HUFFMAN_DIST:
                    case DECODE_HUFFMAN_DISTBITS:
                        // All four Huffman states share decodeBlock, which uses the saved state to
                        // resume at the right step.
                        canContinue = decodeBlock();
                        break;
                    default:
                        throw new IllegalStateException();
                    case FINISHED:
                        canContinue = false;
                }
            } while (canContinue || outputWindow.getCount() > 0);

            return totalRead;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Copies len bytes straight from the bit input without decoding, starting at the next byte
     * boundary; a request larger than getRemaining throws before anything is read.
     */
    public final void readInput(byte[] b, int off, int len) throws IOException {
        if (len > bitInput.getRemaining()) {
            throw new IOException();
        }
        bitInput.alignToByte();
        bitInput.readBytes(b, off, len);
    }

    public final boolean needsInput() {
        return bitInput.isEnd();
    }

    /**
     * A partial reset restarts block parsing but keeps the window contents and trees; a full reset
     * also empties the window and drops the tables.
     */
    public final void reset(boolean totalReset) {
        state = DECODE_BLOCKS;
        lastBlock = false;
        if (totalReset) {
            outputWindow.reset();
            dynamicTable = null;
            literalTree = null;
            distanceTree = null;
        }
    }

    /**
     * Hands the compressed bytes to the bit reader that inflate decodes from.
     */
    public final void appendInput(byte[] compressedData, int offset, int length) {
        bitInput.setInput(compressedData, offset, length);
    }

    /**
     * Decodes literals and matches until the window has fewer than 258 free bytes, the
     * end-of-block symbol arrives, or input runs short. Returns false only when bits are missing;
     * true lets the caller continue with a new block or after draining the window.
     */
    private boolean decodeBlock() throws IOException {
        // 258 is the longest DEFLATE match, so any match decoded while this much space is free
        // fits in the window.
        final int minFreeSpace = 258;
        int freeSpace = outputWindow.getFreeSpace();

        while (freeSpace >= minFreeSpace) {
            int symbol;
            switch (state) {
                case DECODE_HUFFMAN:
                    symbol = literalTree.decodeSymbol(bitInput);
                    // The mask test is true for symbols of 256 or more and for negative results;
                    // literals 0 to 255 take the else branch.
                    if ((symbol & -256) != 0) {
                        if (symbol < 257) {
                            // A negative symbol means too few bits; the state stays DECODE_HUFFMAN
                            // so the symbol is decoded again later.
                            if (symbol < 0) {
                                return false;
                            }

                            // Symbol 256 ends the block; the trees are dropped and the next block
                            // header is read.
                            distanceTree = null;
                            literalTree = null;
                            state = DECODE_BLOCKS;
                            return true;
                        }

                        try {
                            copyLength = LENGTH_BASE[symbol - 257];
                            extraBits = LENGTH_EXTRA[symbol - 257];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // Symbols 286 and up fall outside the table and are reported as
                            // corrupt input.
                            throw new IOException();
                        }
                    } else {
                        outputWindow.writeByte(symbol);
                        --freeSpace;
                        continue;
                    }
                    // falls through to read the extra length bits
                case DECODE_HUFFMAN_LENBITS:
                    if (extraBits > 0) {
                        // The state is saved before peeking, so a short read resumes at the extra
                        // length bits with copyLength already holding the base.
                        state = DECODE_HUFFMAN_LENBITS;
                        int bits;
                        if ((bits = bitInput.peekBits(extraBits)) < 0) {
                            return false;
                        }

                        bitInput.skipBits(extraBits);
                        copyLength += bits;
                    }

                    state = DECODE_HUFFMAN_DIST;
                case DECODE_HUFFMAN_DIST:
                    if ((symbol = distanceTree.decodeSymbol(bitInput)) < 0) {
                        return false;
                    }

                    try {
                        copyDistance = DIST_BASE[symbol];
                        extraBits = DIST_EXTRA[symbol];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // Distance symbols 30 and 31 have no table entry and are reported as
                        // corrupt input.
                        throw new IOException();
                    }
                    // falls through to read the extra distance bits
                case DECODE_HUFFMAN_DISTBITS:
                    if (extraBits > 0) {
                        state = DECODE_HUFFMAN_DISTBITS;
                        int bits;
                        if ((bits = bitInput.peekBits(extraBits)) < 0) {
                            return false;
                        }

                        bitInput.skipBits(extraBits);
                        copyDistance += bits;
                    }

                    // copyMatch gets the finished length and distance, and freeSpace shrinks by
                    // the same length so the 258-byte check stays accurate.
                    outputWindow.copyMatch(copyLength, copyDistance);
                    freeSpace -= copyLength;
                    state = DECODE_HUFFMAN;
                    continue;
                default:
                    throw new IllegalStateException();
            }
        }

        return true;
    }
}
