/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, which no
 * MicroEmulator jar holds: the members the camera item (ImagePanel) calls, with the signatures
 * of the phone's API. The stand-in camera (standin.Camera) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

  Object initDisplayMode(int mode, Object arg);

  void setDisplayLocation(int x, int y);

  void setDisplaySize(int width, int height) throws MediaException;

  void setVisible(boolean visible);

  byte[] getSnapshot(String imageType) throws MediaException;
}
