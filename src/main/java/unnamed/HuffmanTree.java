package unnamed;

import java.io.IOException;

/**
 * Huffman decoding table for deflate decompression.
 *
 * Initially the Huffman tree is represented by a canonic code table
 * (lengths).  To make decoding fast there is a lookup table which
 * returns the decoded literal/length value for the next
 * LOOKUP_LOOKAHEAD bits.  For codes that are longer than
 * LOOKUP_LOOKAHEAD a tree like lookup is used, starting at the first
 * level after LOOKUP_LOOKAHEAD.
 */
final class HuffmanTree {
	
	/**
	 * Number of bits resolved by the first level of the lookup table.
	 */
	private static final int LOOKUP_LOOKAHEAD = 9;
	
	
	static HuffmanTree fixedLiteralTree;
	static HuffmanTree fixedDistanceTree;
	
	/**
	 * Maps a code to its index in the lookup table.
	 */
	private static short toLookupIndex(int bits)
	{	
		return (short)("\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(bits & 0xf)<<12
					| "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt((bits>>4)&0xf)<<8
					| "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt((bits>>8)&0xf)<<4
					| "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt((bits>>12)));
	}
	
	static
	{
		try {
			{
				byte[] lengths = new byte[288];

				int i=0;
				while (i<144)
					lengths[i++] = 8;
				while (i<256)
					lengths[i++] = 9;
				while (i<280)
					lengths[i++] = 7;
				while (i<288)
					lengths[i++] = 8;
				fixedLiteralTree = new HuffmanTree(lengths);
			}
			
			{
				byte[] lengths = new byte[32];
				
				int i = 0;
				while (i < 32)
					lengths[i++] = 5;
				fixedDistanceTree = new HuffmanTree(lengths);
			}
		}
		catch (IOException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}


	/**
	 * The lookup table.  An entry containing a negative value is the
	 * start of a next lookup table, where the offset in the table is
	 * given by -(entry>>4) and the number of further lookup bits is
	 * given by (entry & 0xf).
	 */
	private short[] lookup;

	HuffmanTree(byte[] lengths) throws IOException
	{
		buildTable(lengths);
	}
		
	/**
	 * Builds the lookup table from the code lengths.
	 */
	private void buildTable(byte[] lengths) throws IOException
	{
		int[] blCount = new int[16];
		int[] nextCode = new int[16];

		/* Count number of codes for each code length */
		for (int i=0; i<lengths.length; i++) {
			int value;
			if ((value = lengths[i]) > 0) {
				blCount[value]++;
			}
		}

		/* Find the smallest code for each code length */
		int code = 0;
		int treeSize = 512;
		for (int bits=1; bits<=15; bits++) {
			nextCode[bits] = code;
			code += blCount[bits] << (16 - bits);
			/*
			 * Codes longer than LOOKUP_LOOKAHEAD need a subtree,
			 * so count the space the subtrees take.
			 */
			if (bits > LOOKUP_LOOKAHEAD) {
				treeSize += ((code  & 0x1ff80) - 
							 (nextCode[bits]  & 0x1ff80))
					>> (16-bits);
			}
		}
		if (code != 65536)
			throw new IOException();

		lookup = new short[treeSize];
		int treePtr = 512;

		/*
		 * Fill the first LOOKUP_LOOKAHEAD bits of the tree.
		 */
		for (int bits = 15; bits > LOOKUP_LOOKAHEAD; bits--) {
			int end = code & 0x1ff80;
			code -= blCount[bits] << (16 - bits);
			int start = code & 0x1ff80;
			for (int i = start; i < end; i += 1<<7) {
				lookup[toLookupIndex(i)] = (short) (-treePtr << 4 | bits);
				treePtr += 1<<(bits-LOOKUP_LOOKAHEAD);
			}
		}
			
		/* Fill in all the codes. */
		for (int i = 0; i < lengths.length; i++) {
			int bits;
			if ((bits = lengths[i]) == 0)
				continue;
			int current = nextCode[bits];
			int revcode = toLookupIndex(current);
			if (bits <= LOOKUP_LOOKAHEAD) {
				do {
					lookup[revcode] = (short) (i << 4 | bits);
					revcode += 1<<bits;
				} while (revcode < 512);
			}
			else {
				int subTree = lookup[revcode & 511];
				int treeLen	= 1 << (subTree &  0xf);
				subTree = -(subTree >> 4);
				do {
					lookup[subTree | (revcode >> LOOKUP_LOOKAHEAD)] = 
						(short) (i << 4 | bits);
					revcode += 1<<bits;
				} while (revcode < treeLen);
			}
			nextCode[bits] = current + (1 << (16 - bits));
		}
	}

	final int decodeSymbol(BitReader input) 
	{
		int lbits, sym;
		if ((lbits = input.peekBits(LOOKUP_LOOKAHEAD)) >= 0) {
			if ((sym = lookup[lbits]) >= 0) {
				input.skipBits(sym&15);
				return sym >> 4;
			}
			int secondLookup = -(sym >> 4);
			int bits = sym & 15;
			if ((lbits = input.peekBits(bits)) >= 0) {
				sym = lookup[secondLookup | (lbits >> LOOKUP_LOOKAHEAD)];
				input.skipBits(sym&15);
				return sym >> 4;
			}
			else {
				int avail = input.getBitCount();
				lbits = input.peekBits(avail);
				sym = lookup[secondLookup | (lbits>> LOOKUP_LOOKAHEAD)];
				if ((sym & 15) <= avail) {
					input.skipBits(sym & 15);
					return sym >> 4;
				}
				return -1;
			}
		}
		else {
			int avail = input.getBitCount();
			lbits = input.peekBits(avail);
			sym = lookup[lbits];
			if (sym >= 0 && (sym&15) <= avail) {
				input.skipBits(sym&15);
				return sym >> 4;
			}
			return -1;
		}
	}
}
