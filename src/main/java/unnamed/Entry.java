package unnamed;

/**
 * Text range from startPos to endPos. Text is optional and index starts at 0.
 */
public final class Entry {
   public int startPos;
   public String text;
   public int endPos;
   public int index = 0;

   public Entry(String text, int startPos, int endPos) {
      this.text = text;
      this.startPos = startPos;
      this.endPos = endPos;
   }

   public Entry(int startPos, int endPos) {
      this.startPos = startPos;
      this.endPos = endPos;
   }
}
