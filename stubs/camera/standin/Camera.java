/*
 * Stand-in for the phone's camera (a JSR-135 capture:// player with its VideoControl), which
 * MicroEmulator lacks. The stand-in Manager (stubs/camera) hands it out for capture://image and
 * capture://video. It shows no live video; getSnapshot makes a 160x120 PNG picture itself:
 * colour bars that shift with each snapshot, and a band whose length is the clock's seconds.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Fakes a capture player that only tracks its lifecycle state; its video control shows nothing and
 * just builds PNG snapshots.
 */
public final class Camera implements Player, VideoControl {

  public static final int WIDTH = 160;
  public static final int HEIGHT = 120;

  private static int shots;

  private int state = UNREALIZED;

  public void realize() throws MediaException {
    check();
    if (state < REALIZED) {
      state = REALIZED;
    }
  }

  public void prefetch() throws MediaException {
    realize();
    if (state < PREFETCHED) {
      state = PREFETCHED;
    }
  }

  public void start() throws MediaException {
    prefetch();
    state = STARTED;
  }

  public void stop() throws MediaException {
    check();
    if (state == STARTED) {
      state = PREFETCHED;
    }
  }

  public void deallocate() {
    if (state > REALIZED) {
      state = REALIZED;
    }
  }

  public void close() {
    state = CLOSED;
  }

  private void check() {
    if (state == CLOSED) {
      throw new IllegalStateException("player closed");
    }
  }

  public long setMediaTime(long time) throws MediaException {
    throw new MediaException("a camera has no media time");
  }

  public long getMediaTime() {
    return TIME_UNKNOWN;
  }

  public int getState() {
    return state;
  }

  public long getDuration() {
    return TIME_UNKNOWN;
  }

  public String getContentType() {
    return "video/x-capture";
  }

  public void setLoopCount(int count) {
  }

  /**
   * Listeners are dropped, so no events are ever sent, unlike a JSR-135 player, which reports
   * state changes to its listeners.
   */
  public void addPlayerListener(PlayerListener listener) {
  }

  public void removePlayerListener(PlayerListener listener) {
  }

  public Control[] getControls() {
    return new Control[] {this};
  }

  public Control getControl(String type) {
    return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
  }

  /**
   * Gives null for every mode, whereas a JSR-135 VideoControl returns a GUI object for
   * USE_GUI_PRIMITIVE.
   */
  public Object initDisplayMode(int mode, Object arg) {
    return null;
  }

  public void setDisplayLocation(int x, int y) {
  }

  public void setDisplaySize(int width, int height) throws MediaException {
  }

  public void setVisible(boolean visible) {
  }

  /** A PNG whatever the type asks (the stand-in encodes PNG only). */
  public byte[] getSnapshot(String imageType) throws MediaException {
    if (state < REALIZED) {
      throw new IllegalStateException("camera not realized");
    }
    int shot = ++shots;
    int seconds = Calendar.getInstance().get(Calendar.SECOND);
    BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    int[] bars = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
    for (int x = 0; x < WIDTH; x++) {
      int bar = bars[(x * bars.length / WIDTH + shot) % bars.length];
      for (int y = 0; y < HEIGHT; y++) {
        img.setRGB(x, y, y < HEIGHT - 10 ? bar : (x < WIDTH * seconds / 59 ? 0xFFFFFF : 0x202020));
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(img, "png", out);
    } catch (IOException e) {
      throw new MediaException(e.toString());
    }
    return out.toByteArray();
  }
}
