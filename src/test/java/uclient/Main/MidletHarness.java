package uclient.Main;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator (Headless, in this JVM) against a loopback server socket that
 * the test plays. One MIDlet a JVM: surefire forks one JVM per test class.
 */
final class MidletHarness {
  final ServerSocket server;
  Socket socket;
  DataInputStream in;
  DataOutputStream out;

  /** Starts the MIDlet; extra lines go into its JAD (e.g. "partnerID: 42"). */
  MidletHarness(String... jadLines) throws Exception {
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    server.setSoTimeout(20000);
    File jad = new File("target/midlet-" + server.getLocalPort() + ".jad");
    FileWriter w = new FileWriter(jad);
    w.write("MIDlet-Name: uclient\nMIDlet-Version: 1.0\nMIDlet-Vendor: uclient\n"
        + "MIDlet-1: uclient,,uclient.Main.UMidlet\nserver: 127.0.0.1:" + server.getLocalPort() + "\n");
    for (String line : jadLines) {
      w.write(line + "\n");
    }
    w.close();
    final String[] args = { "--appclassloader", "system", "uclient.Main.UMidlet", "--propertiesjad", jad.getPath() };
    Thread t = new Thread() {
      public void run() {
        org.microemu.app.Headless.main(args);
      }
    };
    t.setDaemon(true);
    t.start();
  }

  /** Takes the client's connection and reads its hello: 117 with three strings, 109 with the size. */
  String[] accept() throws IOException {
    return accept(server);
  }

  /** The same on another server socket (Retry after a restart, a redirect). */
  String[] accept(ServerSocket server) throws IOException {
    socket = server.accept();
    socket.setSoTimeout(20000);
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
    expect(117);
    String[] hello = { in.readUTF(), in.readUTF(), in.readUTF(), null };
    expect(109);
    hello[3] = in.readShort() + "x" + in.readShort();
    return hello;
  }

  void expect(int opcode) throws IOException {
    int got = in.readUnsignedByte();
    if (got != opcode) {
      throw new AssertionError("expected opcode " + opcode + ", got " + got);
    }
  }

  /** Reads a button's 100 naming one widget: screen, button, one widget, its id and its kind. */
  void expectButtonState(int screen, int button, int widget, int kind) throws IOException {
    expect(100);
    assertEquals(screen, in.readShort());
    assertEquals(button, in.readShort());
    assertEquals(1, in.readShort());
    assertEquals(widget, in.readShort());
    assertEquals(kind, in.readByte());
  }

  /** Writes values to the client: see {@link #bytes}. */
  void send(Object... values) throws IOException {
    out.write(bytes(values));
    out.flush();
  }

  /** Sends the values, then 46 (echo), and waits for the 123: the client has read all before it. */
  void sync(Object... values) throws IOException {
    send(values, 'b', 46, "sync");
    synced();
  }

  void synced() throws IOException {
    expect(123);
    assertEquals("sync", in.readUTF());
  }

  /**
   * 'b' 's' 'i' 'l' set the type of the numbers that follow (bytes first); a String goes out as
   * writeUTF; an Object[] is written in place.
   */
  static byte[] bytes(Object... values) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    write(new DataOutputStream(b), 'b', values);
    return b.toByteArray();
  }

  private static char write(DataOutputStream out, char type, Object[] values) throws IOException {
    for (Object v : values) {
      if (v instanceof Character) {
        type = (Character)v;
      } else if (v instanceof String) {
        out.writeUTF((String)v);
      } else if (v instanceof Object[]) {
        type = write(out, type, (Object[])v);
      } else {
        long n = ((Number)v).longValue();
        switch (type) {
          case 'b': out.writeByte((int)n); break;
          case 's': out.writeShort((int)n); break;
          case 'i': out.writeInt((int)n); break;
          default: out.writeLong(n);
        }
      }
    }
    return type;
  }

  static DisplayAccess display() throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      try {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (da != null && da.getCurrent() != null) {
          return da;
        }
      } catch (NullPointerException e) {
        // the MIDlet is not up yet
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the MIDlet shows nothing");
  }

  /**
   * Presses and releases a key as a finger does: the press is held until GameCanvas's main loop
   * has taken it (up and down stay pending and repeat after 300 ms), the release until it is
   * taken too.
   */
  static void key(int code) throws Exception {
    DisplayAccess da = display();
    Object canvas = da.getCurrent();
    if (!(canvas instanceof GameCanvas)) {
      da.keyPressed(code); // the phone's own screen (a TextBox) takes keys at once
      da.keyReleased(code);
      Thread.sleep(250);
      return;
    }
    Field pending = GameCanvas.class.getDeclaredField("pendingKey");
    Field repeatClock = GameCanvas.class.getDeclaredField("lastKeyTime");
    pending.setAccessible(true);
    repeatClock.setAccessible(true);
    long before = repeatClock.getLong(canvas);
    da.keyPressed(code);
    for (int i = 0; i < 50 && pending.getInt(canvas) == 0; i++) {
      Thread.sleep(10); // the emulator hands it to the canvas
    }
    for (int i = 0; i < 500 && pending.getInt(canvas) != 0 && repeatClock.getLong(canvas) == before; i++) {
      Thread.sleep(10); // the main loop takes it
    }
    da.keyReleased(code);
    Thread.sleep(30);
    for (int i = 0; i < 200 && pending.getInt(canvas) != 0; i++) {
      Thread.sleep(10);
    }
    Thread.sleep(100);
  }

  static void tap(int x, int y) throws InterruptedException {
    DisplayAccess da = display();
    da.pointerPressed(x, y);
    da.pointerReleased(x, y);
    Thread.sleep(150);
  }

  /**
   * What the phone's screen shows a frame or two from now (the emulator's display image, drawn
   * only when the MIDlet repaints), as 0xRRGGBB pixels of a 176x220 image. It is read between
   * two paints, on the emulator's event thread.
   */
  static int[] screen() throws Exception {
    display();
    Thread.sleep(100);
    Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
    Field context = deviceDisplay.getClass().getDeclaredField("context");
    context.setAccessible(true);
    MutableImage shown = ((EmulatorContext)context.get(deviceDisplay)).getDisplayComponent().getDisplayImage();
    final int[] rgb = new int[176 * 220];
    final CountDownLatch read = new CountDownLatch(1);
    UMidlet.display.callSerially(() -> {
      ((BufferedImage)((J2SEMutableImage)shown).getImage()).getRGB(0, 0, 176, 220, rgb, 0, 176);
      read.countDown();
    });
    read.await(5, TimeUnit.SECONDS);
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }
}
