/*
 * Exposes a Vector to scripted calls: invoke picks the operation from the hash of the method name,
 * some operations answer to two hashes, and an unknown hash throws IllegalArgumentException.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

public final class VectorProxy implements Dispatchable {
    public final Vector elements;

    public VectorProxy() {
	this(new Vector());
    }

    public VectorProxy(Vector v) {
	this.elements = v;
    }

    /**
     * Copies the array's elements, in order, into a new vector sized to hold them.
     */
    public VectorProxy(ArrayValue array) {
	this.elements = new Vector(array.values.length);
	for (int i = 0; i < array.values.length; i++) {
	    elements.addElement(array.values[i]);
	}
    }

    public final Object invoke(Context context, String method, int hash, Expression[] args) {
	// hash is the hash code of the called method's name
	switch(hash) {
	case -2104860012:
	case 94746189:
	    elements.removeAllElements();
	    return null;
	case -1182381922:
	    // Returns a new ArrayValue filled with the current elements in order.
	    ArrayValue array = new ArrayValue(elements.size());
	    elements.copyInto(array.values);
	    return array;
	case -934610812:
	case -467344936:
	    elements.removeElement(args[0].evaluate(context));
	    return null;
	case -512823337:
	case 1853084715:
	    // Index arguments must evaluate to Integer or the cast throws ClassCastException, and an
	    // out-of-range index throws from Vector.
	    elements.removeElementAt(((Integer) args[0].evaluate(context)).intValue());
	    return null;
	case -258516913:
	case 102230:
	    return elements.elementAt(((Integer) args[0].evaluate(context)).intValue());
	case 96417:
	case 245397275:
	    elements.addElement(args[0].evaluate(context));
	    return null;
	case 113762:
	case 1280870925:
	    // The value is the first argument and the index the second, matching the order of
	    // Vector.setElementAt.
	    elements.setElementAt(args[0].evaluate(context),
				  ((Integer) args[1].evaluate(context)).intValue());
	    return null;
	case 3530753:
	    return UMidlet.toInteger(elements.size());
	case 1943291465:
	    // Yields -1 when the value is absent, as Vector.indexOf does.
	    return UMidlet.toInteger(elements.indexOf(args[0].evaluate(context)));
	case 2103817622:
	    elements.insertElementAt(args[0].evaluate(context),
				     ((Integer) args[1].evaluate(context)).intValue());
	    return null;
	}
	throw new IllegalArgumentException();
    }
}
