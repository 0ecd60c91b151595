package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderPanel extends LabelView {

	private final byte borderStyle;
	private final byte outlineWidth;
	private Skin content;
	private int backgroundColor = -1;
	private PanelListener listener;
	private short marginLeft, marginTop, marginRight, marginBottom;

	public BorderPanel(Theme theme, int height, byte scrollType, Skin content, int backgroundColor, boolean rounded) {
		super(theme, height, scrollType);
		this.backgroundColor = backgroundColor;
		this.content = content;
		this.borderStyle = content != null ? (byte) 0 : (byte) (rounded ? 3 : 2);
		this.outlineWidth = 0;
		initMargins();
	}

	public BorderPanel(Theme theme, int height, byte scrollType) {
		this(theme, height, scrollType, theme.panelSkin, -1, false);
	}

	public BorderPanel(Theme theme, int height, byte scrollType, boolean rounded) {
		this(theme, height, (byte) 0, theme.panelSkin, -1, true);
	}

	public BorderPanel(Theme theme, byte flags, int height, byte scrollType) {
		super(theme, height, scrollType);
		this.outlineWidth = flags;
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
			setMargins(content.getBorderLeft(), content.getBorderRight(), content.getBorderTop(), content.getBorderBottom());
		} else if (borderStyle == 1) {
			setMargins(2, 2, 2, 2);
		} else if (borderStyle == 3) {
			setMargins(5, 3, 5, 3);
		}
	}

	public final void updateSize() {
		applyWidth(getContentWidth() + marginLeft + marginTop);
	}

	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public final void setListener(PanelListener listener) {
		this.listener = listener;
	}

	public final PanelListener getListener() {
		return listener;
	}

	protected final void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		if (listener != null) {
			listener.onChanged(this);
		}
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

	public final void paint(Graphics g, int paintX, int paintY, byte style, ClipRect clip) {
		if (borderStyle == 0) {
			content.draw(g, paintX, paintY, getTotalWidth(), getTotalHeight() - 1);
		} else {
			int width = getTotalWidth();
			int height = getTotalHeight();
			if (backgroundColor >= 0) {
				g.setColor(backgroundColor);
				g.fillRect(paintX, paintY, width, height);
			}
			if (outlineWidth > 0) {
				g.setColor(context.getColor(5));
				g.drawRect(paintX, paintY, width, height);
			}
			if (borderStyle == 3) {
				int c1 = context.getColor(1);
				int c2 = context.getColor(2);
				int c3 = context.getColor(3);
				g.setColor(context.getColor(4));
				g.fillRect(paintX, paintY, width, height);
				g.setColor(c1);
				g.drawRect(paintX, paintY, width-1, height-1);
				g.setColor(c2);
				g.drawRect(paintX+1, paintY+1, width-2-1, height-2-1);
				g.setColor(c3);
				g.drawRect(paintX+2, paintY+2, width-4-1, height-4-1);
			}
		}
		super.paint(g, paintX, paintY, style, clip);
	}
}
