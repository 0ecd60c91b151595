package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Image;

import uclient.Main.GameCanvas;
import uclient.Main.UMidlet;

/**
 * Starts MicroEmulator's headless device once, for tests that draw; and a GameCanvas connected to
 * a server played by the test over loopback.
 */
public final class Emulator {

  private static boolean started;
  private static ServerSocket server;
  private static Socket socket;
  static GameCanvas canvas;
  /** what the client sends */
  static DataInputStream in;
  /** what the server sends */
  static DataOutputStream out;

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
        org.microemu.MIDletBridge.getMIDletContext(org.microemu.MIDletBridge.getCurrentMIDlet()).getMIDletAccess(); // the launcher's context comes a little after the device
        started = true;
        return;
      } catch (RuntimeException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("emulator did not start");
  }

  /** Starts a GameCanvas against a loopback server and reads its hello: 117 with three strings, 109 with the size. */
  static void connect() throws Exception {
    start();
    if (UMidlet.messages == null) {
      UMidlet.messages = new String[25];
      for (int i = 0; i < 25; i++) {
        UMidlet.messages[i] = "m" + i;
      }
    }
    UMidlet.clientInfo = new String[] {"uid", "", "2"};
    InetAddress loopback = InetAddress.getLoopbackAddress();
    server = new ServerSocket(0, 1, loopback);
    canvas = new GameCanvas(loopback.getHostAddress() + ":" + server.getLocalPort());
    canvas.start();
    socket = server.accept();
    socket.setSoTimeout(10000);
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
    assertEquals(117, in.readByte());
    in.readUTF();
    in.readUTF();
    in.readUTF();
    assertEquals(109, in.readByte());
    in.readShort();
    in.readShort();
  }

  static void close() throws IOException {
    canvas.stopped = true;
    socket.close();
    server.close();
  }

  static ClockedMenuPanel awaitScreen(int id) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      ClockedMenuPanel screen = ClockedMenuPanel.instance;
      if (screen != null && screen.getId() == id) {
        return screen;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("screen " + id + " not shown");
  }

  static void press(int keyCode) throws InterruptedException {
    canvas.keyPressed(keyCode);
    Thread.sleep(100);
    canvas.keyReleased(keyCode);
    Thread.sleep(100);
  }

  /** Opcode 2: screen id (theme -1, no flags) with n nodes to follow. */
  public static void writeScreen(DataOutputStream out, int id, int n) throws IOException {
    out.writeByte(2);
    out.writeShort(id);
    out.writeShort(-1);
    out.writeByte(0);
    out.writeByte(0);
    out.writeByte(0);
    out.writeShort(n);
  }
}
