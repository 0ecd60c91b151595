package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A plain holder of one menu item's image regions: where the normal and the selected image are
 * cut from and where they are drawn. The constructor leaves name null. onImageLoaded does nothing,
 * so the spec can be passed where an ImageObserver is needed.
 */
final class ImageSpec implements ImageObserver {

	public String name;
	public String imageName;

	public int srcX;
	public int srcY;

	public int x;
	public int y;

	public int width;
	public int height;

	public String selectedImageName;

	public int selectedSrcX;
	public int selectedSrcY;

	public int selectedX;
	public int selectedY;
	public int selectedWidth;
	public int selectedHeight;


	public ImageSpec(String imageName, int srcX, int srcY, int x,
			int y, int width, int height, String selectedImageName, int selectedSrcX,
			int selectedSrcY, int selectedX, int selectedY, int selectedWidth, int selectedHeight) {
		this.imageName = imageName;
		this.srcX = srcX;
		this.srcY = srcY;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.selectedImageName = selectedImageName;
		this.selectedSrcX = selectedSrcX;

		this.selectedSrcY = selectedSrcY;
		this.selectedX = selectedX;
		this.selectedY = selectedY;
		this.selectedWidth = selectedWidth;
		this.selectedHeight = selectedHeight;
	}


	/**
	 * Empty function.
	 */
	public final void onImageLoaded(Image image) {}

}
