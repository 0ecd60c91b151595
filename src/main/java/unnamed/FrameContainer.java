/*
 * A container that keeps child elements in ten layers, paints them over an optional background
 * fill or an off-screen canvas, and sends pointer events to the topmost nested container under the
 * point. Scripts drive it through invoke, which maps method names to child management, geometry,
 * visibility, drawing and handler setup. Drawing calls are either recorded and replayed over the
 * children on every paint, or, once newCanvas has made an image, drawn straight onto that image,
 * which paint then shows instead of the background fill. An event that no nested container claims
 * is handled here by the onEvent script when one is set, otherwise by the press, move or up
 * function matching the action code.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class FrameContainer extends Element implements Dispatchable {
    /**
     * Maps a child's tag to the child for get and findChild; it stays null until the first tagged
     * child is added.
     */
    private Hashtable namedChildren;
    /**
     * Once newCanvas has run, add and the drawing calls paint straight onto this image, and paint
     * draws it in place of the background fill.
     */
    private Image canvasImage;
    private Graphics canvasGraphics;
    /**
     * One list per layer, indexed by a child's alignment, so alignment must lie in 0..9; layers
     * paint from 0 upward and take events from 9 downward.
     */
    private Vector[] layers = new Vector[10];
    /**
     * An RGB color; any negative value, such as the initial -1, means no background fill.
     */
    private int bgColor = -1;
    /**
     * Drawing calls recorded while there is no canvas; paint replays them over the children each
     * time.
     */
    private Vector drawOps;
    /**
     * Script text run on events; when set, it takes precedence over the three function handlers
     * for every action.
     */
    private String eventHandler;
    private Function onPressHandler;
    private Function onUpHandler;
    private Function onMoveHandler;

    public FrameContainer(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public FrameContainer(Object tag, int x, int y) {
        this.tag = tag;
        this.posX = x;
        this.posY = y;
    }

    public FrameContainer(int x, int y, int width, int height) {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
    }

    public FrameContainer(Object tag, int x, int y, int width, int height) {
        this.tag = tag;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics graphics, int x, int y, ClipRect clip) {
        x += this.posX;
        y += this.posY;
        if(this.canvasImage != null) {
            graphics.drawImage(this.canvasImage, x, y, 0);
        } else if(this.bgColor >= 0) {
            graphics.setColor(this.bgColor);
            graphics.fillRect(x, y, this.width, this.height);
        }

        // Lower layers paint first, so higher layers cover them; within a layer, later-added
        // children paint on top.
        for(int layer = 0; layer < this.layers.length; ++layer) {
            if(this.layers[layer] != null) {
                Vector children = this.layers[layer];

                for(int i = 0; i < children.size(); ++i) {
                    Element child = (Element)children.elementAt(i);
                    if(child.visible) {
                        int originX = 0;
                        int originY = 0;
                        // Enabled children are placed from this container's origin, the others
                        // from the screen origin. Example: with this container at 10,20 under a
                        // parent origin of 0,0, an enabled child at 5,5 is clip-tested at 15,25;
                        // with enabled cleared it is tested at 5,5.
                        if(child.enabled) {
                            originX = x;
                            originY = y;
                        }

                        // Children wholly outside the clip are skipped.
                        if(clip.intersects(originX + child.posX, originY + child.posY, child.width, child.height)) {
                            child.paint(graphics, originX, originY, clip);
                        }
                    }
                }
            }
        }

        // Recorded drawing is replayed last, so it appears over every child.
        if(this.drawOps != null) {
            for(int i = 0; i < this.drawOps.size(); ++i) {
                ((CallResult)this.drawOps.elementAt(i)).drawAt(graphics, x, y);
            }
        }

    }

    public final void addChild(Element child) {
        // An alignment outside 0..9 throws ArrayIndexOutOfBoundsException here.
        if(this.layers[child.alignment] == null) {
            this.layers[child.alignment] = new Vector();
        }

        this.layers[child.alignment].addElement(child);
        if(child.tag != null) {
            if(this.namedChildren == null) {
                this.namedChildren = new Hashtable();
            }

            // A second child with the same tag replaces the first in the table, though both stay
            // in their layers.
            this.namedChildren.put(child.tag, child);
        }

        child.parent = this;
    }

    public final Element findChild(Object tag) {
        // Returns null for an unknown tag; the table exists only after a tagged child has been
        // added.
        return (Element)this.namedChildren.get(tag);
    }

    public final void addChild(Element child, int index) {
        if(this.layers[child.alignment] == null) {
            this.layers[child.alignment] = new Vector();
        }

        // setElementAt replaces the child already at index, so index must be below that layer's
        // size; the new child's tag is not registered for get.
        this.layers[child.alignment].setElementAt(child, index);
        child.parent = this;
    }

    public final void removeChild(Element child) {
        // The child is looked up in the layer of its current alignment, so alignment must not
        // change while it is added; setLayer removes it before changing it.
        this.layers[child.alignment].removeElement(child);
        if(child.tag != null) {
            this.namedChildren.remove(child.tag);
        }

    }

    public final void removeAll() {
        for(int i = 0; i < this.layers.length; ++i) {
            // Each layer list is dropped whole; later addChild calls create fresh ones.
            this.layers[i] = null;
        }

    }

    public final boolean handleEvent(Context ctx, int action, int x, int y, int screenX, int screenY) {
        // Hit testing runs opposite to paint order, highest layer and last-added child first, so
        // the child painted on top gets the event.
        for(int layer = this.layers.length - 1; layer >= 0; --layer) {
            if(this.layers[layer] != null) {
                Vector children = this.layers[layer];

                for(int i = children.size() - 1; i >= 0; --i) {
                    Element child = (Element)children.elementAt(i);
                    // Only visible nested containers take part; other elements never receive
                    // events from here.
                    if(child instanceof FrameContainer && child.visible) {
                        int localX;
                        int localY;
                        // Same rule as paint: enabled children are tested in this container's
                        // space, the others against the raw screen point.
                        if(child.enabled) {
                            localX = x - this.posX;
                            localY = y - this.posY;
                        } else {
                            localX = screenX;
                            localY = screenY;
                        }

                        // Bounds are inclusive on both ends, so a child 10 wide at 0 takes x from
                        // 0 to 10; the first hit handles the event and its result is returned as
                        // is, even false.
                        if(child.posX <= localX && localX <= child.posX + child.width && child.posY <= localY && localY <= child.posY + child.height) {
                            return child.handleEvent(ctx, action, localX, localY, screenX, screenY);
                        }
                    }
                }
            }
        }

        try {
            if(this.eventHandler != null) {
                // x and y arrive in the parent's space, so subtracting this container's position
                // gives a local point: a press at 30,40 on a container at 10,10 yields 20,20.
                Object[] params = new Object[]{UMidlet.toInteger(x - this.posX), UMidlet.toInteger(y - this.posY)};
                // The script sees this container as "this" and the local coordinates as funcPr0
                // and funcPr1.
                ctx.setVariable("this", this);

                for(int i = 0; i < params.length; ++i) {
                    ctx.setVariable("funcPr" + i, params[i]);
                }

                ctx.executeScript(this.eventHandler);
                // The event counts as handled whatever the script does, unless it throws.
                return true;
            }

            // The same local coordinates, wrapped as literal expressions for the function
            // handlers.
            Expression[] args = new Expression[]{Literal.ofValue(UMidlet.toInteger(x - this.posX), -77), Literal.ofValue(UMidlet.toInteger(y - this.posY), -77)};
            // Codes 1, 2 and 3 go to the press, move and up handlers; any other code, or a missing
            // handler, still reports the event as handled.
            switch(action) {
            case 1:
                if(this.onPressHandler != null) {
                    this.onPressHandler.invoke(ctx, this, args);
                }

                return true;
            case 2:
                if(this.onMoveHandler != null) {
                    this.onMoveHandler.invoke(ctx, this, args);
                }

                return true;
            case 3:
                if(this.onUpHandler != null) {
                    this.onUpHandler.invoke(ctx, this, args);
                }
            default:
                return true;
            }
        } catch (Exception e) {
            // Any failure in a handler reports the event as not handled.
            return false;
        }
    }

    public final void setOffsetX(int x) {
        this.posX = x;
    }

    public final void setOffsetY(int y) {
        this.posY = y;
    }

    private void addDrawOp(CallResult op) {
        // Without a canvas the operation is kept for replay on every paint; with one it is drawn
        // once onto the image and not kept.
        if(this.canvasImage == null) {
            if(this.drawOps == null) {
                this.drawOps = new Vector();
            }

            this.drawOps.addElement(op);
        } else {
            op.draw(this.canvasGraphics);
        }

    }

    /**
     * Dispatches a script call by method name; hash is not used, each branch evaluates only the
     * arguments it needs, and an unknown name throws IllegalArgumentException.
     */
    public final Object invoke(Context ctx, String method, int hash, Expression[] args) {
        if("add".equals(method)) {
            Element child = (Element)args[0].evaluate(ctx);
            // With a canvas, the element is painted once onto the image at 0,0, clipped to this
            // container's size, and is not kept as a child, so it cannot be removed or found
            // later.
            if(this.canvasImage == null) {
                this.addChild(child);
            } else {
                ClipRect clip = ClipRect.obtain(0, 0, this.width, this.height);

                try {
                    child.paint(this.canvasGraphics, 0, 0, clip);
                } finally {
                    // The clip comes from a pool and goes back in finally, even when paint throws.
                    ClipRect.recycle(clip);
                }
            }

            return null;
        } else if("set".equals(method)) {
            // The second argument must evaluate to an Integer index; the layer rules of
            // addChild(child, index) apply.
            this.addChild((Element)args[0].evaluate(ctx), ((Integer)args[1].evaluate(ctx)).intValue());
            return null;
        } else if("remove".equals(method)) {
            this.removeChild((Element)args[0].evaluate(ctx));
            return null;
        } else if("removeAll".equals(method)) {
            this.removeAll();
            return null;
        } else if("getAbsX".equals(method)) {
            int absX = ((Integer)args[0].evaluate(ctx)).intValue();
            FrameContainer current = this;

            // Adds the offsets of this container and its ancestors, stopping after the first one
            // whose enabled flag is clear, or at the root. Example: argument 5, this container at
            // x 10 with enabled set, its parent at 20 with it clear: 5 + 10 + 20 = 35.
            do {
                absX += current.posX;
            } while(current.enabled && (current = current.parent) != null);

            return UMidlet.toInteger(absX);
        } else if("getAbsY".equals(method)) {
            int absY = ((Integer)args[0].evaluate(ctx)).intValue();
            FrameContainer current = this;

            do {
                absY += current.posY;
            } while(current.enabled && (current = current.parent) != null);

            return UMidlet.toInteger(absY);
        } else if("processEvent".equals(method)) {
            try {
                // Runs the onEvent script through the context; failures are ignored and the call
                // returns null.
                ctx.dispatch(this, this.eventHandler);
            } catch (Exception e) {
                ;
            }

            return null;
        } else if("getlayer".equals(method)) {
            return UMidlet.toInteger(this.alignment);
        } else if("setLayer".equals(method)) {
            // byteValue keeps only the low eight bits of the argument.
            byte layer = ((Integer)args[0].evaluate(ctx)).byteValue();
            if(this.parent != null) {
                // Removing and re-adding moves this container into the new layer's list, last, so
                // it is topmost there; its tag is dropped and registered again along the way.
                this.parent.removeChild(this);
                this.alignment = layer;
                this.parent.addChild(this);
            } else {
                this.alignment = layer;
            }

            return null;
        } else if("getX".equals(method)) {
            return UMidlet.toInteger(this.getX());
        } else if("setX".equals(method)) {
            int x = ((Integer)args[0].evaluate(ctx)).intValue();
            this.posX = x;
            return null;
        } else if("getY".equals(method)) {
            return UMidlet.toInteger(this.getY());
        } else if("setY".equals(method)) {
            int y = ((Integer)args[0].evaluate(ctx)).intValue();
            this.posY = y;
            return null;
        } else if("getWidth".equals(method)) {
            return UMidlet.toInteger(this.width);
        } else if("setWidth".equals(method)) {
            int newWidth = ((Integer)args[0].evaluate(ctx)).intValue();
            this.width = newWidth;
            return null;
        } else if("getHeight".equals(method)) {
            return UMidlet.toInteger(this.height);
        } else if("setHeight".equals(method)) {
            int newHeight = ((Integer)args[0].evaluate(ctx)).intValue();
            this.height = newHeight;
            return null;
        } else if("setShow".equals(method)) {
            boolean show = ((Boolean)args[0].evaluate(ctx)).booleanValue();
            this.visible = show;
            return null;
        } else if("isShow".equals(method)) {
            // Returns the shared TRUE and FALSE constants, the same instances setScrollable
            // compares against.
            return this.visible?UMidlet.TRUE:UMidlet.FALSE;
        } else if("get".equals(method)) {
            // A tag not present gives null.
            return this.findChild(args[0].evaluate(ctx));
        } else if("getColorBack".equals(method)) {
            return UMidlet.toInteger(this.bgColor);
        } else if("setColorBack".equals(method)) {
            int color = ((Integer)args[0].evaluate(ctx)).intValue();
            this.bgColor = color;
            return null;
        } else if("cleanGraphic".equals(method)) {
            // Without a canvas the recorded drawing is discarded; with one the image keeps its
            // content and only a rectangle outline is drawn in the current color.
            if(this.canvasImage == null) {
                this.drawOps = null;
            } else {
                this.canvasGraphics.drawRect(0, 0, this.width, this.height);
            }

            return null;
        } else if("drawLine".equals(method)) {
            // Arguments are evaluated now, so the recorded operation keeps this call's values
            // rather than those at a later paint.
            this.addDrawOp(new CallResult((byte)1, evalArgs(ctx, args)));
            return null;
        } else if("setColor".equals(method)) {
            this.addDrawOp(new CallResult((byte)2, evalArgs(ctx, args)));
            return null;
        } else if("drawRect".equals(method)) {
            this.addDrawOp(new CallResult((byte)3, evalArgs(ctx, args)));
            return null;
        } else if("fillRect".equals(method)) {
            this.addDrawOp(new CallResult((byte)4, evalArgs(ctx, args)));
            return null;
        } else if("drawArc".equals(method)) {
            this.addDrawOp(new CallResult((byte)5, evalArgs(ctx, args)));
            return null;
        } else if("fillArc".equals(method)) {
            this.addDrawOp(new CallResult((byte)6, evalArgs(ctx, args)));
            return null;
        } else if("newCanvas".equals(method)) {
            // The image is sized from the current width and height, which must both be positive;
            // MIDP fills a new mutable image white.
            this.canvasImage = Image.createImage(this.width, this.height);
            this.canvasGraphics = this.canvasImage.getGraphics();
            // 16777215 is 0xFFFFFF, white; it is the fill paint falls back to after removeCanvas.
            this.bgColor = 16777215;
            return null;
        } else if("getID".equals(method)) {
            return this.tag;
        } else if("setID".equals(method)) {
            // Returns the new tag; the parent's table still maps the old tag to this container.
            return this.tag = args[0].evaluate(ctx);
        } else if("removeCanvas".equals(method)) {
            // Later drawing goes back to being recorded, and the image content is lost.
            this.canvasImage = null;
            return null;
        } else if("onEvent".equals(method)) {
            String handler = args[0].evaluate(ctx).toString();
            this.eventHandler = handler;
            return null;
        } else if("onPress".equals(method)) {
            // The value must be a Function; any other value throws ClassCastException to the
            // caller.
            this.onPressHandler = (Function)args[0].evaluate(ctx);
            return null;
        } else if("onUp".equals(method)) {
            this.onUpHandler = (Function)args[0].evaluate(ctx);
            return null;
        } else if("onMove".equals(method)) {
            this.onMoveHandler = (Function)args[0].evaluate(ctx);
            return null;
        } else if("setScrollable".equals(method)) {
            // Compared by identity, so only the TRUE instance enables scrolling.
            if(args[0].evaluate(ctx) == UMidlet.TRUE) {
                // When set, the parent paints and hit-tests this container from its own origin and
                // getAbsX and getAbsY keep climbing past it; when clear, its position is taken
                // from the screen origin.
                this.enabled = true;
            } else {
                this.enabled = false;
            }

            return null;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Evaluates each argument once, in order, into a new array of the same length.
     */
    private static Object[] evalArgs(Context ctx, Expression[] args) {
        Object[] values = new Object[args.length];

        for(int i = 0; i < args.length; ++i) {
            values[i] = args[i].evaluate(ctx);
        }

        return values;
    }
}
