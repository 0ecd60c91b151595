/*
 * Draws a one-line caption in one font, with an optional link and an array of child links. Bit 24
 * of color is a highlight flag, and paint fills a background when it is set. highlight and
 * clearHighlight walk the chain through children[0] to the first node that has a link and change
 * that node and its other children. activate and containsPoint make a node respond when it has a
 * link or children.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLink extends LabelItem implements MethodInvoker {

	private Font font;

	private String caption;

	private int color;

	private String link;

	private TextLink[] children;

	public TextLink(Message message, Theme style, String s, int color,
			Font font) {
		super(message);
		this.caption = s;
		// Keeps only RGB, leaving bit 24 free for the highlight flag.
		this.color = color & 0xFFFFFF;
		this.font = font;
		this.theme = style;
		// Size is measured once here; a caption set through invoke does not re-measure it.
		this.width = font.stringWidth(s);
		this.height = font.getHeight();
	}

	public final void setChildren(TextLink[] children) {
		this.children = children;
	}

	public final void paint(Graphics g, int px, int py, byte flags, ClipRect parentClip) {
		g.setFont(font);
		if((color & 0x1000000) != 0) {
			g.setColor(theme.secondaryTextColor);
			g.fillRect(px, py, width, height);
		}
		g.setColor(color);
		// Anchored bottom-left at py+height, so the text fills the box from top to bottom.
		g.drawString(caption, px, py + height, (Graphics.BOTTOM | Graphics.LEFT));
	}

	public final boolean hasLink() {
		return link != null;
	}

	public final int resolveIndex(int part) {
		return part;
	}

	public final void setLink(String link) {
		this.link = link;
	}

	public final String getLink() {
		return link;
	}

	/**
	 * Follows children[0] until a node has a link, then flags that node and its children from
	 * index 1 on. If no node in the chain has a link, nothing changes.
	 */
	public final void highlight() {
		TextLink link = this;
		do {
			if (link.link != null) {
				link.color |= 0x1000000;
				if (link.children != null) {
					for (int i = 1; i < link.children.length; i++) {
						link.children[i].color |= 0x1000000;
					}
				}
				return;
			}
			link = link.children != null ? link.children[0] : null;
		} while (link != null);
	}

	public final void clearHighlight() {
		TextLink link = this;
		do {
			if (link.link != null) {
				link.color &= 0xFEFFFFFF;
				if (link.children != null) {
					for (int i = 1; i < link.children.length; i++) {
						link.children[i].color ^= 0x1000000;
					}
				}
				return;
			}
			link = link.children != null ? link.children[0] : null;
		} while (link != null);
	}

	/**
	 * A node with no link passes activation to its first child.
	 */
	public final void activate() {
		if (link != null) {
			setActive(this);
		} else if (children != null) {
			setActive(children[0]);
		}
		getScreen().releasePressed();
	}

	public final int getType() {
		return 3;
	}

	public final int getOriginX() {
		return 0;
	}

	public final int getBoxHeight() {
		return height;
	}

	public final String toString() {
		return super.toString();
	}

	protected final boolean containsPoint(int px, int py) {
		// Only nodes with a link or children accept points, and the bounds are inclusive.
		return link != null || children != null ? px >= 0
				&& px <= width && py >= 0 && py <= height : false;
	}

	public final Object invoke(DataSource ds, String methodName, Expression[] args) {
		if ("setCaption".equals(methodName)) {
            // The argument must evaluate to a non-null value, since toString is called on it.
            caption = args[0].evaluate(ds).toString();
            return null;
		} else if ("getCaption".equals(methodName)) {
            return caption;
        } else if ("setLink".equals(methodName)) {
            link = args[0].evaluate(ds).toString();
            return null;
        }else {
			throw new IllegalArgumentException();
		}
	}
}
