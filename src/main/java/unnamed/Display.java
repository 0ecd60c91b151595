/*
 * Caches images, opaque data, bitmap fonts and string params for the client, backed by two MIDP
 * record stores and an in-memory list of CacheEntry objects. get, getFont and fetch look first in
 * the list (matched by kind and key), then in the resource store; on a miss they register under a
 * makeKey key in listeners, and store, storeFont and storeNamed later take that list and notify
 * the handlers or play the data. For params, getParam leaves a lock in pendingLocks, awaitLoad
 * waits on it, and putString writes the record and wakes the waiters. The list is bounded by
 * maxEntries and minAccessTime; saveParam and loadParam keep XOR-coded strings in the Params
 * store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Singleton over two record stores. "Resourses" holds image, data, font and param records keyed by type
 * and key, and "Params" holds encoded values keyed by a short type. It also keeps an in-memory
 * cache of entries and the listeners waiting for missing resources.
 */
public final class Display {

	/**
	 * Created lazily by getInstance; close sets it back to null, so the next getInstance opens
	 * both stores again.
	 */
	private static Display instance = null;

	/**
	 * Each record starts with a type byte (1 image, 2 data, 3 param, 4 font) and a UTF key,
	 * followed by a body particular to that type.
	 */
	private RecordStore resourceStore = null;
	/**
	 * Records here are a short type, a short length, then that many coded bytes.
	 */
	private RecordStore paramStore = null;
	/**
	 * A key that is present marks a request as pending, even when its Vector is empty.
	 */
	private Hashtable listeners = new Hashtable();
	/**
	 * Maps an image key to a bundled resource path; get tries it before the resource store.
	 */
	private Hashtable urls = new Hashtable();
	private final Hashtable tables = new Hashtable();
	
	/**
	 * Soft bound on the entry list: obtainEntry may exceed it when nothing is old enough to evict.
	 */
	private int maxEntries = 10;
	private final Vector entries = new Vector();
	
	private Image backgroundImage = null, logoImage = null;
	/**
	 * Static, so pending locks outlive close and a new instance.
	 */
	private static Hashtable pendingLocks = new Hashtable();

	private uclient.Main.Sender sender = null;
	
	/**
	 * obtainEntry evicts only entries whose loadedAt is strictly before this time.
	 */
	private long minAccessTime = 0;

	public static Display getInstance() {
		if (instance == null) {
			instance = new Display();
		}
		return instance;
	}
	
	/**
	 * A missing resource store is taken to mean the "Images" store can go; the second block then
	 * creates "Resourses". If that block fails the fields stay null, and most methods below catch
	 * the resulting exceptions.
	 */
	private Display() {
		try {
			resourceStore = RecordStore.openRecordStore("Resourses", false);
		} catch (RecordStoreNotFoundException rsnfe) {
			// no resource store yet, remove the "Images" store
			try {
				RecordStore.deleteRecordStore("Images");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception e) {
			resourceStore = null;
			e.printStackTrace();
		}
		
		try {
			if (resourceStore == null) {
				resourceStore = RecordStore.openRecordStore("Resourses", true);
			}
			paramStore = RecordStore.openRecordStore("Params", true);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Returns -1 when the store is absent or cannot report its size.
	 */
	public final int getSize() {
		try {
			return resourceStore.getSize();
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	public final int getAvailableSize() {
		try {
			return resourceStore.getSizeAvailable();
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * The fallback image is picked by the screen width, so a turned screen picks it again.
	 */
	public final synchronized void setOrientation(final int orientation) {
		backgroundImage = null;
	}

	/**
	 * Width picks the image: 320 gives n200, 240 gives n150 (not above 240, above 176), 176 gives
	 * n100. A failed load leaves the field null, so the next call tries again.
	 */
	public final Image getFallback() {
		if (backgroundImage == null) {
			final int bgWidth = Widget.canvas.getWidth();
			String bgName = "/img/n100.png";
			if (bgWidth > 240) {
				bgName = "/img/n200.png";
			} else if (bgWidth > 176) {
				bgName = "/img/n150.png";
			}
			try {
				backgroundImage = Image.createImage(bgName);
			} catch (IOException e) {}
		}
		return backgroundImage;
	}
	
	public final Image getLogo() {
		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/img/logo.png");
			} catch (IOException e) {}
		}
		return logoImage;
	}
	
	/**
	 * Drops the cached logo so the next getLogo loads it from the resource again.
	 */
	public final void onConnected() {
		logoImage = null;
	}
	
	public final void clearListeners() {
		listeners.clear();
	}
	
	public final void close() {
		try {
			resourceStore.closeRecordStore();
			paramStore.closeRecordStore();
		}
		catch (Exception e2) {}
		instance = null;
	}
	
	/**
	 * Only entries of the given type (1 image, 2 data, 4 font) are matched.
	 */
	private CacheEntry findEntry(final String key, final int type) {
		final int size = entries.size();
		for (int i = 0; i < size; ++i) {
			final CacheEntry ce = (CacheEntry) entries.elementAt(i);
			if (ce.kind == type) {
				if (key.equals(ce.key)) {
					return ce;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a blank entry already appended to the list, which the caller must fill. Example:
	 * maxEntries 10, ten entries, minAccessTime 1000, two loaded at 500 and 800. One pass removes
	 * the 500 entry, leaving 9, so the loop stops and the new entry brings the list back to 10.
	 * With nothing older than 1000, nothing is removed and the list grows to 11.
	 */
	private CacheEntry obtainEntry() {
		int size = entries.size();
		if (size >= maxEntries) {
			// evict entries loaded before minAccessTime, oldest first
			int index;
			do {
				index = -1;
				long min = minAccessTime;
				size = entries.size();
				for (int i = 0; i < size; ++i) {
					final CacheEntry ce = (CacheEntry) entries.elementAt(i);					
					if (ce.loadedAt < min) {
						min = ce.loadedAt;
						index = i;
					}
				}
				if (index >= 0) {
					entries.removeElementAt(index);
				}
			} while (index >= 0 && entries.size() >= maxEntries);

			final CacheEntry entry = new CacheEntry();
			entries.addElement(entry);
			return entry;
		} else {
			final CacheEntry entry = new CacheEntry();
			entries.addElement(entry);
			return entry;
		}		
	}
	
	public final synchronized void setUpdateTime(final long time) {
		this.minAccessTime = time;
	}
	
	public final synchronized void setMaxEntries(final int maxEntries) {
		this.maxEntries = maxEntries;
	}

	/**
	 * Drops every pinned entry, then removes one entry per pass until no more than maxEntries
	 * remain.
	 */
	public final synchronized void trimCache() {
		// Decrementing i and size after a removal keeps the scan on the element that slid into
		// slot i.
		int i, size = entries.size();
		for (i = 0; i < size; ++i) {
			final CacheEntry ce = (CacheEntry) entries.elementAt(i);
			if (ce.pinned) {
				entries.removeElementAt(i);
				--i;
				--size;
			}
		}
		while (entries.size() > maxEntries) {
			// Each pass removes the entry with the largest loadedAt, the earliest one on ties:
			// with loadedAt 5, 9, 7, index moves to 1 and the 9 entry goes.
			int index = 0;
			size = entries.size();
			for (i = 1; i < size; ++i) {
				if (((CacheEntry) entries.elementAt(index)).loadedAt < 
					((CacheEntry) entries.elementAt(i)).loadedAt)
				{
					index = i;
				}
			}
			entries.removeElementAt(index);
		}
	}

	/**
	 * A hit refreshes loadedAt, which keeps the entry out of obtainEntry's eviction while
	 * minAccessTime is at or below that time.
	 */
	public final synchronized Image get(final String imageUrl, final MessageHandler drawable) {
		// try cache
		final CacheEntry ce = findEntry(imageUrl, 1);
		if (ce != null) {
			ce.loadedAt = System.currentTimeMillis();
			return ce.getImage();
		}
		
		// check if already in processing
		if (listeners.get(makeKey(1, imageUrl)) != null) {
			addListener(1, imageUrl, drawable);
			return null;
		}
		
		// try url table
		Image image = null;
		final String url = (String) urls.get(imageUrl);
		if (url != null) {		
			try {
				image = Image.createImage(url);
			} catch (IOException e) {}
			
			// add to cache
			if (image != null) {
				final CacheEntry entry = obtainEntry();
				entry.setImage(imageUrl, image, true, true);
			}
			return image;
		} else {
			// try resource store
			final CacheEntry imgEntry = loadEntry(imageUrl, 1);
			if (imgEntry != null) {
				return imgEntry.getImage();
			} else {
				// Returns null for now; the drawable gets onMessage when store delivers the image.
				addListener(1, imageUrl, drawable);
				return null;
			}
		}
	}

	/**
	 * Params are read from type 3 records in the resource store, the ones putString writes, not
	 * from the Params store.
	 */
	public final synchronized String getParam(final String key) {
		String value;
		if ((value = readParam(key)) == null) {
			// getParam returns null until the value arrives; the lock lets awaitLoad block
			// until putString stores it.
			if (!pendingLocks.containsKey(key)) {
				pendingLocks.put(key, new Object());
			}
		}
		return value;
	}
	
	/**
	 * The Sender is made on first use and reused afterwards.
	 */
	private void play(final String contentType, final byte[] binaryData) {
		if (sender == null) {
			sender = new uclient.Main.Sender();
		}
		sender.play(contentType, binaryData);
	}
	
	/**
	 * Hands the record of the type stored under dataUrl to the player. False when neither the cache
	 * nor the store holds it; the key is then left pending, so storeNamed plays the data when the
	 * server sends it.
	 */
	public final synchronized boolean fetch(final int type, final String dataUrl) {
		// try cache
		CacheEntry ce = null;
		final int size = entries.size();
		for (int i = 0; i < size; ++i) {
			final CacheEntry c = (CacheEntry) entries.elementAt(i);
			if (c.kind == type) {
				if (dataUrl.equals(c.key)) {
					ce = c;
					break;
				}
			}
		}
		if (ce != null) {
			play(ce.getContentType(), ce.getBytes());
			return true;
		}

		// try store
		final CacheEntry entry = loadEntry(dataUrl, type); 
		if (entry != null) {
			play(entry.getContentType(), entry.getBytes());
			return true;
		} else {
			// Registered with no drawable so that the pending key exists; storeNamed then forwards
			// the data to the sender.
			addListener(type, dataUrl, null);
			return false;
		}
	}
	
	/**
	 * Returns recordAdded, which is true whenever persistent is false.
	 */
	public final synchronized boolean store(final String key, final byte[] imageData,
			final boolean persistent, final boolean isTransparent) 
	{
		boolean recordAdded = true;
		if (persistent) {
			// Writing the record first drops the cached entry with the same key and type.
			recordAdded = buildImageRecord(key, isTransparent, imageData);
		}
		
		// check if any listeners ?
		boolean added = false;
		// Taking the listeners removes the pending key, so a later get for this key starts a new
		// request.
		final Vector listeners = removeListeners(1, key);
		Image ci = null;
		// The image is decoded and cached when someone waits for it or when it is not written to
		// the store; otherwise only an already cached entry is refreshed.
		if (listeners != null || !persistent) {
			try {
				ci = Image.createImage(imageData, 0, imageData.length);
			} catch (Exception e) {
				return true;
			}
			// Reusing an entry with the same key keeps a single cached image per key.
			CacheEntry entry = findEntry(key, 1);
			if (entry == null) {
				entry = obtainEntry();
			}
			if (persistent) {
				added = recordAdded;
			}
			entry.setImage(key, ci, added, isTransparent);
		} else {
			CacheEntry entry = null;
			if (persistent) {
				entry = findEntry(key, 1);
			}
			if (entry != null) {
				try {
					ci = Image.createImage(imageData, 0, imageData.length);
				} catch (Exception e) {
					return true;
				}
				if (persistent) {
					added = recordAdded;
				}
				entry.setImage(key, ci, added, isTransparent);
			}
		}
		// Waiters get message type 1 with the decoded Image as the value.
		if (ci != null) {
			notifyListeners(listeners, 1, key, ci);
		}
		return recordAdded;
	}

	private static void notifyListeners(final Vector listeners, final int type, final String key, final Object value) {
		if (listeners != null) {
			final int size = listeners.size();
			for (int i = 0; i < size; ++i) {
				final MessageHandler drawable = (MessageHandler) listeners.elementAt(i);
				if (drawable != null) {
					drawable.onMessage(type, key, value);
				}
			}
		}
	}
	
	public final synchronized boolean storeNamed(final String key, final byte[] data, final String contentType,
			final boolean persistent, final boolean isTransparent) 
	{
		boolean recordAdded = true;
		if (persistent) {
			recordAdded = buildDataRecord(key, isTransparent, data, contentType);
		}
		
		// check if any listeners ?
		final Vector listeners = removeListeners(2, key);
		// Only type 2 waiters trigger playback; the data is cached whether or not any waited.
		if (listeners != null) {
			play(contentType, data);
		}
		CacheEntry entry = findEntry(key, 2);
		if (entry == null) {
			entry = obtainEntry();
		}
		// The entry counts as persistent only when the record was actually written.
		entry.setData(key, data, contentType, persistent && recordAdded, isTransparent);
		return recordAdded;
	}

	/**
	 * Keeps the bitmap font under key and hands it to those waiting for it (message 4). Record type
	 * 4 after the key: UTF characters, byte height, then per character short x, short y and byte
	 * width of its glyph in the image, then int length and the image bytes. The second and third
	 * header values and the last byte of each character are not used for drawing and not kept.
	 */
	public final synchronized void storeFont(final String key, final boolean persistent, final String characters,
			final byte height, final short value2, final byte value3, final short[] glyphX, final short[] glyphY,
			final byte[] glyphWidth, final byte[] extra, final byte[] imageData)
	{
		// The font is parsed back from the same bytes that go to the store, so the cached font is
		// the one loadEntry would rebuild. The glyph arrays must hold at least characters.length()
		// items; any exception returns before anything is stored or notified, leaving waiters
		// pending.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		final BitmapFont font;
		final byte[] record;
		try {
			dos.writeByte(4);
			dos.writeUTF(key);
			dos.writeUTF(characters);
			dos.writeByte(height);
			for (int i = 0; i < characters.length(); ++i) {
				dos.writeShort(glyphX[i]);
				dos.writeShort(glyphY[i]);
				dos.writeByte(glyphWidth[i]);
			}
			dos.writeInt(imageData.length);
			dos.write(imageData);
			record = bos.toByteArray();
			// Type byte and key are skipped because BitmapFont reads from the characters string
			// on.
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
			dis.readByte();
			dis.readUTF();
			font = new BitmapFont(dis);
		} catch (Exception e) {
			return;
		}
		if (persistent) {
			writeRecord(key, 4, record);
		}
		CacheEntry entry = findEntry(key, 4);
		if (entry == null) {
			entry = obtainEntry();
		}
		entry.putObject(key, font, persistent, false);
		notifyListeners(removeListeners(4, key), 4, key, font);
	}

	/**
	 * The font stored under key, or null until storeFont brings it; the handler then gets
	 * message 4.
	 */
	public final synchronized BitmapFont getFont(final String key, final MessageHandler handler) {
		// A store hit is also added to the cache by loadEntry.
		CacheEntry entry = findEntry(key, 4);
		if (entry == null) {
			entry = loadEntry(key, 4);
		}
		if (entry != null) {
			entry.loadedAt = System.currentTimeMillis();
			return entry.getObject();
		}
		addListener(4, key, handler);
		return null;
	}

	/**
	 * Keeps a record table the server sent (41 kind 5) under its name, for this session only.
	 */
	public final synchronized void storeTable(final String name, final Object table) {
		tables.put(name, table);
	}

	public final synchronized void putString(final String key, final String value) {
		buildParamRecord(key, value);
		// The lock is notified even when the record write failed, and is then removed so later
		// awaitLoad calls return at once.
		final Object lock = pendingLocks.get(key);
		if (lock != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pendingLocks.remove(key);
		}
	}

	/**
	 * Returns at once when no request is pending for the key. Otherwise it blocks for up to 30
	 * seconds or until putString notifies.
	 */
	public static void awaitLoad(final String key) {
		// Static and not synchronized on the instance, so a waiting thread does not block
		// putString, which needs the instance lock to wake it.
		final Object lock = pendingLocks.get(key);
		if (lock != null) {
			try {
				synchronized (lock) {
					lock.wait(30000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deleting first keeps at most one record per key and type; if addRecord then fails, false is
	 * returned and the old record is already gone.
	 */
	private boolean writeRecord(final String key, final int recordType, final byte[] data) {
		deleteRecord(key, recordType);
		try {
			resourceStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Layout: byte 1, UTF key, transparency byte, int length, image bytes; loadEntry reads it back
	 * in this order.
	 */
	private boolean buildImageRecord(final String key, final boolean isTransparent, final byte[] data) {		
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			dos.writeByte(1);
			dos.writeUTF(key);
			dos.writeByte(isTransparent ? 0x1 : 0x0);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
		} catch (IOException e) {
			return false;
		}

		byte[] b = bos.toByteArray();		
		try {
			dos.close();
		} catch (IOException e) {}
		return writeRecord(key, 1, b);
	}
	
	/**
	 * Same layout as an image record, with a UTF content type between the transparency byte and
	 * the length.
	 */
	private boolean buildDataRecord(final String key, final boolean isTransparent, 
					final byte[] data, final String contentType) 
	{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			dos.writeByte(2);
			dos.writeUTF(key);
			dos.writeByte(isTransparent ? 0x1 : 0x0);
			dos.writeUTF(contentType);
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
		} catch (IOException e) {
			return false;
		}
		
		final byte[] b = bos.toByteArray();		
		try {
			dos.close();
		} catch (IOException e) {}
		return writeRecord(key, 2, b);
	}
	
	/**
	 * Layout: byte 3, UTF key, UTF value.
	 */
	private boolean buildParamRecord(final String key, final String value) {		
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			dos.writeByte(3);
			dos.writeUTF(key);
			dos.writeUTF(value);
			dos.flush();
		} catch (IOException e) {
			return false; 
		}
	
		final byte[] b = bos.toByteArray();		
		try {
			dos.close();
		} catch (IOException e) {}

		return writeRecord(key, 3, b);
	}
	
	// find record for specified type/url
	// returns inputstream, call close() when done
	private synchronized DataInputStream findRecord(final int type, final String key) {	
		RecordEnumeration re = null;
		try {
			re = resourceStore.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				final byte[] b = re.nextRecord();
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));				
				final byte t = dis.readByte();
				if (t == type) {
					final String k = dis.readUTF();
					if (key.equals(k)) {
						return dis;
					}
				}				
				dis.close();
			}			
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if (re != null) {
				re.destroy();
			}
		}
		return null;
	}

	/**
	 * Null when there is no record or it cannot be read.
	 */
	private String readParam(final String key) {
		String s = null;
		final DataInputStream dis = findRecord(3, key);
		if (dis != null) {
			try {
				s = dis.readUTF();
				dis.close();
			}
			catch (Exception e2) {}
		}
		return s;
	}
	
	/**
	 * Only types 1, 2 and 4 have bodies read here; any read or decode failure returns null.
	 */
	private CacheEntry loadEntry(final String url, final int type) {
		final DataInputStream dis = findRecord(type, url);
		if (dis == null) {
			return null;
		}
		try {
			final CacheEntry entry = obtainEntry();
			if (type == 1) {
				final boolean isTransparent = (dis.readByte() > 0);
				// Image.createImage reads the remaining bytes itself, so the stored length is
				// skipped.
				dis.readInt();	// size
				entry.setImage(url, Image.createImage(dis), true, isTransparent);
			} else if (type == 2) {
				final boolean isTransparent = (dis.readByte() > 0);
				final String contentType = dis.readUTF();
				final int dataLen = dis.readInt();
				final byte[] data = new byte[dataLen];
				dis.readFully(data);
				entry.setData(url, data, contentType, true, isTransparent);
			} else if (type == 4) {
				entry.putObject(url, new BitmapFont(dis), true, false);
			}
			dis.close();
			return entry;
		}
		catch (Exception e) {}
		
		return null;
	}
	
	/**
	 * Type digits then url: type 1 and "a.png" give "1a.png".
	 */
	private static String makeKey(final int type, final String url) {
		return new StringBuffer().append(String.valueOf(type)).append(url).toString(); 
	}
	
	/**
	 * The Vector is created even for a null handler, so the key still marks the request pending; a
	 * handler already listed is not added twice.
	 */
	private void addListener(final int type, final String url, final MessageHandler drawable) {
		final String key = makeKey(type, url);
		Vector listensOn = (Vector) listeners.get(key);
		if (listensOn == null) {
			listensOn = new Vector();
			listeners.put(key, listensOn);
		}
		if (drawable != null && !listensOn.contains(drawable)) {
			listensOn.addElement(drawable);
		}
	}

	/**
	 * Null when no request was pending for that key.
	 */
	private Vector removeListeners(final int type, final String url) {
		final String key = makeKey(type, url);
		return (Vector) listeners.remove(key);
	}
	
	// returns true if found specified record
	// or false otherwise
	public final boolean hasRecord(final String url, final int type) {
		DataInputStream dis = findRecord(type, url);
		if (dis != null) {
			try {
				dis.close();
			} catch (Exception e) {}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Deletes the record store of that name (32); nothing happens when there is none.
	 */
	public final void deleteStore(final String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {}
	}

	/**
	 * RecordStore.deleteRecordStore fails on an open store, so it is closed first. Cached entries
	 * and the Params store are left as they are.
	 */
	public final synchronized void clear() {
		try {
			try {
				resourceStore.closeRecordStore();
			}
			catch (Exception e) {}
			RecordStore.deleteRecordStore("Resourses");
			resourceStore = RecordStore.openRecordStore("Resourses", true);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Removes only the first matching entry.
	 */
	private synchronized void removeEntry(final String key, final int type) {
		final int size = entries.size();
		for (int i = 0; i < size; ++i) {
			final CacheEntry ce = (CacheEntry) entries.elementAt(i);
			if (type == ce.kind) {
				if (key.equals(ce.key)) {
					entries.removeElementAt(i);
					return;
				}
			}
		}		
	}
	
	// delete the cached entry and the first stored record with the given key and type
	public final synchronized void deleteRecord(final String key, final int type) {
		removeEntry(key, type);
		try {
			final RecordEnumeration re = resourceStore.enumerateRecords(null, null, false);
			int recordId = 0;
			boolean found = false;
			while (re.hasNextElement()) {
				final int id = re.nextRecordId();
				final byte[] b = resourceStore.getRecord(id);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				final byte recordType = dis.readByte();
				final String recordKey = dis.readUTF();
				dis.close();
				if (recordType == type && key.equals(recordKey)) {
					found = true;
					recordId = id;
					break;
				}
			}
			re.destroy();
			if (found) {
				resourceStore.deleteRecord(recordId);
			}
		} catch (Exception e) {}
	}
	
	// return list of keys with specified type
	public final synchronized Vector listRecords(final int type) {
		final Vector keys = new Vector();
		try {
			final RecordEnumeration re = resourceStore.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				final int id = re.nextRecordId();
				final byte[] b = resourceStore.getRecord(id);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				final byte recordType = dis.readByte();
				if (recordType == type) {
					final String key = dis.readUTF();
					keys.addElement(key);
				}
				dis.close();
			}
			re.destroy();
		} catch (Exception e) {}
		return keys;
	}

	// deletes specified param record
	private void deleteParamRecord(final int type) {
		// Deletes only the first record whose leading short equals type.
		try {
			final RecordEnumeration re = paramStore.enumerateRecords(null, null, false);
			int recordId = 0;
			boolean found = false;
			while (re.hasNextElement()) {
				final int id = re.nextRecordId();
				final byte[] b = paramStore.getRecord(id);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				final int recordType = dis.readShort();
				if (type == recordType) {
					recordId = id;
					found = true;
					break;
				}
			}
			re.destroy();
			if (found) {
				paramStore.deleteRecord(recordId);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * The new record is built before the old one is deleted. When encoding fails, nothing is
	 * written and true is returned.
	 */
	public final synchronized boolean saveParam(final int type, final String param) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);

		final byte[] cipheredParam = encodeString(param);
		if (cipheredParam == null) {
			return true;
		}
		try {
			dos.writeShort(type);
			dos.writeShort(cipheredParam.length);
			dos.write(cipheredParam);
		} catch (IOException e) {
			return false;
		}
		
		final byte[] b = bos.toByteArray();		
		try {
			bos.close();
		} catch (IOException e) {}
		
		deleteParamRecord(type);
		
		try {
			paramStore.addRecord(b, 0, b.length);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the first matching record; null when none matches or reading fails.
	 */
	public final synchronized String loadParam(final int type) {
		try {
			final RecordEnumeration re = paramStore.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				final int id = re.nextRecordId();
				final byte[] b = paramStore.getRecord(id);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				final int recordType = dis.readShort();
				if (type == recordType) {
					final int len = dis.readShort();
					final byte[] ciphered = new byte[len];
					dis.readFully(ciphered);
					final String rs = decodeString(ciphered);
					re.destroy();
					dis.close();
					return rs;
				}
				dis.close();
			}
			re.destroy();
			return null;
		} catch (Exception e) {}
		return null;
	}

	/**
	 * writeUTF adds a two-byte length prefix, and the mask covers it too: bytes 0 to 126 take
	 * masks 1 to 127, and byte 127 takes mask 1 again.
	 */
	private static byte[] encodeString(final String s) {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(s);	// UTF8
			dos.flush();
			final byte[] b = bos.toByteArray();
			// XOR each byte with a mask cycling through 1..127
			for (int i = 0, mask = 1; i < b.length; ++i) {
				b[i] ^= mask;
				++mask;
				if (mask > 127) {
					mask = 1;
				}
			}
			return b;
		}
		catch (Exception e) {}
		return null;
	}

	/**
	 * Applying the same cycling mask again restores the bytes, since (x ^ m) ^ m is x; the array
	 * passed in is changed in place.
	 */
	private static String decodeString(final byte[] b) {
		for (int i = 0, mask = 1; i < b.length; ++i) {
			b[i] ^= mask;
			++mask;
			if (mask > 127) {
				mask = 1;
			}
		}
		try {
			final ByteArrayInputStream bis = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bis);
			return dis.readUTF();
		}
		catch (Exception e) {}
		return null;
	}
	
}
