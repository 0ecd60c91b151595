package unnamed;

import javax.microedition.lcdui.Image;

/** Starts MicroEmulator's headless device once, for tests that draw. */
final class Emulator {

  private static boolean started;

  static synchronized void start() throws InterruptedException {
    if (started) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    Thread t = new Thread(new Runnable() {
      public void run() {
        org.microemu.app.Headless.main(new String[0]);
      }
    });
    t.setDaemon(true);
    t.start();
    for (int i = 0; i < 100; i++) {
      try {
        Image.createImage(1, 1);
        started = true;
        return;
      } catch (RuntimeException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("emulator did not start");
  }
}
