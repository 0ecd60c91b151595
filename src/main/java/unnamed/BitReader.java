package unnamed;

/**
 * This class reads the raw input stream bits.
 *
 * Bits are read at lsb first.  This is reverse of how we usually
 * read the bits of a byte, but corresponds to the way Huffman codes
 * are specified.
 */
final class BitReader {

	/**
	 * The input byte buffer.
	 */
	private byte[] input;
	
	/**
	 * The index to read the next byte from input.
	 */
	private int readPos = 0;
	/**
	 * The index after the last byte of input.
	 */
	private int inputEnd = 0;
	/**
	 * The bit buffer.  This contains the next bits of the input,
	 * starting at the lsb.
	 */
	private int bitBuffer = 0;
	/**
	 * The number of valid bits in bitBuffer.
	 */
	private int bitCount = 0;
	
	/**
	 * Get the next n bits and return them as an integer.
	 * @param n the number of bits to peek.
	 * @return the next n bits of input, or -1 if not enough input.
	 */
	public final int peekBits(int n) 
	{
		if (bitCount < n) {
			if (readPos == inputEnd)
				return -1;
			
			bitBuffer |= (input[readPos++] & 0xff 
						| (input[readPos++] & 0xff) << 8) << bitCount;
			bitCount += 16;
		}
		return bitBuffer & ((1 << n) - 1);
	}

	/**
	 * Drops the next n bits from the input.  You should have called
	 * peekBits that returned at least n bits.
	 * @param n the number of bits to skip.
	 */
	public final void skipBits(int n)
	{
		bitBuffer >>>= n;
		bitCount -= n;
	}

	/**
	 * Returns the number of bits currently in the buffer.
	 * @return the number of bits in buffer.
	 */
	public final int getBitCount()
	{
		return bitCount;
	}

	/**
	 * Returns an estimated number of bytes we can read without
	 * getting to eof.
	 * @return a estimated number of bytes available.
	 */
	public final int getRemaining()
	{
		return inputEnd - readPos + (bitCount >> 3);
	}
	
	
	/**
	 * Drops bits until the bit buffer is byte aligned.
	 */
	public final void alignToByte()
	{
		bitBuffer >>= (bitCount & 7);
		bitCount &= ~7;
	}

	/**
	 * Returns true when all bytes of the input buffer have been read.
	 */
	public final boolean isEnd()
	{
		return readPos == inputEnd;
	}
	
	/**
	 * Copies bytes, starting at the alignment boundary, into output.
	 * @param output the output buffer, must have length at least
	 * offset + len.
	 * @param offset the offset in output from where to copy.
	 * @param len the length in bytes that should be copied.
	 * @return the number of bytes really copied.
	 * @exception IllegalStateException if len is negative or not aligned.
	 */
	public final int readBytes(byte[] output, int offset, int len)
	{
		if (len < 0) 
			throw new IllegalStateException();
		
		if ((bitCount & 7) != 0) 
			throw new IllegalStateException();

		int copied = 0;
		
		/* first copy the bytes that are buffered */
		while (bitCount > 0 && len > 0) {
			output[offset++] = (byte) bitBuffer;
			bitBuffer >>>= 8;
			bitCount -= 8;
			len--;
			copied++;
		}

		if (len == 0)
			return copied;
		
		/* copy the remaining bytes directly */
		int start = readPos;
		int left = inputEnd - readPos;
		if (len > left)
			len = left;
		System.arraycopy(this.input, start,
						 output, offset, len);
		readPos = start + len;

		/* 
		 * We must read an even number of bytes.  If there is one byte
		 * to much, we must refill the bitBuffer.
		 */
		if (((readPos - inputEnd) & 1) != 0) {
			bitBuffer = (input[readPos++] & 0xff);
			bitCount = 8;
		}
		return copied + len;
	}

	public BitReader() {}
	
	/**
	 * Sets the input buffer.
	 * @param buf the byte array with the new input.
	 * @param off the offset in the byte array where to start.
	 * @param len the len of the input.
	 * @exception IllegalStateException if the previous input is not
	 * yet consumed.
	 */
	public final void setInput(byte[] buf, int off, int len)
	{
		if (readPos < inputEnd) 
			throw new IllegalStateException();

		int end = off+len;

		if (off < 0 || off > end || end > buf.length) 
			throw new ArrayIndexOutOfBoundsException();
		
		/*
		 * Keep the remaining input an even number of bytes by moving
		 * an odd leading byte into the bit buffer.
		 */
		if ((len & 1) != 0) {
			bitBuffer |= (buf[off++] & 0xff) << bitCount;
			bitCount += 8;
		}
		this.input = buf;
		this.readPos = off;
		this.inputEnd = end;
	}	
}
