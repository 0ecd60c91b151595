package unnamed;

/**
 * Singleton script null value. It evaluates to itself.
 */
public final class NullValue extends Expression {
   public static final NullValue INSTANCE = new NullValue();

   private NullValue() {
      super(35);
   }

   public final Object evaluate(DataSource dataSource) {
      return INSTANCE;
   }

   /**
    * Also equal to Java null.
    */
   public final boolean equals(Object obj) {
      return INSTANCE == obj || obj == null;
   }

   public final String toString() {
      return "null";
   }
}
