package unnamed;

/**
 * GameCanvas.paint ends every frame with endFrame. The items keep no drawing state across a
 * frame (clips go back to ClipRect's pool as they are used), so a frame leaves nothing to undo.
 */
public final class Painter {

  private Painter() {
  }

  public static void endFrame() {
  }
}
