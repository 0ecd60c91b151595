/*
 * Maps char-array keys to objects through 500 buckets, each a pair of parallel Vectors of keys and
 * values. put stores a copy of the first length chars of the source, and get hashes to the same
 * bucket and compares candidates char by char.
 */
package unnamed;

import java.util.Vector;

/**
 * 
 * A simple variable hashtable
 *
 */
public class CharKeyMap {
 
	private int capacity = 0;
	private Vector[] names, values;	
	
	public CharKeyMap(int capacity)
	{
		// the requested capacity is ignored
		this.capacity = 500;
		names   = new Vector[this.capacity];
		values  = new Vector[this.capacity];
	}
	
	
	public final void put(char[] source, int length, Object data) {
	    char[] name = new char[length];
	    System.arraycopy(source, 0, name, 0, length);
		// Keys with the same chars in any order share a slot; for "ab", 97 XOR 98 is 3, times 31
		// times 2 gives 186, so slot 186.
		int slot = hash(name, length) % capacity;
		if(names[slot] == null) {
			names[slot] = new Vector();
			values[slot] = new Vector();
		}
		// A repeated key is appended rather than replaced, so get keeps returning the earliest
		// value.
		names[slot].addElement(name);
		values[slot].addElement(data);
	}

	public final Object get(char[] buf, int len) {
		int slot = hash(buf, len) % capacity;
		int j,i, n;
		Vector keys;
		if((keys = names[slot]) != null){
			n = keys.size();
			for(i = 0; i < n;i++)
			{
				char[] key = (char[])(keys.elementAt(i));
				if(key.length == len){
					for(j = 0; j < len; j++)
						if(key[j] != buf[j])
							break;
					if(j == len){
						return (values[slot]).elementAt(i);
					}
				}
			}
		}
		return null;
	}
	
	public final void clear() {
		for(int i = 0; i < capacity;i++){
			names[i] = null;
			values[i] = null;
		}
	}
	
	private static int hash(char[] buf, int len)
	{
		int hash = 0;
		for(int i = 0; i < len; i++)
			hash ^= buf[i];
		return hash*31*len;
	}
}
