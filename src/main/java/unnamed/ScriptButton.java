/*
 * A push button whose label is markup laid out in an inner ScrollPanel. The constructor sizes the
 * label from its text width, clamped between the minimum and maximum inner widths. It then adds
 * padding taken from the theme's nine-patch borders, or from defaults when those images are
 * absent. Painting draws either the chosen border image or nested colored rectangles around the
 * label. Activation either runs a "script:" action through the container's script handler or
 * dispatches the button itself, and then calls the parent's onDismiss. onResize rebuilds the label
 * panel narrower, and onChildChanged recomputes the height when the label panel changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScriptButton extends Widget implements Scriptable {
    private ScrollPanel content;
    private String action;
    private int[] counts;

    /**
     * Without a style the button is inert: paint draws nothing, isAttached is false, onResize
     * returns at once and getInnerWidth returns 0.
     */
    public ScriptButton() {
        super(0, 1);
        this.content = null;
        this.style = null;
        this.action = null;
        this.counts = null;
    }

    public ScriptButton(Theme style, String markup, int minWidth, int maxWidth) {
        super(0, 0);
        this.content = null;
        this.action = null;
        this.counts = null;
        this.style = style;
        TextFlow flow = new TextFlow(markup, style);
        int textWidth = flow.getTotalWidth();
        int hPad = 10;
        int vPad = 9;
        if (style.buttonBorder != null && style.buttonFocusBorder != null) {
            // Padding is the larger of the unfocused and focused border sums, so the size fits
            // either border.
            hPad = Math.max(style.buttonBorder.getLeftWidth() + style.buttonBorder.getRightWidth(),
                            style.buttonFocusBorder.getLeftWidth() + style.buttonFocusBorder.getRightWidth());
            vPad = Math.max(style.buttonBorder.getTopHeight() + style.buttonBorder.getBottomHeight(),
                            style.buttonFocusBorder.getTopHeight() + style.buttonFocusBorder.getBottomHeight());
        }
        // Example: with no border images, hPad is 10 + 4 = 14; for minWidth 60, maxWidth 120 and
        // text width 30, 60 - 14 = 46 exceeds 30, so the inner width is 46 and the final width is
        // 60.
        hPad += 4;
        if (minWidth - hPad > textWidth) {
            this.width = minWidth - hPad;
        } else if (maxWidth - hPad < textWidth) {
            this.width = maxWidth - hPad;
        } else {
            this.width = textWidth;
        }
        this.content = new ScrollPanel(style, this.width, 0, 2, false);
        this.content.setParent(this);
        flow.attach(this.content);
        int contentRowW = this.content.getMaxRowWidth();
        // If the laid-out rows are narrower than the minimum inner width, the panel is widened to
        // that minimum.
        if (contentRowW < minWidth - hPad) {
            this.width = minWidth - hPad;
            this.content.setWidth(this.width);
        }
        this.height = this.content.getHeight() + vPad;
        // Until here width was the inner width; it now becomes the outer width.
        this.width += hPad;
    }

    public final void setAction(String action) {
        this.action = action;
    }

    public final String getAction() {
        return this.action;
    }

    public final void paint(Graphics g, int x, int y, byte state) {
        if (this.style == null) {
            return;
        }
        boolean isFocused = (state != 0);
        int px = x + 1;
        int py = y + 1;
        int ph = this.height - 2;
        // With px = x + 1 and pw = width - 3, drawRect, which covers pw + 1 pixels, spans x + 1 to
        // x + width - 2.
        int pw = (this.width - 2) - 1;
        if (this.style.buttonBorder != null && this.style.buttonFocusBorder != null) {
            NinePatchImage border;
            if (isFocused) {
                // buttonFocusBorder is the focused border and buttonBorder the unfocused one.
                border = this.style.buttonFocusBorder;
            } else {
                border = this.style.buttonBorder;
            }
            border.draw(g, px, py, pw, ph);
            // The label is offset inside the border's left and top insets.
            this.content.paint(g,
                               px + 2 + border.getLeftWidth(),
                               py + border.getTopHeight() - 1,
                               (byte)0);
        } else {
            // Without border images, the colors come from theme fields: focused draws three nested
            // rectangles, unfocused two.
            int borderCol = isFocused ? this.style.borderColor : this.style.textStyle;
            int innerBorder = isFocused ? this.style.highlightColor : this.style.backgroundColor;
            int innerAccent = isFocused ? this.style.accentColor : this.style.focusColor;
            int bgCol = isFocused ? this.style.selectionColor : this.style.scrollTrackColor;
            g.setColor(bgCol);
            g.fillRect(px, py, pw, ph);
            g.setColor(borderCol);
            g.drawRect(px, py, pw, ph);
            g.setColor(isFocused ? innerBorder : innerAccent);
            g.drawRect(px + 1, py + 1, pw - 2, ph - 2);
            if (isFocused) {
                g.setColor(innerAccent);
                g.drawRect(px + 2, py + 2, pw - 4, ph - 4);
            }
            // The label is centered horizontally within the frame.
            this.content.paint(g,
                               px + 1 + (pw - this.content.getWidth2()) / 2,
                               py + 2 + 2,
                               (byte)0);
        }
    }

    public final boolean isAttached() {
        return this.style != null;
    }

    public final int passThrough(int key) {
        return key;
    }

    public final int getType() {
        return 2;
    }

    public final void activate() {
        // Only actions prefixed "script:" go to the script handler, with the prefix stripped; the
        // container is cast to SoftKeyScreen.
        if (this.action != null && this.action.startsWith("script:")) {
            try {
                ((SoftKeyScreen)this.getContainer()).getScriptHandler().executeScript(
                    this, this.action.substring("script:".length()));
            } catch (Exception e) {
                // Script failures are printed and shown as a message, not propagated.
                e.printStackTrace();
                Widget.display.showMessage(e.getMessage(), 0, null, null);
            }
        } else {
            this.dispatch(this);
        }
        // The parent is notified after either branch, including after a failed script.
        if (this.parent != null) {
            this.parent.onDismiss();
        }
    }

    public final void setCounts(int[] counts) {
        this.counts = counts;
    }

    public final int[] getCounts() {
        return this.counts;
    }

    public final void onChildChanged(Widget child) {
        if (child == this.content) {
            // Height is recomputed from the label panel plus vertical border padding; the fallback
            // without images is 10.
            int vPad = 10;
            if (this.style.buttonBorder != null && this.style.buttonFocusBorder != null) {
                vPad = Math.max(this.style.buttonBorder.getTopHeight() + this.style.buttonBorder.getBottomHeight(),
                                this.style.buttonFocusBorder.getTopHeight() + this.style.buttonFocusBorder.getBottomHeight());
            }
            this.height = this.content.getHeight() + vPad;
        }
    }

    public final void onResize(int width) {
        // Only shrinking is handled; equal or larger widths leave the button unchanged.
        if (this.style == null || this.width <= width) {
            return;
        }
        // Horizontal padding is measured from the current sizes rather than from the theme.
        int hPad = this.width - this.content.getWidth2();
        if (width - hPad <= 0) {
            return;
        }
        int vPad = this.height - this.content.getHeight();
        ScrollPanel newContent = new ScrollPanel(this.style, width - hPad, 0, 2, false);
        // The label's text flow is cleared and reattached to the new panel so it lays out at the
        // new width.
        Widget oldContent = this.content.getFirstChild();
        if (oldContent != null) {
            ((BaseWidget)oldContent).textFlow.clearItems();
            ((BaseWidget)oldContent).textFlow.attach(newContent);
        }
        this.content = newContent;
        this.width = width;
        // The old vertical padding is kept around the new panel's height.
        this.height = newContent.getHeight() + vPad;
    }

    public final int getInnerWidth() {
        if (this.style == null) {
            return 0;
        }
        int hPad = this.width - this.content.getWidth2();
        Widget firstChild = this.content.getFirstChild();
        if (firstChild != null) {
            // Padding plus the label flow's maximum width; when the panel has no child, the
            // button's own width is used.
            return hPad + ((BaseWidget)firstChild).textFlow.getMaxWidth();
        }
        return this.getWidth2();
    }

    public final int getBaseline() {
        return 0;
    }

    public final int getHalfHeight() {
        return this.height;
    }

    /**
     * The hit test uses the painted frame's bounds, inclusive, with x and y relative to the
     * button.
     */
    protected final boolean contains(int x, int y) {
        int px = x - 1;
        int py = y - 1;
        int ph = this.height - 2;
        int pw = (this.width - 2) - 1;
        return px >= 0 && px <= pw && py >= 0 && py <= ph;
    }

    /**
     * The button accepts no script methods and returns null for any name.
     */
    public final Object invoke(ScriptContext context, String methodName, Expression[] args) {
        return null;
    }
}
