/*
 * Reads the code-length header of a dynamic Huffman block in DEFLATE data as a resumable state
 * machine. decode returns false whenever the reader cannot yet supply enough bits, and keeps
 * state, index and the partly filled arrays in fields so a later call continues. It returns true
 * once every literal and distance length is filled. Only after that may getLiteralTree and
 * getDistanceTree split codeLengths into the two trees.
 */
package unnamed;

import java.io.IOException;

final class DynamicHuffmanDecoder {

	/**
	 * Indexed by symbol minus 16: 16 reads 2 bits plus 3 (3..6 copies of the last length), 17
	 * reads 3 bits plus 3 (3..10 zeros), 18 reads 7 bits plus 11 (11..138 zeros).
	 */
	private static final int[] REPEAT_OFFSET = { 3, 3, 11 };
	private static final int[] REPEAT_BITS   = { 2, 3,  7 };

	// Code-length alphabet order
	private static final int[] CODE_LENGTH_ORDER = {
		16, 17, 18,  0,  8,  7,  9,  6,  10, 5,
		11,  4, 12,  3, 13,  2, 14,  1,  15
	};

	private int    state;
	private int    literalCount;
	private int    distanceCount;
	private int    totalCount;
	private int    index;
	private byte[] codeLengths;

	private int codeLengthCount;

	private byte[]      codeLengthLengths;
	private HuffmanTree codeLengthTree;

	private int  repeatSymbol;
	private byte lastLength;

	public final boolean decode(BitReader in) throws IOException {
		// Read the literal tree size. (state 0)
		if (this.state == 0) {
			// Each field is peeked and skipped only after the check, so a short read consumes
			// nothing; 5 bits plus 257 gives 257..288 literal lengths.
			this.literalCount = in.peekBits(5);
			if (this.literalCount < 0) return false;
			this.literalCount += 257;
			in.skipBits(5);
			this.state++; // Go to state 1
		}

		// Read the distance tree size. (state 1)
		if (this.state == 1) {
			this.distanceCount = in.peekBits(5);
			if (this.distanceCount < 0) return false;
			this.distanceCount++;
			in.skipBits(5);
			this.totalCount = this.literalCount + this.distanceCount;
			this.codeLengths = new byte[this.totalCount];
			this.state++; // Go to state 2
		}

		// Read the number of code length entries. (state 2)
		if (this.state == 2) {
			this.codeLengthCount = in.peekBits(4);
			if (this.codeLengthCount < 0) return false;
			this.codeLengthCount += 4;
			in.skipBits(4);
			this.codeLengthLengths = new byte[19];
			this.index = 0;
			this.state++; // State 3
		}

		// State 3
		if (this.state == 3) {
			int len;
			while (this.index < this.codeLengthCount) {
				if ((len = in.peekBits(3)) < 0) return false;

				in.skipBits(3);
				// Lengths arrive in the permuted order of CODE_LENGTH_ORDER, and entries that are
				// not sent stay 0.
				this.codeLengthLengths[CODE_LENGTH_ORDER[this.index]] = (byte) len;

				this.index++;
			}

			this.codeLengthTree = new HuffmanTree(this.codeLengthLengths);
			this.codeLengthLengths = null;
			this.index = 0;
			this.state++; // State 4
		}

		while (true) {
			int symbol;

			if (this.state == 4) {
				// Symbols 0..15 are stored directly and become the length a later 16 repeats. A
				// negative symbol also leaves this loop and means more input is needed.
				while (((symbol = this.codeLengthTree.decodeSymbol(in)) & ~15) == 0) { // 0 <= symbol <= 15
					this.codeLengths[this.index++] = this.lastLength = (byte) symbol;
					if (this.index == this.totalCount) return true;
				}
				if (symbol < 0) return false;

				if (symbol >= 17) {
					this.lastLength = 0;
				} else {
					// A 16 at the very start has no previous length to repeat.
					if (this.index == 0) throw new IOException();
				}

				this.repeatSymbol = symbol - 16;
				this.state++;
			}

			if (this.state == 5) {
				int bits = REPEAT_BITS[this.repeatSymbol];
				int count = in.peekBits(bits);
				if (count < 0) return false;
				in.skipBits(bits);
				count += REPEAT_OFFSET[this.repeatSymbol];

				// A run that would pass the total count is rejected as malformed.
				if (this.index + count > this.totalCount) throw new IOException();
				while (count-- > 0) this.codeLengths[this.index++] = this.lastLength;

				if (this.index == this.totalCount) return true;
				this.state = 4;
			}
		}
	}

	public final HuffmanTree getLiteralTree() throws IOException {
		byte[] literalCodeLengths = new byte[this.literalCount];
		System.arraycopy(this.codeLengths, 0, literalCodeLengths, 0, this.literalCount);
		return new HuffmanTree(literalCodeLengths);
	}

	public final HuffmanTree getDistanceTree() throws IOException {
		byte[] distanceCodeLengths = new byte[this.distanceCount];
		System.arraycopy(this.codeLengths, this.literalCount, distanceCodeLengths, 0, this.distanceCount);
		return new HuffmanTree(distanceCodeLengths);
	}
}
