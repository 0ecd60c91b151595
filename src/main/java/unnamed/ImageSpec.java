package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A plain holder of image layout values. The constructor stores imgName in label and leaves name
 * null. onImageLoaded does nothing, so the spec can be passed where an ImageObserver is needed.
 */
final class ImageSpec implements ImageObserver {

	public String name;
	public String label;

	public int columns;
	public int rows;

	public int cellWidth;
	public int cellHeight;

	public int offsetX;
	public int offsetY;

	public String tooltip;

	public int borderWidth;
	public int padding;

	public int marginLeft;
	public int marginTop;
	public int marginRight;
	public int marginBottom;


	public ImageSpec(String imgName, int cols, int rws, int cWidth,
			int cHeight, int offX, int offY, String tt, int bWidth,
			int padd, int mLeft, int mTop, int mRight, int mBottom) {
		label = imgName;
		columns = cols;
		rows = rws;
		cellWidth = cWidth;
		cellHeight = cHeight;
		offsetX = offX;
		offsetY = offY;
		tooltip = tt;
		borderWidth = bWidth;

		padding = padd;
		marginLeft = mLeft;
		marginTop = mTop;
		marginRight = mRight;
		marginBottom = mBottom;
	}


	/**
	 * Empty function.
	 */
	public final void onImageLoaded(Image image) {}

}
