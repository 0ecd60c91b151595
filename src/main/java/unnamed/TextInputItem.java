/*
 * A single-line text field drawn on the screen that edits its text in a native TextBox. activate
 * stores the current displayable in static fields and shows the TextBox. OK copies the typed text
 * back and rebuilds the shown text, cancel leaves it unchanged, and both restore the stored
 * displayable. The shown text is masked under the password flag and shortened by ellipsize to
 * textWidth, which is the width minus borders and padding.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import uclient.Main.UMidlet;

public class TextInputItem extends Widget implements CommandListener {

	private String text;
	private String displayText;
	private int maxLength;
	private int flags;
	private Font font = Widget.smallFont;
	private int textWidth;

	protected TextBox textBox = null;
	/**
	 * These are static, so all instances share one return target and only the displayable saved by
	 * the latest activate is restored.
	 */
	private static Display display2 = null;
	private static Displayable returnDisplayable = null;

	protected static Command okCommand = new Command(UMidlet.strings[3], Command.OK, 1);
	private static Command cancelCommand = new Command(UMidlet.strings[4], Command.CANCEL, 1);

	public TextInputItem(Theme2 style, String text, int maxLength, int flags, int maxWidth) {
		super();

		// Cut first because the TextBox created below with the same maximum size rejects longer
		// text.
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}

		this.width = maxWidth;
		this.height = this.font.getHeight() + 2;

		// The padding takes the larger border of the two images, because paint draws inputFocusBorder
		// when focused and inputBorder otherwise.
		if (style.inputBorder != null && style.inputFocusBorder != null) {
			// Nine-Patches
			int pad = Math.max(
				style.inputBorder.getLeftWidth() + style.inputBorder.getRightWidth(),
				style.inputFocusBorder.getLeftWidth() + style.inputFocusBorder.getRightWidth()
			);
			int padTopBottom = Math.max(
				style.inputBorder.getTopHeight() + style.inputBorder.getBottomHeight(),
				style.inputFocusBorder.getTopHeight() + style.inputFocusBorder.getBottomHeight()
			);
			this.height += padTopBottom;
			this.textWidth = maxWidth - pad - 2;
		} else {
			// Classically 3D
			this.textWidth = maxWidth - 2 - 4; // (-2) for border, (-4) for padding
			this.height += 4;
		}
		// Without nine-patches, a maxWidth of 100 leaves 100 - 6 - 4 = 90 pixels for text, and the
		// height is the font height plus 6.
		this.textWidth -= 4; // (-4) for padding

		this.text = text;
		this.maxLength = maxLength;
		this.flags = flags;
		this.style = style;

		this.updateDisplayText();

		this.textBox = new TextBox(UMidlet.strings[5], text, maxLength, flags);

		this.textBox.addCommand(okCommand);
		this.textBox.addCommand(cancelCommand);
		this.textBox.setCommandListener(this);
	}

	private void updateDisplayText() {
		if ((this.flags & TextField.PASSWORD) != 0) {
			this.displayText = "";
			for (int i = 0; i < text.length(); i++) {
				// One asterisk per character, so a password's length still shows.
				this.displayText += "*";
			}
		} else {
			this.displayText = this.text;
		}

		this.displayText = ellipsize(this.displayText, this.font, this.textWidth, false);
	}

	public void commandAction(Command c, Displayable s) {
		// Only commands from this item's own TextBox are handled, and either one ends by returning
		// to full-screen mode.
		if (s == this.textBox) {
			if (c == okCommand) {
				this.text = this.textBox.getString();
				updateDisplayText();
				display2.setCurrent(returnDisplayable);
			} else if (c == cancelCommand) {
				display2.setCurrent(returnDisplayable);
			}
			display.setFullScreenMode(true);
		}
	}

	public final String getText() {
		return this.text;
	}

	public final void setText(String v) {
		if (v.length() > this.maxLength) v = v.substring(0, this.maxLength);

		this.text = v;
		this.updateDisplayText();
	}

	public final void paint(Graphics g, int x, int y, byte invert) {
		x += 1;
		y += 1;
		int width = this.width - 2 - 1; // (-2) for border
		int height = this.height - 2;
		// A nonzero invert marks focus and switches all four frame colors and the nine-patch
		// image.
		boolean highlight = invert != 0;
		int borderColor      = style.       borderColor;
		int paddingColor     = style.    backgroundColor;
		int highlightColor   = style.     focusColor;
		int backgroundColor  = style.scrollTrackColor;

		if (highlight) {
			borderColor      = style.      textStyle;
			paddingColor     = style. highlightColor;
			highlightColor   = style.    accentColor;
			backgroundColor  = style.selectionColor;
		}
		if (style.inputBorder != null && style.inputFocusBorder != null) {
			// Nine-Patches
			NinePatchImage nineImage = highlight ? style.inputFocusBorder : style.inputBorder;
			nineImage.draw(g, x, y, width, height);

			int padLeft = Math.max(
				style.inputBorder.getLeftWidth(),
				style.inputFocusBorder.getLeftWidth()
			);
			x += padLeft;
			// Text is centred vertically: a local height of 20 and a 14-pixel font move it down 3.
			y += (height - this.font.getHeight()) / 2;
		} else {
			// Classically 3D
			g.setColor(backgroundColor);
			g.fillRect(x, y, width, height);

			g.setColor(borderColor);
			g.drawRect(x, y, width, height);
			g.setColor(paddingColor);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			g.setColor(highlightColor);
			g.drawRect(x + 2, y + 2, width - 4, height - 4);

			// Text starts inside the three nested rectangles drawn above.
			x += 2;
			y += 2;
		}

		g.setFont(this.font);
		g.setColor(style.shadowColor);
		g.drawString(this.displayText, x + 2, y + 1, Graphics.LEFT | Graphics.TOP);

	}

	public final boolean isAttached() {
		return true;
	}

	public final int passThrough(int dir) {
		return dir;
	}

	public final int getType() {
		return 8;
	}

	public final void activate() {
		TextInputItem item = this;

		// The TextBox is refilled from text each time, so input cancelled earlier does not
		// reappear.
		item.textBox.setString(item.text);


		display2 = UMidlet.display;
		returnDisplayable = display2.getCurrent();
		display2.setCurrent(item.textBox);

		this.parent.onDismiss();
	}

	public final int getBaseline() {
		return 0;
	}

	public final int getHalfHeight() {
		return this.height;
	}

	public final void onResize(int width) {
		// Only shrinks: borders and padding keep their width and the text area takes the loss.
		// Width 100 with textWidth 90 resized to 60 gives textWidth 50. A width too small to leave
		// any text area is ignored.
		if (this.width <= width) return;

		int outsideWidth = this.width - this.textWidth;

		if (width - outsideWidth <= 0) return;

		this.textWidth = width - outsideWidth;
		this.width = width;
		this.updateDisplayText();
	}

	public final int getInnerWidth() {
		// The smallest useful width: an ellipsis plus the fixed border and padding.
		return this.font.stringWidth("...") + (this.width - this.textWidth);
	}

	protected final boolean contains(int x, int y) {
		// Uses the same inset box as paint, shifted by one pixel with the border trimmed.
		x -= 1;
		y -= 1;
		int width = this.width - 2 - 1; // (-2) for border
		int height = this.height - 2;

		if (x < 0 || x > width  ) return false;
		if (y < 0 || y > height ) return false;

		return true;
	}
}
