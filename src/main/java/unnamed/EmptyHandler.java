/*
 * Dispatch target that ignores every call and returns null.
 */
package unnamed;

public final class EmptyHandler implements Dispatchable {

   public final Object invoke(final Context context, final String method, final int hash, final Expression[] args) {
      return null;
   }

}
