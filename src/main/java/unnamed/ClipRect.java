/*
 * Pooled clip rectangles for drawing on a Graphics. obtain and obtainFromClip pop a spare instance
 * from a static stack of at most 16, or allocate a new one when the stack is empty. recycle pushes
 * an instance back; once the stack is full, extra instances are simply dropped. The pool is shared
 * static state with no locking.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClipRect {

	private static ClipRect[] pool = new ClipRect[16];

	private static int poolSize = 0;

	private int left, top, width, // | Size of the clip..
			height;

	public static ClipRect obtainFromClip(final Graphics graphics) {
		return ClipRect.obtain(graphics.getClipX(), graphics.getClipY(),
				graphics.getClipWidth(), graphics.getClipHeight());
	}

	public static ClipRect obtain(final int left, final int top, final int width,
			final int height) {
		if (ClipRect.poolSize > 0) {
			// Pops from the top of the stack, so the instance recycled last is the first one
			// reused.
			final ClipRect c = ClipRect.pool[--ClipRect.poolSize];
			c.left = left;
			c.top = top;
			c.width = width;
			c.height = height;
			return c;
		}
		return new ClipRect(left, top, width, height);
	}

	public static void recycle(final ClipRect c) {
		// When the pool already holds 16 entries, the rectangle is not stored.
		if (ClipRect.poolSize < ClipRect.pool.length) {
			ClipRect.pool[ClipRect.poolSize++] = c;
		}
	}

	private ClipRect(final int left, final int top, final int width, final int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public final int getLeft() {
		return this.left;
	}

	public final int getTop() {
		return this.top;
	}

	public final int getBottom() {
		return this.top + this.height;
	}

	public final int getWidth() {
		return this.width;
	}



	/**
	 * Clamps each edge to the given box and returns a pooled result. For example, (0,0,10,10)
	 * intersected with (5,5,10,10) gives l=5, t=5, r=10, b=10, which is (5,5,5,5). When the boxes
	 * do not overlap, the width or height comes out negative.
	 */
	public final ClipRect intersect(final int cl, final int ct, final int cw,
			final int ch) {
		int l = this.left;
		int r = this.left + this.width;
		int t = this.top;
		int b = this.top + this.height;
		final int ar = cl + cw;
		final int ab = ct + ch;
		if (l < cl) {
			l = cl;
		}
		if (t < ct) {
			t = ct;
		}
		if (r > ar) {
			r = ar;
		}
		if (b > ab) {
			b = ab;
		}
		return ClipRect.obtain(l, t, r - l, b - t);
	}

	public final boolean intersects(final int cl, final int ct, final int cw,
			final int ch) {
		final int ar = this.width + this.left;
		final int ab = this.height + this.top;
		final int br = cw + cl;
		final int bb = ch + ct;
		final int al = this.left;
		final int at = this.top;
		if ((br > cl && br < al) || (bb > ct && bb < at) || (ar > al && ar < cl)
				|| (ab > at && ab < ct)) {
			return false;
		}
		return true;
	}

	public final void applyClip(final Graphics graphics) {
		// The clip is set one pixel wider and taller than the stored width and height.
		graphics.setClip(this.left, this.top, this.width + 1, this.height + 1);
	}
}
