/*
 * A clickable run of text sized from its font, whose highlight is a flag bit kept above the RGB
 * bits of color. Highlighting walks the linkParent chain, so every piece of a link split over
 * several runs changes together. Activating runs a script:-prefixed link through the screen's
 * script handler, or otherwise dispatches the widget, and then dismisses its parent if it has one.
 * Scripts read and change caption and link through invoke.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text run that acts as a link. Parts of one link are chained through linkParent so they highlight
 * together.
 */
public final class LinkText extends BaseWidget implements Scriptable {

	private final Font font;

	private String caption;
	private int color;
	private String link = null;
	private LinkText linkParent = null;

	public LinkText(Theme2 style, String caption, int color, Font font) {
		super();

		this.caption = caption;
		this.color = color;
		this.font = font;
		this.style = style;

		this.width = font.stringWidth(caption);
		this.height = font.getHeight();
	}

	public final void setParent(LinkText parent) {
		this.linkParent = parent;
	}

	public final void paint(Graphics g, int x, int y, byte invert) {
		g.setFont(this.font);

		// The flag bit set by onEvent or flipped by onEnter paints a buttonColor background behind
		// the caption.
		if ((this.color & 0x1000000) != 0) {
			g.setColor(super.style.buttonColor);
			g.fillRect(x, y, this.width, this.height);
		}

		g.setColor(this.color);
		g.drawString(this.caption, x, y + this.height,  Graphics.BOTTOM | Graphics.LEFT);
	}

	public final boolean isAttached() {
		return this.link != null;
	}

	public final int passThrough(int dir) {
		return dir;
	}

	public final void setLink(String link) {
		this.link = link;
	}

	public final String getLink() {
		return this.link;
	}

	public final void onEvent(byte button) {
		LinkText item = this;
		do {
			// Sets the flag on this piece and on each linkParent up the chain, stopping at the
			// first piece with no parent.
			item.color |= 0x1000000;
			if (item.linkParent == null) break;
			item = item.linkParent;
		} while (true);
	}

	public final void onEnter() {
		LinkText item = this;
		do {
			// XOR flips the flag, so a piece that was not highlighted becomes highlighted;
			// onEvent, by contrast, only sets it.
			item.color ^= 0x1000000;
			if (item.linkParent == null) break;
			item = item.linkParent;
		} while (true);
	}

	public final void activate() {
		if (this.link != null && this.link.startsWith("script:")) {
			try {
				((SoftKeyScreen) this.getContainer()).getScriptHandler().runWithThis(this, this.link.substring("script:".length()));
			} catch (Exception e1) {
				Widget.display.showMessage(e1.getMessage(), 0, null, null);
			}
		} else {
			this.dispatch(this);
		}

		if (this.parent != null) this.parent.onDismiss();
	}

	public final int getType() {
		return 3;
	}

	public final int getBaseline() {
		return 0;
	}

	public final int getHalfHeight() {
		return this.height;
	}

	public final String toString() {
		return super.toString();
	}

	protected final boolean contains(int x, int y) {
		// Only text with a link can be hit, and the bounds are inclusive, so a width of 30 accepts
		// x from 0 to 30.
		if (this.link == null) return false;

		if (x < 0 || x > this.width  ) return false;
		if (y < 0 || y > this.height ) return false;

		return true;
	}

	public final Object invoke(ScriptContext context, String method, Expression[] args) {
		if ("setCaption".equals(method)) {
			String caption = args[0].evaluate(context).toString();
			LinkText item = this;
			item.caption = caption;
			return null;
		}

		if ("getCaption".equals(method)) {
			LinkText item = this;
			return item.caption;
		}

		if ("setLink".equals(method)) {
			String link = args[0].evaluate(context).toString();
			LinkText item = this;
			item.link = link;
			return null;
		}

		throw new IllegalArgumentException("No method " + method + " in class " + this.getClass().getName());
	}
}
