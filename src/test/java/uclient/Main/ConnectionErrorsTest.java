/*
 * Drives the MIDlet through its connection error screens in a fixed order: JUnit runs the methods
 * by name, so each test starts from the connection state the one before it left, sharing the
 * harness and the replacement server socket. After each failure the test waits for screen -666,
 * reads its text, and presses Retry or Exit.
 */
package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The error paths: no server, a lost connection, a bad opcode; Retry and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionErrorsTest {
  static MidletHarness h;
  /**
   * Opened in the first test and accepted on again in the second, so it must outlive a single
   * test.
   */
  static ServerSocket server;

  @BeforeClass
  public static void start() throws Exception {
    h = new MidletHarness();
    h.server.close(); // nobody listens on the MIDlet's port
  }

  @Test
  public void a_noServerShowsCannotConnectAndRetryConnects() throws Exception {
    String shown = errorText();
    assertEquals(UMidlet.messages[10], shown);
    ScreensJobTest.canvas().sizeChanged(220, 176); // turned with no connection: nothing to report
    ScreensJobTest.canvas().sizeChanged(176, 220);
    // Binds to the same port the harness closed, so Retry reaches this socket; the 20-second
    // timeout bounds each accept.
    server = new ServerSocket(h.server.getLocalPort(), 5, InetAddress.getLoopbackAddress());
    server.setSoTimeout(20000);
    MidletHarness.key(UMidlet.leftSoftKey); // Retry
    // The fourth handshake field is the screen size, back in portrait after the two turns.
    assertEquals("176x220", h.accept(server)[3]);
  }

  @Test
  public void b_lostConnectionShowsConnectionLostAndRetryConnects() throws Exception {
    h.sync('b', 2, 's', 1, -1, 'b', 0, 0, 0, 's', 0, 'b', 1, 's', 1);
    ScreensJobTest.waitForScreen(1);
    h.socket.close();
    String shown = errorText();
    assertEquals(UMidlet.messages[9], shown);
    MidletHarness.key(UMidlet.leftSoftKey);
    assertEquals("176x220", h.accept(server)[3]);
  }

  @Test
  public void c_badOpcodeDropsTheConnectionAndExitQuits() throws Exception {
    h.out.write(200);
    h.out.flush();
    // A read of -1 means end of stream: the client closed its side after the unknown opcode.
    assertEquals(-1, h.in.read()); // the client hangs up
    String shown = errorText();
    assertEquals(UMidlet.messages[9], shown);
    GameCanvas canvas = ScreensJobTest.canvas();
    MidletHarness.key(UMidlet.rightSoftKey); // Exit
    // Polls for up to 100 × 50 ms, 5 seconds, for the canvas to stop.
    for (int i = 0; i < 100 && !canvas.stopped; i++) {
      Thread.sleep(50);
    }
    assertTrue(canvas.stopped);
  }

  /** The words the error screen shows. */
  static String errorText() throws Exception {
    // Screen id -666 is the one the error screens use here.
    ScreensJobTest.waitForScreen(-666);
    return ScreensJobTest.text(ScreensJobTest.current());
  }
}
