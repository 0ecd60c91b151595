package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts, shows the splash, connects and says hello. */
public class StartTest {

  @Test
  public void startConnectsWithTheSessionIdAndShowsTheSplash() throws Exception {
    MidletHarness h = new MidletHarness("partnerID: 42");
    String[] hello = h.accept();
    assertTrue(hello[0], hello[0].startsWith("0."));
    assertEquals("176x220", hello[3]);
    // the session id is made once and kept in RMS
    assertEquals(hello[0], unnamed.Display.getInstance().loadParam(-1));
    assertEquals("42", UMidlet.partner);
    int logo = 0;
    for (int p : MidletHarness.screen()) {
      if (p == 0x2060A0) {
        logo++;
      }
    }
    assertTrue("splash logo drawn", logo > 100);
  }
}
