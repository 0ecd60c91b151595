/*
 * Hash table from char-array keys to objects, with each bucket held as two parallel vectors of
 * keys and values at matching positions. put copies the key and appends it without looking for an
 * existing entry, and get scans the bucket and returns the first entry with equal characters, or
 * null.
 */
package unnamed;

import java.util.Vector;

public class CharKeyTable {
    private int bucketCount = 0;
    private Vector[] keys;
    private Vector[] values;

    public CharKeyTable(int capacity) {
	this.bucketCount = 500;
	this.keys = new Vector[bucketCount];
	this.values = new Vector[bucketCount];
    }

    /**
     * Only the first length chars are copied, so later changes to the caller's array leave the
     * stored key unchanged.
     */
    public final void put(char[] chars, int length, Object value) {
	char[] key = new char[length];
	System.arraycopy(chars, 0, key, 0, length);
	int bucket = hash(key, length) % bucketCount;
	if (keys[bucket] == null) {
	    keys[bucket] = new Vector();
	    values[bucket] = new Vector();
	}
	keys[bucket].addElement(key);
	values[bucket].addElement(value);
    }

    public final Object get(char[] chars, int length) {
	int bucket = hash(chars, length) % bucketCount;
	Vector bucketKeys = keys[bucket];
	char[] key;
	int i, j;
	if (bucketKeys == null) {
	    return null;
	}
	// Do a linear search through the bucket
	int n = bucketKeys.size();
	for (i = 0; i < n; i++) {
	    // Try to match the key
	    key = (char[])bucketKeys.elementAt(i);
	    if (key.length != length) {
		continue;
	    }
	    for (j = 0; j < length; j++) {
		if (key[j] != chars[j]) {
		    break;
		}
	    }
	    if (j == length) {
		return values[bucket].elementAt(i);
	    }
	}
	return null;
    }

    public final void clear() {
	for (int i = 0; i < bucketCount; i++) {
	    keys[i] = null;
	    values[i] = null;
	}
    }

    /**
     * XOR ignores character order, so anagrams share a bucket; for "ab", 97 ^ 98 = 3, then 3 * 31
     * * 2 = 186.
     */
    private static int hash(char[] chars, int length) {
	int hash = 0;
	for (int i = 0; i < length; i++) {
	    hash = hash ^ ((int) chars[i]);
	}
	return (hash * 31 * length);
    }

}
