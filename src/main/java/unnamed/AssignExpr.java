package unnamed;

public final class AssignExpr extends Expression {
   private Literal target;
   private Expression value;

   /**
    * Target must be a Literal, or the cast throws.
    */
   public AssignExpr(int type, Expression target, Expression value) {
      super(1);
      this.target = (Literal)target;
      this.value = value;
   }

   /**
    * Stores the result into the target and returns it.
    */
   public final Object evaluate(Context ctx) {
      return this.target.value = this.value.evaluate(ctx);
   }
}
