/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (microemu-midp 2.0.4), whose
 * createPlayer(String) always returns null: the phone has no camera there. Manager is a final
 * class with static methods, so the stand-in is a class of the same name that comes before
 * microemu-midp on the classpath. It does what MicroEmulator's does (audio players for
 * wav/basic/mpeg and midi streams, tones) and adds the camera: "capture://image" and
 * "capture://video" give a standin.Camera player.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import standin.Camera;

public final class Manager {

  public static final String TONE_DEVICE_LOCATOR = "device://tone";

  private static final PCTone pcTone = new PCTone();

  public static String[] getSupportedContentTypes(String protocol) {
    return new String[0];
  }

  public static String[] getSupportedProtocols(String contentType) {
    return new String[0];
  }

  public static Player createPlayer(String locator) throws IOException, MediaException {
    if (locator != null && (locator.startsWith("capture://image") || locator.startsWith("capture://video"))) {
      return new Camera();
    }
    return null;
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
    if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
      SampledAudioPlayer player = new SampledAudioPlayer();
      player.open(stream, type);
      MIDletBridge.addMediaPlayer(player);
      return player;
    }
    if (type.equals("audio/midi")) {
      MidiAudioPlayer player = new MidiAudioPlayer();
      player.open(stream, type);
      MIDletBridge.addMediaPlayer(player);
      return player;
    }
    return null;
  }

  public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
    pcTone.play(note, duration, volume);
  }
}
