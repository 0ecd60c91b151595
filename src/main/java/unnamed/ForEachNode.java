/*
 * A script loop statement. It evaluates its iterable once; for an ArrayValue, a VectorProxy, or
 * the values of a ScriptMap, it stores each element straight into the loop variable's scope slot
 * and runs the body statements in order. Any other value runs nothing. A break signal, thrown as a
 * RuntimeException, ends the whole loop.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ForEachNode extends Expression {

   private Expression iterable;
   private VarRef loopVar;
   private Expression[] body;


   /**
    * type is ignored. A body of type 26 is unpacked into its item list; any other body becomes a
    * one-statement list, so evaluate treats both alike.
    */
   public ForEachNode(final int type, final Expression body, final Expression iterable, final Expression loopVar) {
      super(31);
      this.iterable = iterable;
      // Throws ClassCastException unless the loop variable expression is a VarRef.
      this.loopVar = (VarRef)loopVar;
      if (body.type == 26) {
         this.body = ((ArrayExpr)body).items;
      } else {
         this.body = new Expression[1];
         this.body[0] = body;
      }

   }


   public final Object evaluate(final Context ctx) {
      try {
         final Object iterObj = iterable.evaluate(ctx);
         if (iterObj instanceof ArrayValue) {
            final Object[] elements = ((ArrayValue)iterObj).values;
            final int len = elements.length;

            for (int index = 0; index < len; ++index) {
               loopVar.scope.slots[loopVar.index] = elements[index];

               for (int i = 0; i < body.length; ++i) {
                  body[i].evaluate(ctx);
               }
            }
         } else if (iterObj instanceof VectorProxy) {
            final Vector vec = ((VectorProxy)iterObj).elements;

            // size() is read again on each pass, so body changes to the vector's length take
            // effect.
            for (int index = 0; index < vec.size(); ++index) {
               loopVar.scope.slots[loopVar.index] = vec.elementAt(index);

               for (int i = 0; i < body.length; ++i) {
                  body[i].evaluate(ctx);
               }
            }
         } else if (iterObj instanceof ScriptMap) {
            // Only the map's values are visited, never its keys.
            for (Enumeration values = ((ScriptMap)iterObj).getMap().elements(); values.hasMoreElements(); ) {
               loopVar.scope.slots[loopVar.index] = values.nextElement();

               for (int i = 0; i < body.length; ++i) {
                  body[i].evaluate(ctx);
               }
            }
         }
      } catch (final RuntimeException x) {
         if (!BreakExpression.isBreakSignal(x)) {
            throw x;
         }
      }

      // The statement yields no value.
      return null;
   }

}
