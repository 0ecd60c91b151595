/*
 * Wraps a Layout in a box whose look is fixed at construction. If a frame ColorSet is given (or
 * the theme supplies one), that frame is drawn and its borders become the margins. With no frame,
 * the rounded flag picks a three-rectangle bevel with 5/3 margins, and otherwise a plain box with
 * no margins. The outline constructor gives a one-pixel box with 2-pixel margins. paint draws the
 * box first and then the Layout content over it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Layout in a box: a frame from its theme (or the given one), a plain, outlined or rounded
 * border, or none. The screen's LabelView also holds the listener its items report to.
 */
public class LabelView extends Layout {

	/**
	 * Set once: 0 is frame, 1 is outline, 2 is plain and 3 is bevel. Both paint and initMargins
	 * branch on it.
	 */
	private final byte borderStyle;
	private final byte outlineWidth;
	private ColorSet frame;
	/**
	 * A negative value such as the default -1 means no fill, because paint fills only when this is
	 * >= 0.
	 */
	private int backgroundColor = -1;
	private Attachable listener;
	/**
	 * Stored as shorts, so setMargins wraps any value outside the short range.
	 */
	private short marginLeft, marginTop, marginRight, marginBottom;

	public LabelView(Theme theme, int width, byte align, ColorSet frame, int backgroundColor, boolean rounded) {
		super(theme, width, align);
		this.backgroundColor = backgroundColor;
		this.frame = frame;
		// A theme with no frame and rounded=false yields 2, which leaves the margins at zero.
		this.borderStyle = frame != null ? (byte) 0 : (byte) (rounded ? 3 : 2);
		this.outlineWidth = 0;
		// Needs borderStyle and frame to be assigned first, since initMargins reads both.
		initMargins();
	}

	public LabelView(Theme theme, int width, byte align) {
		this(theme, width, align, theme.frame, -1, false);
	}

	public LabelView(Theme theme, int width, byte align, boolean rounded) {
		this(theme, width, align, theme.frame, -1, rounded);
	}

	public LabelView(Theme theme, byte outline, int width, byte align) {
		super(theme, width, align);
		this.outlineWidth = outline;
		this.borderStyle = 1;
		initMargins();
	}

	public final void setMargins(int left, int top, int right, int bottom) {
		marginLeft = (short) left;
		marginTop = (short) top;
		marginRight = (short) right;
		marginBottom = (short) bottom;
	}

	private void initMargins() {
		if (borderStyle == 0) {
			setMargins(frame.getBorderLeft(), frame.getBorderTop(), frame.getBorderRight(), frame.getBorderBottom());
		} else if (borderStyle == 1) {
			setMargins(2, 2, 2, 2);
		} else if (borderStyle == 3) {
			setMargins(5, 3, 5, 3);
		}
	}

	public final void pack() {
		// A content width of 40 with margins 5 and 5 gives a width of 50.
		applyWidth(getContentWidth() + marginLeft + marginRight);
	}

	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public final void setListener(Attachable listener) {
		this.listener = listener;
	}

	public final Attachable getListener() {
		return listener;
	}

	protected final int getMarginLeft() {
		return marginLeft;
	}

	protected final int getMarginBottom() {
		return marginBottom;
	}

	protected final int getMarginTop() {
		return marginTop;
	}

	protected final int getMarginRight() {
		return marginRight;
	}

	public void paint(Graphics g, int paintX, int paintY, byte style, ClipRect clip) {
		if (borderStyle == 0) {
			frame.draw(g, paintX, paintY, getWidth(), getHeight() - 1);
		} else {
			int width = getWidth();
			int height = getHeight();
			if (backgroundColor >= 0) {
				g.setColor(backgroundColor);
				g.fillRect(paintX, paintY, width, height);
			}
			if (outlineWidth > 0) {
				g.setColor(theme.getColor(5));
				g.drawRect(paintX, paintY, width, height);
			}
			// Paints over any background fill with colour 4. It then draws three rectangles, each
			// inset one pixel further. The -1 keeps the outer one inside the box, because MIDP
			// drawRect covers width+1 pixels.
			if (borderStyle == 3) {
				int c1 = theme.getColor(1);
				int c2 = theme.getColor(2);
				int c3 = theme.getColor(3);
				g.setColor(theme.getColor(4));
				g.fillRect(paintX, paintY, width, height);
				g.setColor(c1);
				g.drawRect(paintX, paintY, width-1, height-1);
				g.setColor(c2);
				g.drawRect(paintX+1, paintY+1, width-2-1, height-2-1);
				g.setColor(c3);
				g.drawRect(paintX+2, paintY+2, width-4-1, height-4-1);
			}
		}
		// The content is drawn last so that it sits on top of the border.
		super.paint(g, paintX, paintY, style, clip);
	}

	/**
	 * The view laid out again at the given width; the same view is returned.
	 */
	public static LabelView resize(LabelView view, int width, byte align) {
		// Mutates the passed view in place.
		view.align = align;
		view.applyWidth(width);
		return view;
	}
}
