package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text message drawn over the screen, placed by percentages of the screen
 * size. It either expires after a number of seconds or, when pinned, scrolls
 * leftwards until it has left the screen.
 */
public final class TimedOverlay extends Widget {

    private String  key;
    private int     sceneId;          // 0 = shown on every scene
    private byte    anchorXPercent;   // horizontal centre: 0..100 % of the screen width
    private byte    priority;         // vertical centre: 0..100 % of the screen height; also the sort order
    private long    expireTime;
    private boolean pinned;           // scrolls leftwards instead of expiring
    private int     posX;
    private int     posY;
    private LabelView content;

    private static final Hashtable registry = new Hashtable();
    private static final Vector visible = new Vector();
    private static long lastUpdate;

    public TimedOverlay(String key, Theme theme, int scene,
                        byte x, byte y, int ttl, boolean pinned, String text) {
        this.key = key;
        this.theme = theme;
        this.sceneId = scene;
        this.anchorXPercent = x;
        this.priority = y;
        this.pinned = pinned;

        if (!pinned) {
            // ttl in seconds, 0 = never expires
            expireTime = (ttl == 0) ? Long.MAX_VALUE
                : System.currentTimeMillis() + ttl * 1000;
        } else {
            // starts just beyond the right edge of the screen
            posX = Widget.canvas.getScreenWidth();
        }

        ItemText t = new ItemText(0, text, theme);
        // The content is 50 px wider than the measured text width.
        content = new LabelView(theme, t.getTotalWidth() + 50, (byte) 0, true);
        content.setParent(this);
        t.attachTo(content);
        content.layout();

        this.width = content.getWidth();
        this.height = content.getHeight();
    }

    protected final void onChildChanged(Widget sub, boolean wChanged, boolean hChanged) {
        if (sub == content) {
            content.layout();
            this.width = content.getWidth();
            this.height = content.getHeight();
            onScreenChanged();
        }
    }

    /** Moves this overlay vertically so that it does not overlap another overlay. */
    private void avoidOverlap(TimedOverlay other) {
        // xOv is true when the horizontal spans intersect. Pinned overlays are moved even without
        // xOv, because while scrolling they cross every column.
        boolean xOv = posX + width > other.posX && other.posX + other.width > posX;
        // Overlays in the top half (priority up to 50) are pushed down below the other one, but
        // never past the bottom bar. Those in the bottom half are pushed up above it, but never
        // above y = 0.
        if (priority <= 50) {
            if (posY < other.posY + other.height && (xOv || pinned)) {
                posY = Math.min(other.posY + other.height,
                    Widget.canvas.getScreenHeight() - Metrics.softKeyHeight() - height);
            }
        } else {
            if (posY + height > other.posY && (xOv || pinned)) {
                posY = Math.max(other.posY - height, 0);
            }
        }
    }

    /**
     * Overlays are of kind 0.
     */
    public final int getType() { return 0; }

    public final void paint(Graphics g, int ox, int oy,
                           byte layer, ClipRect clip) {
        paintBackground(g, ox + posX, oy + posY, this);
        content.paint(g, ox + posX, oy + posY, layer, clip);
    }

    /** The overlay's box in its theme's background colour, under the content. */
    private static void paintBackground(Graphics g, int x, int y, Widget w) {
        g.setColor(w.theme.getColor(9));
        g.fillRect(x, y, w.getWidth(), w.getHeight());
    }

    /** Tick lifetime, at most every 30 ms. Returns true if dirty and needs redraw. */
    public static boolean update() {
        long now = System.currentTimeMillis();
        // Calls less than 30 ms after the last tick do nothing and report clean. This caps pinned
        // scrolling at about 33 px per second.
        if (now - lastUpdate < 30) return false;
        lastUpdate = now;

        boolean dirty = false;
        boolean relayoutNeeded = false;
        synchronized (visible) {
            // Walks backwards so that removeElementAt does not shift elements still to be visited.
            for (int i = visible.size() - 1; i >= 0; i--) {
                TimedOverlay ov = (TimedOverlay) visible.elementAt(i);
                boolean remove = false;

                if (ov.pinned) {
                    ov.posX--;
                    // A pinned overlay is removed once its right edge has passed x = 0.
                    if (ov.posX + ov.getWidth() < 0) remove = true;
                    dirty = true;   // scrolling content always dirty
                } else {
                    remove = ov.expireTime < now;
                }

                if (remove) {
                    visible.removeElementAt(i);
                    registry.remove(ov.key);
                    dirty = true;
                    relayoutNeeded = true;
                }
            }
        }
        // onScreenChanged takes the same lock itself and rebuilds visible from the registry.
        if (relayoutNeeded) onScreenChanged();
        return dirty;
    }

    /** Collect the overlays of the current scene, sort and position them. */
    public static void onScreenChanged() {
        int scene = Widget.canvas.getScreenId();
        synchronized (visible) {
            // visible is rebuilt from scratch on every call; the registry holds the overlays that
            // are still alive.
            visible.removeAllElements();

            for (Enumeration e = registry.elements(); e.hasMoreElements();) {
                TimedOverlay ov = (TimedOverlay) e.nextElement();
                // sceneId 0 matches every scene.
                if (ov.sceneId == scene || ov.sceneId == 0) {
                    visible.addElement(ov);
                }
            }

            // Insertion sort by priority (stable)
            int n = visible.size();
            for (int i = 1; i < n; i++) {
                TimedOverlay cur = (TimedOverlay) visible.elementAt(i);
                int j = i;
                for (; j > 0 && ((TimedOverlay) visible.elementAt(
                    j - 1)).priority > cur.priority; j--) {
                    visible.setElementAt(visible.elementAt(j - 1), j);
                }
                visible.setElementAt(cur, j);
            }

            int scrW = Widget.canvas.getScreenWidth();
            int scrH = Widget.canvas.getScreenHeight() - Metrics.softKeyHeight();

            // Pass 1: initial position
            for (int i = 0; i < visible.size(); i++) {
                TimedOverlay ov = (TimedOverlay) visible.elementAt(i);
                // For example, anchor 50 % on a 240 px screen with a 100 px overlay gives 120 - 50
                // = 70. The clamps that follow keep the overlay fully on screen.
                int cx = ov.anchorXPercent * scrW / 100 - ov.getWidth() / 2;
                int cy = ov.priority * scrH / 100 - ov.getHeight() / 2;
                cx = Math.max(0, Math.min(cx, scrW - ov.getWidth()));
                cy = Math.max(0, Math.min(cy, scrH - ov.getHeight()));
                // Pinned overlays keep their scroll position and only get a new y.
                if (!ov.pinned) ov.posX = cx;
                ov.posY = cy;
            }

            // Pass 2: cascade overlaps — top-aligned first
            int mid = visible.size();
            for (int i = 0; i < visible.size(); i++) {
                TimedOverlay ov = (TimedOverlay) visible.elementAt(i);
                if (ov.priority > 50) { mid = i; break; }
                // Each top overlay is checked against all earlier ones, which are already placed,
                // so the top overlays stack downwards in priority order.
                for (int j = i - 1; j >= 0; j--) {
                    ov.avoidOverlap((TimedOverlay) visible.elementAt(j));
                }
            }
            // bottom-aligned (reverse order)
            for (int i = visible.size() - 1; i >= mid; i--) {
                TimedOverlay ov = (TimedOverlay) visible.elementAt(i);
                for (int j = i + 1; j < visible.size(); j++) {
                    ov.avoidOverlap((TimedOverlay) visible.elementAt(j));
                }
            }
        }
    }

    public static void clear() {
        synchronized (visible) {
            visible.removeAllElements();
            registry.clear();
        }
    }

    public static void remove(String key) {
        // Hashtable synchronizes itself; onScreenChanged then rebuilds the visible list under its own
        // lock.
        registry.remove(key);
        onScreenChanged();
    }

    public static void add(TimedOverlay ov) {
        // An overlay with an existing key replaces the earlier one.
        registry.put(ov.key, ov);
        onScreenChanged();
    }

    public static void paintAll(Graphics g) {
        // A full-screen clip lets overlays draw over anything else on the screen.
        ClipRect dummy = ClipRect.obtain(0, 0, Widget.canvas.getScreenWidth(), Widget.canvas.getScreenHeight());
        dummy.applyClip(g);
        synchronized (visible) {
            for (int i = 0; i < visible.size(); i++) {
                ((TimedOverlay) visible.elementAt(i)).paint(g, 0, 0, (byte) 0, dummy);
            }
        }
        // The clip goes back to the pool; it must not be used after this line.
        ClipRect.recycle(dummy);
    }
}
