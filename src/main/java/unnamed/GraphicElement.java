/*
 * Groups sprites into ten layer lists and records vector drawing commands, then renders them
 * relative to its own position. Scripts reach it through callMethod, which dispatches on the
 * method name to add or replace sprites, move and resize the element, set a background colour,
 * register and run an event handler, or append draw commands. draw paints in a fixed order:
 * background fill, then layers from index 0 upward, then recorded commands, so later stages cover
 * earlier ones. Sprites link back through their parentGroup field, and an element held by a
 * ScrollPane re-registers there when its layer changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class GraphicElement implements Scriptable {
    /**
     * Slot i holds, once created, the Vector of ScriptSprites whose layer is i; slots stay null
     * until a sprite uses them, so valid layers are 0 to 9.
     */
    private Object[] layers = new Object[10]; // Array od Vectors
    protected boolean visible = true;
    protected byte layer = 0;
    private short posX;
    private short posY;
    private short width = 0;
    private short height = 0;
    /**
     * Any negative value, such as the default -1, turns the background fill off.
     */
    private int backColor = -1;
    private String handlerName;
    private Vector drawCommands = null;
    protected Object tag;
    protected ScrollPane parent;

    public GraphicElement(short pX, short pY) {
        posX = pX;
        posY = pY;
    }

    public GraphicElement(Object t, short pX, short pY) {
        tag = t;
        posX = pX;
        posY = pY;
    }

    public GraphicElement(short pX, short pY, short w, short h) {
        posX = pX;
        posY = pY;
        width = w;
        height = h;
    }

    public GraphicElement(Object t, short pX, short pY, short w, short h) {
        tag = t;
        posX = pX;
        posY = pY;
        width = w;
        height = h;
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        final int x = offsetX + posX;
        final int y = offsetY + posY;

        if (backColor >= 0) {
            g.setColor(backColor);
            g.fillRect(x, y, width, height);
        }

        for (int i = 0; i < layers.length; ++i) {
            if (layers[i] != null) {
                Vector l = (Vector) layers[i];

                for (int c = 0; c < l.size(); ++c) {
                    ScriptSprite cmp = (ScriptSprite) l.elementAt(c);

                    // Only sprites whose own visible flag is set are painted; this element's
                    // visible flag is not checked here.
                    if (cmp.visible) {
                        cmp.paint(g, offsetX + posX, offsetY + posY);
                    }
                }
            }
        }

        if (drawCommands != null) {
            for (int i = 0; i < drawCommands.size(); i++) {
                DrawCommand c = (DrawCommand) drawCommands.elementAt(i);
                c.paintAt(g, x, y);
            }
        }
    }

    /**
     * The sprite's layer value picks the list. removeChild looks in the list for the sprite's
     * current layer, so that value should not change while the sprite is added.
     */
    public final void addChild(ScriptSprite cmp) {
        if (layers[cmp.layer] == null) {
            layers[cmp.layer] = new Vector();
        }

        ((Vector) layers[cmp.layer]).addElement(cmp);
        cmp.parentGroup = this;
    }

    public final void removeChild(ScriptSprite cmp) {
        ((Vector) layers[cmp.layer]).removeElement(cmp);
    }

    /**
     * Drops every layer list; the removed sprites' parentGroup fields still point here.
     */
    private void clearLayers() {
        for (int i = 0; i < layers.length; ++i) {
            layers[i] = null;
        }
    }

    /**
     * Runs the script function named by handlerName with this element passed to runWithThis; any
     * Exception is printed and shown as an alert instead of propagating.
     */
    public final void runHandler(ScriptContext script) {
        try {
            script.runWithThis(this, handlerName);
        } catch (Exception ex) {
            ex.printStackTrace();
            Widget.display.alert(ex.getMessage(), 0, null, null);
        }
    }

    public final short getX() {
        return posX;
    }

    public final short getY() {
        return posY;
    }

    public final short getWidth() {
        return width;
    }

    public final short getHeight() {
        return height;
    }

    private void addDrawCommand(DrawCommand cmd) {
        if (drawCommands == null) {
            drawCommands = new Vector();
        }

        drawCommands.addElement(cmd);
    }

    public final Object callMethod(ScriptContext script, String name, Expression[] parameters) {

        if ("add".equals(name)) {
            // add appends to the end of the sprite's layer list, after earlier sprites of that
            // layer, so it paints above them.
            addChild((ScriptSprite) parameters[0].evaluate(script));
            return null;
        } else if ("set".equals(name)) {
            ScriptSprite obj = (ScriptSprite) parameters[0].evaluate(script);
            // idx 2 on a layer of three sprites replaces the third one, while idx 5 on that layer
            // appends the sprite as a fourth.
            int idx = ((Integer) parameters[1].evaluate(script)).intValue();
            // setElementAt only replaces an existing slot, so an idx past the layer's current
            // size (any idx on a newly created empty layer) appends the sprite instead.
            if (layers[obj.layer] == null) {
                layers[obj.layer] = new Vector();
            }

            if (idx < ((Vector) layers[obj.layer]).size()) {
                ((Vector) layers[obj.layer]).setElementAt(obj, idx);
            } else {
                ((Vector) layers[obj.layer]).addElement(obj);
            }
            obj.parentGroup = this;
            return null;
        } else if ("remove".equals(name)) {
            removeChild((ScriptSprite) parameters[0].evaluate(script));
            return null;
        } else if ("removeAll".equals(name)) {
            clearLayers();
            return null;
        } else if ("onEvent".equals(name)) {
            // The handler is stored only by name and runs when a script calls processEvent.
            handlerName = parameters[0].evaluate(script).toString();
            return null;
        } else if ("processEvent".equals(name)) {
            runHandler(script);
            return null;
        } else if ("getlayer".equals(name)) {
            return new Integer(layer);
        } else if ("setLayer".equals(name)) {
            // byteValue keeps the low 8 bits, so 300 becomes 44.
            byte layerNumber = ((Integer) parameters[0].evaluate(script)).byteValue();
            if (parent != null) {
                // The item is removed while it still has its old layer and added back with the new
                // one, so the parent sees it under the new layer.
                parent.removeItem(this);
                layer = layerNumber;
                parent.addItem(this);
            } else
                layer = layerNumber;

            return null;
        } else if ("getX".equals(name)) {
            return new Integer(posX);
        } else if ("setX".equals(name)) {
            // Coordinates and sizes are stored as short, so 70000 would become 4464.
            posX = ((Integer) parameters[0].evaluate(script)).shortValue();
            return null;
        } else if ("getY".equals(name)) {
            return new Integer(posY);
        } else if ("setY".equals(name)) {
            posY = ((Integer) parameters[0].evaluate(script)).shortValue();
            return null;
        } else if ("getWidth".equals(name)) {
            return new Integer(width);
        } else if ("setWidth".equals(name)) {
            width = ((Integer) parameters[0].evaluate(script)).shortValue();
            return null;
        } else if ("getHeight".equals(name)) {
            return new Integer(height);
        } else if ("setHeight".equals(name)) {
            height = ((Integer) parameters[0].evaluate(script)).shortValue();
            return null;
        } else if ("setShow".equals(name)) {
            // setShow needs a Boolean argument; isShow answers with UMidlet's shared TRUE_VALUE
            // and FALSE_VALUE objects.
            visible = ((Boolean) parameters[0].evaluate(script)).booleanValue();
            return null;
        } else if ("isShow".equals(name)) {
            return visible == true ? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
        } else if ("getColorBack".equals(name)) {
            return new Integer(backColor);
        } else if ("setColorBack".equals(name)) {
            backColor = ((Integer) parameters[0].evaluate(script)).intValue();
            return null;
        } else if ("cleanGraphic".equals(name)) {
            // Discards every recorded command; addDrawCommand creates a new list on the next
            // drawing call.
            drawCommands = null;
            return null;
        } else if ("drawLine".equals(name)) {
            // Each drawing method records a DrawCommand with a fixed code per method and its
            // already evaluated arguments; commands accumulate until cleanGraphic and are
            // repainted on every draw.
            addDrawCommand(new DrawCommand((byte) 1, evaluateArgs(script, parameters)));
            return null;
        } else if ("setColor".equals(name)) {
            addDrawCommand(new DrawCommand((byte) 2, evaluateArgs(script, parameters)));
            return null;
        } else if ("drawRect".equals(name)) {
            addDrawCommand(new DrawCommand((byte) 3, evaluateArgs(script, parameters)));
            return null;
        } else if ("fillRect".equals(name)) {
            addDrawCommand(new DrawCommand((byte) 4, evaluateArgs(script, parameters)));
            return null;
        } else if ("drawArc".equals(name)) {
            addDrawCommand(new DrawCommand((byte) 5, evaluateArgs(script, parameters)));
            return null;
        } else if ("fillArc".equals(name)) {
            addDrawCommand(new DrawCommand((byte) 6, evaluateArgs(script, parameters)));
            return null;
        }

        // Any unknown method name ends here with IllegalArgumentException.
        throw new IllegalArgumentException("No method " + name + " in class " + getClass().getName());
    }

    private static Object[] evaluateArgs(ScriptContext script, Expression[] exprs) {
        Object[] values = new Object[exprs.length];

        for (int i = 0; i < exprs.length; ++i) {
            values[i] = script.resolve(exprs[i]);
        }

        return values;
    }
}
