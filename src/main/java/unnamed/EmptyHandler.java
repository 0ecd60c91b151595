package unnamed;

public final class EmptyHandler implements Dispatchable {

   /**
    * Accepts any method and always returns null.
    */
   public final Object invoke(final Context context, final String method_name, final int method_hash, final Expression[] parms) {
      return null;
   }

}
