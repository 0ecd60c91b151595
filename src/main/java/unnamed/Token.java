package unnamed;

/**
 * A token of the Parser: its type, its text (names) or value (numbers). Index starts at 0.
 */
public final class Token {
   public int type;
   public String text;
   public int value;
   public int index = 0;

   public Token(String text, int type, int value) {
      this.text = text;
      this.type = type;
      this.value = value;
   }

   public Token(int type, int value) {
      this.type = type;
      this.value = value;
   }
}
