package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Each frame holds up to sliceCount slices of text or image. Empty slots are skipped when painting.
 */
public final class TableItem extends AnimatedWidget implements Dispatchable {

	private StyledText[][] frames = null;

	public TableItem(int width, int height, int fill, int border) {
		super(width, height, fill, border);
	}

	/**
	 * Must run before setColumn. Each row must be initialised before its slices are set.
	 */
	public final void setColumnCount(int count) {
		super.allocateFrames(count);

		this.frames = new StyledText[count][];
	}

	public final void setColumn(int index, int duration, int nextIndex, int sliceCount) {
		super.setFrame(index, duration, nextIndex);

		this.frames[index] = new StyledText[sliceCount];
	}

	public final void setImageCell(int row, int col, String imageName, int x, int y, int srcX, int srcY, int width, int height, boolean mirrored) {
		this.frames[row][col] = new StyledText(imageName, x, y, srcX, srcY, width, height, mirrored);
	}

	public final void setTextCell(int row, int col, String text, int x, int y, int color, byte size, byte style, byte align, byte anchor) {
		this.frames[row][col] = new StyledText(text, x, y, color, size, style, align, (byte) 1);
	}

	public final void paintContent(Graphics g, int frame, int x, int y) {
		for (int col = 0; col < this.frames[frame].length; col++) {
			if (this.frames[frame][col] != null) this.frames[frame][col].paint(g, x, y);
		}
	}

	public final Object invoke(Context context, String method, int hash, Expression[] args) {
		if ("setFrameSlice".equals(method)) {
			// Needs nine arguments. All except the image name must evaluate to Integer. The
			// name is converted with toString. Scripts cannot mirror the image.
			this.setImageCell(
				((Integer) args[0].evaluate(context)).intValue(), // Row
				((Integer) args[1].evaluate(context)).intValue(), // Column
				args[2].evaluate(context).toString(), // Image name
				((Integer) args[3].evaluate(context)).intValue(), // X
				((Integer) args[4].evaluate(context)).intValue(), // Y
				((Integer) args[5].evaluate(context)).intValue(), // Source x
				((Integer) args[6].evaluate(context)).intValue(), // Source y
				((Integer) args[7].evaluate(context)).intValue(), // Width
				((Integer) args[8].evaluate(context)).intValue(), // Height
				false // Mirrored
			);
			return null;
		}

		if ("clean".equals(method)) {
			// Clears slices only. The row arrays and their sizes stay, so setFrameSlice still
			// works afterwards.
			for (int row = 0; row < this.frames.length; row++) {
				for (int col = 0; col < this.frames[row].length; col++) {
					this.frames[row][col] = null;
				}
			}
			return null;
		}

		if ("cleanSlice".equals(method)) {
			int row = ((Integer) args[0].evaluate(context)).intValue();
			int col = ((Integer) args[1].evaluate(context)).intValue();
			this.frames[row][col] = null;
			return null;
		}

		throw new IllegalArgumentException("No method " + method + " in class " + this.getClass().getName());
	}
}
