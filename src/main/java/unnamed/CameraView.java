/*
 * Shows a camera viewfinder and the captured photo inside a widget. The first construction probes
 * the device once for a capture player with a VideoControl, and keeps the player, the control, the
 * availability flag and the snapshot encoding in static fields shared by every instance. activate
 * starts the full-screen preview and sets capturing. passThrough then either starts run on a new
 * thread to take the snapshot or stops the preview, and in both cases asks the parent to dismiss.
 * run stores the encoded bytes and scales them into snapshotImage; from then on paint and
 * getHeight show that image above the label instead of the preview text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import uclient.Main.UMidlet;

/**
 * This implements a widget that can capture
 * photos from the device's default camera.
 */
public final class CameraView extends Widget implements Runnable {


	/**
	 * Shared by every CameraView: set once by the first constructor and reused by startPreview,
	 * stopPreview and run.
	 */
	private static Player player = null;
	private static VideoControl videoControl = null;
	private static boolean initialized = false;
	private static boolean cameraAvailable = false;
	/**
	 * Encoding string passed to getSnapshot; the probe may change it to the jpg form or to null.
	 */
	private static String snapshotEncoding = "encoding=jpeg";


	private String label = null;
	private String snapshotTitle = null;
	/**
	 * Height limit for the scaled snapshot; the width limit is the widget width.
	 */
	private int maxHeight = 0;
	private ScriptButton labelView = null;
	private ScrollPanel previewBox = null;
	private byte[] snapshotData = null;
	private Image snapshotImage = null;
	/**
	 * True from a successful activate until run ends or a stop event arrives; it keeps the preview
	 * from being started twice.
	 */
	private boolean capturing = false;


	public CameraView(TextStyle style, int w, int h, String label, String snapshot, String previewMessage) {
		width = w;
		maxHeight = h;
		this.label = label;
		this.snapshotTitle = snapshot;
		this.style = style;

		labelView = new ScriptButton(style, this.label, w / 2, w);
		previewBox = new ScrollPanel(style, w, 0, 2, false);

		// check whether supported
		if (!initialized) {
			// Set before probing, so later instances skip the probe even when it finds no camera.
			initialized = true;
			cameraAvailable = false;

		    try {
		    	// Tried in order; the first locator that yields a VideoControl is kept.
		    	String[] locator = {"capture://image", "capture://video"};

		    	// try each locator
	    		for (int idx = 0; idx < locator.length; idx++) {
	    			try {
	    				player = Manager.createPlayer(locator[idx]);
	    				player.realize();
	    				videoControl = (VideoControl) player.getControl("VideoControl");
	    			}
	    			catch (Exception e) {}

	    			// If the control was found, this player is kept; otherwise it is released and
	    			// the next locator is tried. An exception leaves videoControl null, so the
	    			// loop carries on.
	    			if (videoControl != null) break;
	    			if (player != null) {
	    				try {
	    					player.deallocate();
	    				}
	    				catch (Exception e) {}
	    			}
	    		}

	    		// if available start working
	    		if (videoControl != null) {
	    			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, display);
	    			cameraAvailable = true;

	    			// get encoding
	    			String snapshotEncodings = System.getProperty("video.snapshot.encodings");
	    			// Prefers jpeg and falls back to jpg if the system property lists it;
	    			// otherwise null, which getSnapshot takes as the device's default encoding.
	    			if (snapshotEncodings == null || snapshotEncodings.indexOf("jpeg") < 0) {
	    				if (snapshotEncodings != null && snapshotEncodings.indexOf("jpg") >= 0) {
	    					snapshotEncoding = "encoding=jpg";
	    				}
	    				else {
	    					snapshotEncoding = null;
	    				}
	    			}
	    		}
		    }
		    catch (Exception e) {}
		}

		// Without a camera, the preview box shows a fixed message from the string table instead of
		// previewMessage.
		new TextFlow(cameraAvailable ? previewMessage : UMidlet.strings[20], style, previewBox);
	}


	public final void paint(Graphics g, int x, int y, byte anchor) {
		// One-pixel top margin, matched by the +1 in getHeight and the --y in contains.
		++y;

		if (snapshotImage != null) {
			g.drawImage(snapshotImage, x + (width - snapshotImage.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
			y += snapshotImage.getHeight() + 2;
		}
		else {
			previewBox.paint(g, x, y, (byte) 0);
			y += previewBox.getHeight();
		}

		// The label is centred horizontally under the image or the preview box.
		labelView.paint(g, x + (width - labelView.getWidth2()) / 2, y, anchor);
	}


	/**
	 * Always returns true.
	 */
	public final boolean isAttached() {
		return true;
	}


	/**
	 * Retrieves the controller type of this widget.
	 * @return The control type.
	 */
	public final int getType() {
		return 10;
	}


	public final int getHeight() {
		if (snapshotImage == null) {
			// Label plus preview plus the one-pixel margin; once there is a snapshot, its height
			// plus the two-pixel gap replaces the preview height.
			return labelView.getHeight() + previewBox.getHeight() + 1;
		}
		else {
			return labelView.getHeight() + snapshotImage.getHeight() + 2 + 1;
		}
	}


	public final int getBaseline() {
		return 0;
	}


	public final int getHalfHeight() {
		return labelView.getHeight();
	}


	/**
	 * Stops video stream.
	 */
	private static void stopPreview() {
		try {
			// Errors are swallowed, so stopping is attempted even when the preview never started.
			videoControl.setVisible(false);
			player.stop();
			player.deallocate();
		}
		catch (Exception e) {}
	}


	/**
	 * Starts video stream.
	 */
	private static boolean startPreview() {
		if (!cameraAvailable) return false;
		try {
			player.start();
			videoControl.setDisplayLocation(0, 0);
			// The preview fills the whole screen from the top-left corner, not just the widget's
			// area.
			videoControl.setDisplaySize(display.screenWidth, display.screenHeight);
			videoControl.setVisible(true);
			return true;
		}
		catch (Exception e) {}
		return false;
	}


	/**
	 * Processes events.
	 */
	public final int passThrough(int event) {

		// take snapshot
		if (event == 7) {
			// The snapshot is taken on a separate thread; without a running preview no capture
			// happens, but the widget is still dismissed.
			if (capturing) {
				(new Thread(this)).start();
			}

			if (parent != null) {
				parent.onDismiss();
			}
		}

		// stop capturing
		else if (event == 1 || event == 2) {
			// Events 1 and 2 stop the preview only if it is running, and always dismiss.
			if (capturing) stopPreview();
			capturing = false;
			if (parent != null) {
				parent.onDismiss();
			}
		}

		return 0;
	}


	public final void activate() {
		// A second activate while capturing, or a failed preview start, only dismisses the widget.
		if (capturing
				|| !startPreview()) {
			if (parent != null) {
				parent.onDismiss();
			}
		}
		else {
			capturing = true;
		}
	}


	public final byte[] getSnapshotData() {
		return snapshotData;
	}


	public final void run() {
		try {
			// Only the first successful snapshot swaps the label to snapshotTitle; retakes keep
			// it.
			final boolean firstTime = snapshotData == null;
			videoControl.setVisible(false);
			snapshotData = videoControl.getSnapshot(snapshotEncoding);
			stopPreview();

			if (firstTime) {
				labelView = new ScriptButton(style, snapshotTitle, width / 2, width);
			}

			// resample image to the widget width, limited to the max height
			snapshotImage = resizeSnapshot(snapshotData, width, maxHeight);

			if (display != null) {
				display.refresh();
			}
		}
		catch (Exception e) {
			// Any failure in capture or scaling stops the preview; capturing is cleared below on
			// both paths.
			stopPreview();
		}

		// Cleared on both paths so that the next activate can start the preview again.
		capturing = false;
	}


	/**
	 * Resamples the snapshot to fit the specified size
	 */
	private static Image resizeSnapshot(final byte[] data, final int w1, final int h1) {
		Image image = Image.createImage(data, 0, data.length);

		final int w0 = image.getWidth();
		final int h0 = image.getHeight();

		// Fits to the width first, then shrinks to maxHeight if the result is too tall, keeping
		// the aspect ratio with integer division. For example, a 640x480 snapshot with width 120
		// and height 100 gives 120x90; with height 80 it gives 106x80, since 80*640/480 = 106.6 is
		// truncated.
		int w2 = w1;
		int h2 = w2 * h0 / w0;

		if (h2 > h1) {
			h2 = h1;
			w2 = h2 * w0 / h0;
		}

		Image resampled = Image.createImage(w2, h2);
		Graphics resampleGfx = resampled.getGraphics();
		// Nearest-neighbour sampling: each target pixel copies the one source pixel at the
		// proportionally scaled position, with one drawRegion per pixel.
		for (int y = 0; y < h2; y++) {
			for (int x = 0; x < w2; x++) {
				int x1 = x * w0 / w2;
				int y1 = y * h0 / h2;
				resampleGfx.drawRegion(image, x1, y1, 1, 1, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		// copy into an immutable image
		image = Image.createImage( resampled );

		return image;
	}


	protected final boolean contains(int x, int y) {
		// Subtracts the offsets paint applies above the label (image plus the two-pixel gap, or
		// the preview height, then the one-pixel margin and the centring), so the hit test runs in
		// label coordinates.
		final int y1 = snapshotImage != null
			? y - (snapshotImage.getHeight() + 2)
			: y - previewBox.getHeight();

		x -= (width - labelView.getWidth2()) / 2;
		y = y1;
		--y;

		return labelView.contains(x, y);
	}

}
