/*
 * One shared undefined script value: evaluates to itself, prints "null", and equals itself or
 * null.
 */
package unnamed;

public final class Undefined extends Expression {
   public static final Undefined VALUE = new Undefined();

   private Undefined() {
      super(35);
   }

   public final Object evaluate(Context ctx) {
      return VALUE;
   }

   public final boolean equals(Object obj) {
      return VALUE == obj || obj == null;
   }

   public final String toString() {
      return "null";
   }
}
