/*
 * Runs one MIDlet and checks four server commands by what they do. A proxy put in place of the
 * emulator's device records the vibrate length. Two screen grabs, one before and one after the
 * clock is moved, must differ in the bottom rows. A second loopback server takes the redirected
 * connection and reads HH from the 118 reply. Exit must close the socket and stop the canvas. The
 * proxy has to be installed before the vibrate command is sent, and the redirect has to come
 * before exit, because exit ends the only connection.
 */
package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import unnamed.ClockedMenuPanel;

/** 30 vibrates, 31 sets the soft-key bar's clock, 28 moves to another server (HH in 118), 17 exits. */
public class PhoneControlTest {

  @Test
  public void vibrateClockRedirectAndExit() throws Exception {
    MidletHarness h = new MidletHarness();
    h.accept();
    // A one-element array, so that the lambda can write to it.
    final int[] vibrated = { 0 };
    final Device device = DeviceFactory.getDevice();
    Field f = DeviceFactory.class.getDeclaredField("device");
    f.setAccessible(true);
    // Every Device call is passed on to the real device through m.invoke; for vibrate the first
    // argument is also kept before the call goes on.
    f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
      if (m.getName().equals("vibrate")) {
        vibrated[0] = (Integer)a[0];
      }
      return m.invoke(device, a);
    }));
    // screen 1 with the clock (flag 4), shown; then vibrate 400 ms
    h.sync('b', 2, 's', 1, -1, 'b', 4, 0, 0, 's', 0, 'b', 1, 's', 1, 'b', 30, 's', 400);
    // No wait is needed here, because sync returned only after the client had read everything up
    // to its 46, including the 30.
    assertEquals(400, vibrated[0]);
    ScreensJobTest.waitForScreen(1);
    GameCanvas canvas = ScreensJobTest.canvas();
    h.sync('b', 31, 1, 'l', 3600); // the clock runs from 01:00
    int[] one = MidletHarness.screen();
    h.sync('b', 31, 1, 'l', 7200);
    Method clock = ClockedMenuPanel.class.getDeclaredMethod("formatClockText");
    clock.setAccessible(true);
    // formatClockText is static, hence the null target; 7200 seconds is two hours, so the text
    // reads 02:00.
    assertEquals("02:00", clock.invoke(null));
    int[] two = MidletHarness.screen();
    // The index of the first pixel of row 200 in the 176-wide array, so the compared copies cover
    // rows 200 to 219.
    int bar = 176 * 200; // the soft-key bar at the bottom shows it
    assertFalse(Arrays.equals(Arrays.copyOfRange(one, bar, one.length), Arrays.copyOfRange(two, bar, two.length)));

    ServerSocket other = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    other.setSoTimeout(20000);
    // This is written without sync, because the client drops this connection and no echo could
    // come back on it.
    h.out.write(MidletHarness.bytes('b', 28, "127.0.0.1:" + other.getLocalPort()));
    assertEquals(-1, h.in.read()); // the old connection is closed
    h.accept(other);
    h.out.write(26); // device properties: HH holds the old server
    h.expect(118);
    String hh = null;
    // A count byte, then that many key and value pairs; if HH came twice, the last one would win.
    for (int n = h.in.readUnsignedByte(); n > 0; n--) {
      String key = h.in.readUTF();
      String value = h.in.readUTF();
      hh = key.equals("HH") ? value : hh;
    }
    assertEquals("127.0.0.1:" + h.server.getLocalPort(), hh);
    h.out.write(17);
    assertEquals(-1, h.in.read());
    // Polls up to 100 times 50 ms, that is 5 s.
    for (int i = 0; i < 100 && !canvas.stopped; i++) {
      Thread.sleep(50);
    }
    assertTrue(canvas.stopped);
  }
}
