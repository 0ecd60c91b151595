package unnamed;

/**
 * MethodInvoker is implemented by objects that can receive method calls from
 * scripts.
 *
 */
public interface MethodInvoker
{
    /**
     * invoke() is called when a script calls a method on an object. The
     * parameters to the call are provided as Expressions so that the
     * implementor may choose when and if to evaluate them.
     *
     * @param ds the evaluation context
     * @param method the name of the method
     * @param args an array of Expressions containing the method arguments
     * @return the Object result for this method call
     */
    public Object invoke(DataSource ds, String method, Expression[] args);
}
