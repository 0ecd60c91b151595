/*
 * Holds one named resource: an image (type 1), or bytes with a MIME type (type 2). It also keeps a
 * time stamp of the last set or touch, and a persistent flag. The getters cast value without
 * checking type, so a caller must check getType before calling getImage, getMimeType or getData.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Resource {
    private int type = 0;
    private String name;
    private Object value;
    /**
     * Stays -1 until the first set; after that it is wall-clock milliseconds.
     */
    private long timestamp = -1L;
    private boolean persistent = false;

    private void set(int type, String name, Object value, boolean option, boolean persistent) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.timestamp = System.currentTimeMillis();
        this.persistent = persistent;
    }

    public final void setImage(String name, Image image, boolean option, boolean persistent) {
        this.set(1, name, image, option, persistent);
    }

    public final void setData(String name, byte[] data, String mimeType, boolean option, boolean persistent) {
        // value becomes the pair {mimeType, data}, which getMimeType and getData read at index 0
        // and 1.
        this.set(2, name, new Object[]{mimeType, data}, option, persistent);
    }

    public final Image getImage() {
        return (Image)this.value;
    }

    public final void touch() {
        this.timestamp = System.currentTimeMillis();
    }

    public final String getMimeType() {
        return (String)((Object[])this.value)[0];
    }

    public final byte[] getData() {
        return (byte[])((Object[])this.value)[1];
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final int getType() {
        return this.type;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isPersistent() {
        return this.persistent;
    }
}
