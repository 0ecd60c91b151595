/*
 * Holds one cached value under a string key, tagged by kind: an Image, a byte array paired with
 * its content type, or a BitmapFont. Each of the three public setters fills every field through
 * set, which also stamps the current time. touch refreshes that stamp, and the getters unpack the
 * value according to its kind.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CacheEntry {

   /** Entry type (1 image, 2 raw bytes, 4 object) */
   int kind = 0;
   /** Key of this entry */
   String key;
   /** Entry value */
   private Object value;
   /** Timestamp in MS */
   long loadedAt = -1;
   /** Whether this entry is pinned */
   boolean pinned = false;

   /**
    * The loadedAt field keeps -1 until the first call here, which replaces any earlier entry
    * contents in full.
    */
   private void set(int type, String key, Object value, boolean allowHeapAdd, boolean pinned) {
      this.kind = type;
      this.key = key;
      this.value = value;
      this.loadedAt = System.currentTimeMillis();
      this.pinned = pinned;
   }

   public final void putObject(String key, BitmapFont value, boolean allowHeapAdd, boolean pinned) {
      set(4, key, value, allowHeapAdd, false /* never pinned */);
   }

   public final void setImage(String key, Image value, boolean allowHeapAdd, boolean pinned) {
      set(1, key, value, allowHeapAdd, pinned);
   }

   /**
    * The bytes and their content type are packed into a two-element array so that one value field
    * can hold both.
    */
   public final void setData(String key, byte[] value, String contentType, boolean allowHeapAdd, boolean pinned) {
      set(2, key, new Object[] { contentType, value }, allowHeapAdd, pinned);
   }

   public final Image getImage() {
      return (Image) value;
   }

   public final void touch() {
      loadedAt = System.currentTimeMillis();
   }

   /**
    * Reads element 0 of the pair built by setData; on an entry of any other kind the cast fails.
    */
   public final String getContentType() {
      return (String) ((Object[]) value)[0];
   }

   public final byte[] getBytes() {
      return (byte[]) ((Object[]) value)[1];
   }

   public final BitmapFont getObject() {
      return (BitmapFont) value;
   }

   public final long getTimestamp() {
      return loadedAt;
   }

   public final int getKind() {
      return kind;
   }

   public final String getKey() {
      return key;
   }

   public final boolean isPinned() {
      return pinned;
   }

}
