/*
 * Exposes a java.util.Vector to scripts. invoke matches the method name against a fixed set of
 * Vector operations, evaluates each argument Expression in the given context, and forwards the
 * call to the wrapped vector. getElements hands the same live vector to Java callers.
 */
package unnamed;

import java.util.Vector;

public final class VectorObject implements Scriptable {
  private Vector elements=new Vector();

  public final Object invoke(ScriptContext context,String name,Expression[] args) {
    if("addElement".equals(name))  {
      elements.addElement(args[0].evaluate(context));
      return null;
    }//if
    if("setElementAt".equals(name))  {
      // Argument 0 is the value and argument 1 the index. The index must evaluate to an Integer or
      // the cast fails, and an index out of range makes Vector throw.
      elements.setElementAt(args[0].evaluate(context),((Integer)args[1].evaluate(context)).intValue());
      return null;
    }//if  
    if("insertElementAt".equals(name))  {
      elements.insertElementAt(args[0].evaluate(context),((Integer)args[1].evaluate(context)).intValue());
      return null;
    }//if  
    if("indexOf".equals(name))  {
      // Elements are matched by equals, and -1 is boxed when the value is absent.
      return new Integer(elements.indexOf(args[0].evaluate(context)));
    }//if
    if("elementAt".equals(name))  
      return elements.elementAt(((Integer)args[0].evaluate(context)).intValue());
    if("size".equals(name))
      return new Integer(elements.size());
    if("removeElement".equals(name)) {
      elements.removeElement(args[0].evaluate(context));
      return null;
    }//if  
    if("removeElementAt".equals(name)) {
      elements.removeElementAt(((Integer)args[0].evaluate(context)).intValue());
      return null;
    }//if  
    if("removeAllElements".equals(name)) {
      elements.removeAllElements();
      return null;
    }//if  
    // Any unmatched name ends here, including null, since equals(null) is false.
    throw new IllegalArgumentException("No method "+name+" in class "+getClass().getName());
  }

  public final Vector getElements() {
    return elements;
  }

}
