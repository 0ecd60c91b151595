package unnamed;

import java.io.IOException;

/**
 * Decode dynamic Huffman block headers (code length sequences).
 *
 * Parses the literal/length and distance code lengths from the bit stream,
 * then builds the corresponding HuffmanTree objects for decoding.
 *
 * The decoder is a state machine whose state survives across calls, so
 * decoding resumes where it stopped when the input ran short.
 */
final class DynamicBlockDecoder {

    /**
     * Run lengths for the repeat symbols 16, 17 and 18, as in DEFLATE: 16 repeats the previous
     * length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros.
     */
    private static final int[] repeatBase = new int[] {3, 3, 11};
    private static final int[] repeatExtraBits = new int[] {2, 3, 7};
    /**
     * Fixed DEFLATE order in which the 3-bit code-length-code lengths arrive; any entry not sent
     * stays 0.
     */
    private static final int[] codeLengthOrder = new int[] {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private byte[] codeLengthLengths;
    private int state;
    private int literalCount;
    private int distanceCount;
    private int codeLengthCount;
    private HuffmanTree codeLengthDecoder;
    private int totalCount;
    private int repeatCode;
    private byte[] codeLengths;
    private byte lastLength;
    private int index;
    public DynamicBlockDecoder() { }

    /**
     * Decode the code length table from the bitstream.
     * State machine: READ_LEN_CNT → READ_DIST_CNT → READ_CODELEN_CNT → READ_CODELEN → DECODE_LENGTHS ⇄ REPEAT
     * Can resume across calls when insufficient input is available.
     * Returns false when more input is needed, true when decoding is complete.
     */
    public final boolean decode(BitReader buffer) throws IOException {
        // Each step peeks bits and only skips them after a successful read, so returning false
        // leaves the stream and state ready for a retry with more input.
        for (;;) {
            switch (state) {
                case 0: /* READ_LEN_CNT */
                    if ((literalCount = buffer.peekBits(5)) < 0) return false;
                    // HLIT is stored minus 257, so 0 to 31 gives 257 to 288 literal/length codes.
                    literalCount += 257;
                    buffer.skipBits(5);
                    state = 1;
                // fall through
                case 1: /* READ_DIST_CNT */
                    if ((distanceCount = buffer.peekBits(5)) < 0) return false;
                    distanceCount += 1;
                    buffer.skipBits(5);
                    // One array holds both tables back to back, because a repeat run may cross
                    // from the literal lengths into the distance lengths.
                    codeLengths = new byte[totalCount = literalCount + distanceCount];
                    state = 2;
                // fall through
                case 2: /* READ_CODELEN_CNT */
                    if ((codeLengthCount = buffer.peekBits(4)) < 0) return false;
                    codeLengthCount += 4;
                    buffer.skipBits(4);
                    codeLengthLengths = new byte[19];
                    index = 0;
                    state = 3;
                // fall through
                case 3: /* READ_CODELEN */
                    while (index < codeLengthCount) {
                        int val = buffer.peekBits(3);
                        if (val < 0) return false;
                        buffer.skipBits(3);
                        codeLengthLengths[codeLengthOrder[index++]] = (byte)val;
                    }
                    codeLengthDecoder = new HuffmanTree(codeLengthLengths);
                    codeLengthLengths = null;
                    index = 0;
                    state = 4;
                // fall through
                case 4: /* DECODE_LITLEN / DECODE_DISTANCE */
                    // Decode literal/length table first, then distance table
                    int sym;
                    // The mask passes only symbols 0 to 15, which are plain lengths. Repeat
                    // symbols 16 to 18 and a negative "need more input" result leave the loop.
                    while (((sym = codeLengthDecoder.decodeSymbol(buffer)) & ~15) == 0) {
                        codeLengths[index++] = lastLength = (byte)sym;
                        if (index == totalCount) {
                            return true;
                        }
                    }
                    if (sym < 0) return false;
                    // Symbols 17 and 18 repeat zero. Symbol 16 repeats the previous length, so it
                    // cannot be the first symbol.
                    if (sym >= 17) lastLength = 0;
                    else if (index == 0) {
                        throw new IOException();
                    }
                    repeatCode = sym-16;
                    state = 5;
                // fall through
                case 5: /* HAVE_REPEAT_CODE (run of repeated lengths) */
                    int count;
                    int extraBits = repeatExtraBits[repeatCode];
                    if ((count = buffer.peekBits(extraBits)) < 0) {
                        return false;
                    }
                    buffer.skipBits(extraBits);
                    // For example, symbol 18 with extra bits 127 gives 11 + 127 = 138 zeros.
                    count += repeatBase[repeatCode];
                    // A run may not write past the combined end of both tables.
                    if (index+count > totalCount) {
                        throw new IOException();
                    }
                    while (count-- > 0) {
                        codeLengths[index++] = lastLength;
                    }
                    if (index == totalCount) {
                        return true;
                    }
                    state = 4;
            }
        }
    }

    /**
     * Only meaningful after decode has returned true. Copies the first literalCount lengths.
     */
    public final HuffmanTree getLiteralTree() throws IOException {
        byte[] lengths = new byte[literalCount];
        System.arraycopy(codeLengths, 0, lengths, 0, literalCount);
        return new HuffmanTree(lengths);
    }
    /**
     * Distance lengths start right after the literal lengths in the shared array.
     */
    public final HuffmanTree getDistanceTree() throws IOException {
        byte[] lengths = new byte[distanceCount];
        System.arraycopy(codeLengths, literalCount, lengths, 0, distanceCount);
        return new HuffmanTree(lengths);
    }
}
