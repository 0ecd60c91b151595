/*
 * Text element that a script can drive by method name: callMethod evaluates each argument
 * expression against the given context, unboxes it by cast and reads or writes the layer, position
 * or visibility fields. A wrong argument type fails with ClassCastException.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class ScriptSprite extends StyledText implements Scriptable
{
    protected boolean visible;
    protected byte layer;
    protected GraphicElement parentGroup;

    public ScriptSprite(String text, int x, int y, int width, int height) 
    {
		super(text, 0, 0, x, y, width, height, false);
        visible = true;
        layer = 0;
    }
    
    public ScriptSprite(String text, int x, int y, int width, int height, int style, int color)
    {
		super(text, x, y, width, height, style, color, false);
        visible = true;
        layer = 0;
    }

    public final Object callMethod(ScriptContext context, String method, Expression args[])
    {
        // Names must match exactly as written, so the getter is "getlayer" while the setter is
        // "setLayer".
        if("getlayer".equals(method))
            return new Integer(layer);
        if("setLayer".equals(method))
        {
            // byteValue keeps only the low eight bits, so a script value of 300 gives layer 44.
            byte newLayer = ((Integer)args[0].evaluate(context)).byteValue();
            // Inside a group the sprite is removed before the layer changes and added back after,
            // so the group takes it in again with the new value.
            if(parentGroup != null)
            {
                parentGroup.removeChild(this);
                layer = newLayer;
                parentGroup.addChild(this);
            } else
            {
                layer = newLayer;
            }
            return null;
        }
        if("getX".equals(method))
            return new Integer(posX);
        if("setX".equals(method))
        {
            posX = ((Integer)args[0].evaluate(context)).intValue();
            return null;
        }
        if("getY".equals(method))
            return new Integer(posY);
        if("setY".equals(method))
        {
            posY = ((Integer)args[0].evaluate(context)).intValue();
            return null;
        }
        if("setShow".equals(method))
        {
            visible = ((Boolean)args[0].evaluate(context)).booleanValue();
            return null;
        }
        // Any name not handled above throws, naming both the method and the class.
        if("isShow".equals(method))
            return visible ? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
        else
            throw new IllegalArgumentException("No method " + method + " in class " + getClass().getName());
    }
}
