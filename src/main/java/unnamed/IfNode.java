package unnamed;

import uclient.Main.UMidlet;

/**
 * An If statement in the UI programming language.
 * Evaluates its body (a block) if the condition is true.
 */
public final class IfNode extends Expression {

   private Expression condition;
   private Expression[] body;

   /**
    * Constructs an If statement.
    *
    * @param type not used
    * @param body The body to execute if condition is true
    * @param condition The condition to evaluate
    */
   public IfNode(final int type, final Expression body, final Expression condition) {
      super(33);
      // A type-26 body is an ArrayExpr whose items run in order; any other expression becomes a
      // one-item body.
      if (body.type == 26) {
         this.body = ((ArrayExpr)body).items;
      } else {
         this.body = new Expression[1];
         this.body[0] = body;
      }

      this.condition = condition;
   }


   /**
    * Evaluates this if statement.
    * Evaluates the body if the condition is true.
    *
    * @param ctx The execution context
    * @return null (if statements don't return values)
    */
   public final Object evaluate(final Context ctx) {
      final Object cond = condition.evaluate(ctx);

      // Only a value equal to UMidlet.TRUE runs the body; any other value, including null, skips
      // it.
      if (UMidlet.TRUE.equals(cond)) {
         for (int i = 0; i < body.length; i++) {
            body[i].evaluate(ctx);
         }
      }

      return null;
   }


   /**
    * Returns a string representation of this if statement.
    */
   public final String toString() {
      return new StringBuffer().append("If(").append(condition).append(")").toString();
   }

}
