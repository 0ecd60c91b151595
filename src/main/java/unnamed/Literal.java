/*
 * A constant expression. ofValue builds type 21, whose evaluate returns the stored value. ofText
 * builds type 23, whose text serves only toString and whose evaluate returns null. The type
 * argument is ignored.
 */
package unnamed;

public final class Literal extends Expression {

   public Object value;
   private String text;


   private Literal(final int type, final Object value) {
      super(21);
      this.value = value;
   }


   private Literal(final String string, final int type) {
      super(23);
      text = string;
   }


   public static Literal ofValue(final Object value, final int type) {
      return new Literal(type, value);
   }


   public static Literal ofText(final String string, final int type) {
      return new Literal(string, type);
   }


   public final Object evaluate(final Context ctx) {
      return value;
   }


   public final String toString() {
      if (type == 23) {
         return text;
      } else {
         return String.valueOf(value);
      }

   }

}
