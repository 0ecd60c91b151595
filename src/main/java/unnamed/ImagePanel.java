/*
 * Camera capture item that shows a control list until a snapshot exists, then a scaled preview,
 * with a title button centred below. The player and video control are static, probed once by the
 * first constructor and shared by all instances. activate shows full-screen video, key 7 (fire)
 * takes the snapshot on a background thread through run, and keys 1 and 2 (soft keys) cancel.
 * run stores the snapshot bytes, builds the preview and refreshes the layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import uclient.Main.UMidlet;

public final class ImagePanel extends Widget implements Runnable {

    private static Player player = null;
    private static VideoControl videoControl = null;
    private static boolean initialized = false;
    private static boolean supported = false;
    /**
     * Passed to getSnapshot; it becomes "encoding=jpg", or null for the platform default, when the
     * device lists no jpeg encoding.
     */
    private static String snapshotEncoding = "encoding=jpeg";

    private Layout controls;
    private LabeledTextItem titleLabel;
    private String title;

    private byte[] snapshotBytes;
    private Image preview;
    private int maxHeight;

    private boolean capturing;

    
    public ImagePanel(Theme context, int imgWidth, int maxImageHeight, String btnCap,
            String title, String controlsText) {
        super();
        this.theme = context;
        this.width = imgWidth;
        this.maxHeight = maxImageHeight;

        this.title = title;
        this.titleLabel = new LabeledTextItem(context, btnCap, (imgWidth / 2), imgWidth);
        this.controls = new Layout(context, imgWidth, (byte) 2);

        // Probing happens once per application; later instances reuse the result even if it
        // failed.
        if (!ImagePanel.initialized) {
            ImagePanel.initialized = true;
            ImagePanel.supported = false;
            try {
                // Image capture is tried before video capture; the first player that yields a
                // VideoControl is kept, and a player without one is deallocated before the next
                // try.
                String urls[] = { "capture://image", "capture://video" };
                for (int i = 0; i < urls.length; i++) {
                    try {
                        ImagePanel.player = Manager.createPlayer(urls[i]);
                        ImagePanel.player.realize();
                        ImagePanel.videoControl = (VideoControl) ImagePanel.player
                            .getControl("VideoControl");
                    } catch (Exception e) {
                    }
                    if (ImagePanel.videoControl != null) {
                        // worked
                        break;
                    } else {
                        if(player!=null) {
                            try {
                                ImagePanel.player.deallocate();
                            }catch(Exception e) {
                            }
                        }
                    }
                }

                if (ImagePanel.videoControl != null) {
                    // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video straight onto
                    // the shared canvas.
                    ImagePanel.videoControl.initDisplayMode(1, Widget.canvas);
                    ImagePanel.supported = true;

                    // jpeg is preferred, then jpg; a missing property, like a list with neither,
                    // leaves a null encoding, which asks getSnapshot for the platform default.
                    String encodings = System.getProperty("video.snapshot.encodings");
                    if (encodings == null || encodings.indexOf("jpeg") < 0) {
                        if (encodings != null && encodings.indexOf("jpg") >= 0) {
                            ImagePanel.snapshotEncoding = "encoding=jpg";
                        } else {
                            ImagePanel.snapshotEncoding = null;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        String txt;
        if(ImagePanel.supported) {
            txt = controlsText;
        } else {
            txt = UMidlet.messages[20];
        }
        new ItemText(0, txt, context, this.controls);
        this.controls.setParent(this);
    }

    @Override
    public void paint(Graphics g, int x, int y, byte state, ClipRect parent) {
        // The one-pixel top offset and the two-pixel gap under the preview are matched by
        // getHeight and hitTest.
        y++;
        if (this.preview != null) {
            g.drawImage(this.preview, x + (this.width - this.preview.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
            y += (this.preview.getHeight() + 2);
        } else {
            this.controls.paint(g, x, y, (byte) 0, parent);
            y += this.controls.getHeight();
        }
        this.titleLabel.paint(g, x + (this.width - this.titleLabel.getWidth()) / 2, y, state, parent);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public int getType() {
        return 10;
    }

    public int getPreferredGap() {
        return 10;
    }

    @Override
    public int getHeight() {
        if (this.preview == null) {
            return this.titleLabel.getHeight() + this.controls.getHeight() + 2;
        }
        return this.titleLabel.getHeight() + this.preview.getHeight() + 4;
    }

    public int getBaseline() {
        return 0;
    }

    public int getContentHeight() {
        return this.titleLabel.getHeight();
    }

    private static void stopVideo() {
        try {
            // Errors are ignored so this can run whether or not video is playing.
            ImagePanel.videoControl.setVisible(false);
            ImagePanel.player.stop();
            ImagePanel.player.deallocate();
        } catch (Exception e) {
        }
    }

    /**
     * Video fills the whole screen from the top-left corner; false is returned when capture is
     * unsupported or any player call fails.
     */
    private static boolean startVideo() {
        boolean started = false;
        if (ImagePanel.supported) {
            try {
                ImagePanel.player.start();
                ImagePanel.videoControl.setDisplayLocation(0, 0);
                ImagePanel.videoControl.setDisplaySize(Widget.canvas.getScreenWidth(), Widget.canvas.getScreenHeight());
                ImagePanel.videoControl.setVisible(true);
                started = true;
            } catch (Exception e) {
            }
        }
        return started;
    }

    @Override
    public int handleKey(int id) {
        // The snapshot runs on a new thread so the caller is not blocked; without live video the
        // command only redraws.
        if (id == 7) {
            if (this.capturing) {
                new Thread(this).start();
            }
            this.getPanel().releasePressed();
        } else if (id == 1 || id == 2) {
            if (this.capturing) {
                ImagePanel.stopVideo();
            }
            this.capturing = false;
            this.getPanel().releasePressed();
        }
        return 0;
    }

    @Override
    public boolean activate() {
        if (this.capturing || !ImagePanel.startVideo()) {
            this.getPanel().releasePressed();
            return false;
        }
        this.capturing = true;
        return true;
    }

    public byte[] getImageData() {
        return this.snapshotBytes;
    }

    @Override
    public void run() {
        try {
            // The first snapshot replaces the button caption with title; later snapshots keep it.
            boolean refreshLabel = this.snapshotBytes == null;
            ImagePanel.videoControl.setVisible(false);
            this.snapshotBytes = ImagePanel.videoControl.getSnapshot(snapshotEncoding);
            ImagePanel.stopVideo();

            if (refreshLabel) {
                this.titleLabel = new LabeledTextItem(this.theme, this.title, (this.width / 2), this.width);
            }

            // create scaled image
            Image img = Image.createImage(this.snapshotBytes, 0,
                this.snapshotBytes.length);
            int srcWidth = img.getWidth(), srcHeight = img.getHeight();
            // Fit to the item width, then cap the height: a 640x480 snapshot at width 120 gives
            // 120x90, and with maxHeight 80 it becomes 80 high and 640*80/480 = 106 wide.
            int dstWidth = this.width, dstHeight = (dstWidth * srcHeight) / srcWidth;
            if (dstHeight > this.maxHeight) {
                dstHeight = this.maxHeight;
                dstWidth = (srcWidth * dstHeight) / srcHeight;
            }
            Image out = Image.createImage(dstWidth, dstHeight);
            Graphics g = out.getGraphics();
            // Nearest-neighbour scaling copies one source pixel per destination pixel;
            // createImage(out) then makes an immutable copy for painting.
            for (int y = 0; y < dstHeight; y++) {
                for (int x = 0; x < dstWidth; x++) {
                    g.drawRegion(img, (x * srcWidth) / dstWidth,
                        (y * srcHeight) / dstHeight, 1, 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            this.preview = Image.createImage(out);
        } catch (Exception e) {
            // On any failure the video is stopped and the previous preview, if any, stays.
            ImagePanel.stopVideo();
        }
        // capturing is cleared whether or not the snapshot succeeded, before the layout refresh.
        this.capturing = false;
        this.updateLayout(false, true);
        if (Widget.canvas != null) {
            Widget.canvas.requestRepaint();
        }
    }

    @Override
    protected boolean hitTest(int x, int y) {
        // Undoes the offsets used in paint, so the point is tested in the title label's own
        // coordinates.
        if (this.preview != null) {
            y -= (this.preview.getHeight() + 2);
        } else {
            y -= this.controls.getHeight();
        }
        x -= (this.width - this.titleLabel.getWidth()) / 2;
        y--;
        return this.titleLabel.contains(x, y);
    }

}
