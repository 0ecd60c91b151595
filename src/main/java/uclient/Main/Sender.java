package uclient.Main;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the data records the store hands it (Display.fetch, opcode 12), one at a time.
 */
public final class Sender {

  private Player player;

  public final void play(String contentType, byte[] data) {
    try {
      if (player != null) {
        player.close();
      }
      player = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
      player.start();
    } catch (Exception e) {
    }
  }
}
