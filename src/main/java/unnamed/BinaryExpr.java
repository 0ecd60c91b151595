/*
 * Evaluates the operator chosen by the type code given to the parent constructor, reading operand
 * values from the two child expressions against the same Context. Comparisons and logic return
 * UMidlet.TRUE or UMidlet.FALSE, and arithmetic returns ints wrapped by UMidlet.toInteger. Any
 * failure during evaluation leaves as an IllegalArgumentException.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class BinaryExpr extends Expression {
   private Expression left;
   private Expression right;

   /**
    * The operands arrive right side first.
    */
   public BinaryExpr(int operatorType, int secondOperatorType, Expression right, Expression left) {
      super(operatorType);
      this.left = left;
      this.right = right;
   }

   public final Object evaluate(Context ctx) {
      try {
         Object l;
         Object r;
         switch (this.type) {
            // A null left side tests the right result for Undefined. Otherwise equals decides, and
            // Undefined also equals null.
            case 4:
               r = this.right.evaluate(ctx);
               if (this.left == null) {
                  if (r == Undefined.VALUE) {
                     return UMidlet.TRUE;
                  }

                  return UMidlet.FALSE;
               }

               if (this.left.evaluate(ctx).equals(r)) {
                  return UMidlet.TRUE;
               }

               return UMidlet.FALSE;
            case 5:
               // The ordering cases cast both operands to Integer, so a string or boolean operand
               // raises ClassCastException, which the catch below converts.
               if (((Integer)this.left.evaluate(ctx)).intValue() < ((Integer)this.right.evaluate(ctx)).intValue()) {
                  return UMidlet.TRUE;
               }

               return UMidlet.FALSE;
            case 6:
               if (((Integer)this.left.evaluate(ctx)).intValue() <= ((Integer)this.right.evaluate(ctx)).intValue()) {
                  return UMidlet.TRUE;
               }

               return UMidlet.FALSE;
            case 7:
               if (((Integer)this.left.evaluate(ctx)).intValue() > ((Integer)this.right.evaluate(ctx)).intValue()) {
                  return UMidlet.TRUE;
               }

               return UMidlet.FALSE;
            case 8:
               if (((Integer)this.left.evaluate(ctx)).intValue() >= ((Integer)this.right.evaluate(ctx)).intValue()) {
                  return UMidlet.TRUE;
               }

               return UMidlet.FALSE;
            // Case 9 runs the same tests as case 4 with TRUE and FALSE swapped.
            case 9:
               r = this.right.evaluate(ctx);
               if (this.left == null) {
                  if (r == Undefined.VALUE) {
                     return UMidlet.FALSE;
                  }

                  return UMidlet.TRUE;
               }

               if (this.left.evaluate(ctx).equals(r)) {
                  return UMidlet.FALSE;
               }

               return UMidlet.TRUE;
            case 10:
               // Java's || short-circuits, so the right side is evaluated only when the left is
               // true.
               if (!(Boolean)this.left.evaluate(ctx) || !(Boolean)this.right.evaluate(ctx)) {
                  return UMidlet.FALSE;
               }

               return UMidlet.TRUE;
            case 11:
               // The right side is evaluated only when the left is false, so true with anything
               // gives TRUE.
               if (!(Boolean)this.left.evaluate(ctx) && !(Boolean)this.right.evaluate(ctx)) {
                  return UMidlet.FALSE;
               }

               return UMidlet.TRUE;
            // Logical not reads only the right operand, so the left may be null.
            case 12:
               if ((Boolean)this.right.evaluate(ctx)) {
                  return UMidlet.FALSE;
               }

               return UMidlet.TRUE;
            case 13:
               l = this.left.evaluate(ctx);
               r = this.right.evaluate(ctx);
               // Two Integers add numerically, so 2 and 3 give 5. Any other mix is joined as text,
               // so "a" and 3 give "a3", and a null side becomes "null".
               if (l instanceof Integer && r instanceof Integer) {
                  return UMidlet.toInteger(((Integer)l).intValue() + ((Integer)r).intValue());
               }

               return (new StringBuffer()).append(String.valueOf(l)).append(String.valueOf(r)).toString();
            case 14:
               // Plain int math wraps on overflow, so 2147483647 - (-1) gives -2147483648.
               return UMidlet.toInteger(((Integer)this.left.evaluate(ctx)).intValue() - ((Integer)this.right.evaluate(ctx)).intValue());
            case 15:
               return UMidlet.toInteger(((Integer)this.left.evaluate(ctx)).intValue() * ((Integer)this.right.evaluate(ctx)).intValue());
            case 16:
               // Division truncates toward zero, so -7 / 2 gives -3. A zero divisor throws
               // ArithmeticException, which the catch converts.
               return UMidlet.toInteger(((Integer)this.left.evaluate(ctx)).intValue() / ((Integer)this.right.evaluate(ctx)).intValue());
            case 17:
               return UMidlet.toInteger(((Integer)this.left.evaluate(ctx)).intValue() % ((Integer)this.right.evaluate(ctx)).intValue());
            case 18:
               return UMidlet.toInteger(-((Integer)this.right.evaluate(ctx)).intValue());
            default:
               throw new IllegalArgumentException();
         }
      } catch (Exception e) {
         // The caught exception is discarded, so even a ThrowValue raised inside an operand
         // arrives as a bare IllegalArgumentException.
         throw new IllegalArgumentException();
      }
   }
}
