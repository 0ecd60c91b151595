/*
 * Exposes a Hashtable to scripts as a map object. invoke selects remove, get, put, size or clear
 * by hash and evaluates the key and value expressions itself. Absent results come back as
 * Undefined.VALUE.
 */
package unnamed;

import java.util.Hashtable;

import uclient.Main.UMidlet;

public class ScriptMap implements Dispatchable {
    protected Hashtable map;

    public ScriptMap() { map = new Hashtable(); }
    /**
     * The given table is kept by reference, so later changes through either side are visible to
     * both.
     */
    public ScriptMap(Hashtable table) { map = table; }

    /**
     * hash selects the operation. Any other name returns the map entry stored under the method name;
     * if there is none, IllegalArgumentException is thrown.
     */
    public Object invoke(Context ctx, String method, int hash, Expression[] args) {
        Object val;
        switch (hash) {
            case -934610812: // remove
                val = map.remove(args[0].evaluate(ctx));
                // A Hashtable never holds null values, so null here only means the key was absent.
                if (val != null) return val;
                return Undefined.VALUE;
            case 102230: // get
                val = map.get(args[0].evaluate(ctx));
                if (val != null) return val;
                return Undefined.VALUE;
            case 111375: // put
                val = map.put(args[0].evaluate(ctx), args[1].evaluate(ctx));
                // Returns the value previously stored under the key, so a first insertion yields
                // Undefined.VALUE.
                if (val != null) return val;
                return Undefined.VALUE;
            case 3530753: // size
                return UMidlet.toInteger(map.size());
            case 94746189: // clear
                map.clear();
                return null;
            default:
                // Any other method name is looked up as a key, so stored entries can be read like
                // properties; a miss falls through to the exception.
                val = map.get(method);
                if (val != null) return val;
        }
        throw new IllegalArgumentException();
    }
    public final void put(Object k, Object v) { map.put(k, v); }
    public final Object get(Object k) { return map.get(k); }
    public final Hashtable getMap() { return map; }
}
