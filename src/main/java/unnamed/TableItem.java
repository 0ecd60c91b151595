package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Each frame row holds up to div text slices. Empty slots are skipped when painting.
 */
public final class TableItem extends AnimatedWidget implements Dispatchable {

	private StyledText[][] frames = null;

	public TableItem(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	/**
	 * Must run before setColumn. Each row must be initialised before its slices are set.
	 */
	public final void setColumnCount(int count) {
		super.allocateFrames(count);

		this.frames = new StyledText[count][];
	}

	public final void setColumn(int index, int numCol, int delay, int div) {
		super.setFrame(index, numCol, delay);

		// The number of columns in a row is fixed here by div, not by numCol.
		this.frames[index] = new StyledText[div];
	}

	public final void setImageCell(int row, int col, String text, int x, int y, int align, int color, int font, int style, boolean rotate) {
		this.frames[row][col] = new StyledText(text, x, y, align, color, font, style, rotate);
	}

	public final void setTextCell(int row, int col, String text, int x, int y, int align, byte color, byte font, byte style, byte rotate) {
		this.frames[row][col] = new StyledText(text, x, y, align, color, font, style, (byte) 1);
	}

	public final void paintContent(Graphics g, int frame, int x, int y) {
		for (int col = 0; col < this.frames[frame].length; col++) {
			if (this.frames[frame][col] != null) this.frames[frame][col].paint(g, x, y);
		}
	}

	public final Object invoke(Context context, String method, int hash, Expression[] args) {
		if ("setFrameSlice".equals(method)) {
			// Needs nine arguments. All except the text must evaluate to Integer. The text is
			// converted with toString. Scripts cannot set rotation.
			this.setImageCell(
				((Integer) args[0].evaluate(context)).intValue(), // Row
				((Integer) args[1].evaluate(context)).intValue(), // Column
				args[2].evaluate(context).toString(), // Text
				((Integer) args[3].evaluate(context)).intValue(), // X
				((Integer) args[4].evaluate(context)).intValue(), // Y
				((Integer) args[5].evaluate(context)).intValue(), // Align
				((Integer) args[6].evaluate(context)).intValue(), // Color
				((Integer) args[7].evaluate(context)).intValue(), // Font
				((Integer) args[8].evaluate(context)).intValue(), // Style
				false // Rotate
			);
			return null;
		}

		if ("clean".equals(method)) {
			TableItem item = this;
			// Clears slices only. The row arrays and their sizes stay, so setFrameSlice still
			// works afterwards.
			for (int row = 0; row < item.frames.length; row++) {
				for (int col = 0; col < item.frames[row].length; col++) {
					item.frames[row][col] = null;
				}
			}
			return null;
		}

		if ("cleanSlice".equals(method)) {
			int row = ((Integer) args[0].evaluate(context)).intValue();
			int col = ((Integer) args[1].evaluate(context)).intValue();
			TableItem item = this;
			item.frames[row][col] = null;
			return null;
		}

		throw new IllegalArgumentException("No method " + method + " in class " + this.getClass().getName());
	}
}
