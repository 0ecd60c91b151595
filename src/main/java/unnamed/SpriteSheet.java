/*
 * Builds animated frames out of image slices. allocFrames sizes the frame table, then initRow sets
 * each frame's timing and slot count, and setSlice or setSliceBytes fill the slots. paintContent
 * draws a frame's filled slots in slot order. Scripts can replace or clear slots at run time
 * through invoke.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet extends AnimatedImage implements MethodInvoker {
    private SpriteSlice[][] slices = null;
    
    public SpriteSheet(int width, int height, int backColor, int borderColor) {
        super(width, height, backColor, borderColor);
    }
    
    /**
     * Must run before initRow or setSlice, since it creates the table those write into; each
     * frame's row stays null until initRow.
     */
    public final void allocFrames(int count) {
        super.allocFrames(count);
        this.slices = new SpriteSlice[count][];
    }
    
    public final void initRow(int index, int duration, int nextFrame, int count) {
        super.setFrame(index, duration, nextFrame);
        this.slices[index] = new SpriteSlice[count];
    }
    
    public final void setSlice(int index, int slot, String src, int srcX, int srcY, int width, int height, int destX, int destY, boolean flipX) {
        this.slices[index][slot] = new SpriteSlice(src, srcX, srcY, width, height, destX, destY, flipX);
    }
    
    /**
     * Takes height, destX, destY and flipX as bytes and hands them to the SpriteSlice constructor
     * unchanged.
     */
    public final void setSliceBytes(int index, int slot, String src, int srcX, int srcY, int width, byte height, byte destX, byte destY, byte flipX) {
        this.slices[index][slot] = new SpriteSlice(src, srcX, srcY, width, height, destX, destY, flipX);
    }
    
    /**
     * Empty slots are skipped, and later slots are drawn over earlier ones.
     */
    public final void paintContent(Graphics g, int frame, int x, int y) {
        for (int i = 0; i < this.slices[frame].length; i++) {
            if (this.slices[frame][i] != null)
                this.slices[frame][i].draw(g, x, y);
        }
    }
    
    /**
     * Arguments are evaluated in order. Numeric ones must evaluate to Integer, while the source is
     * taken via toString. setFrameSlice always stores an unflipped slice, and an unknown method
     * name throws IllegalArgumentException.
     */
    public final Object invoke(DataSource dataSource, String methodName, Expression[] args) {
        if ("setFrameSlice".equals(methodName)) {
            int frame = (Integer)args[0].evaluate(dataSource);
            int slotIndex = (Integer)args[1].evaluate(dataSource);
            String src = args[2].evaluate(dataSource).toString();
            int srcX = (Integer)args[3].evaluate(dataSource);
            int srcY = (Integer)args[4].evaluate(dataSource);
            int width = (Integer)args[5].evaluate(dataSource);
            int height = (Integer)args[6].evaluate(dataSource);
            int destX = (Integer)args[7].evaluate(dataSource);
            int destY = (Integer)args[8].evaluate(dataSource);
            this.slices[frame][slotIndex] = new SpriteSlice(src, srcX, srcY, width, height, destX, destY, false);
            return null;
        }
        
        if ("cleanSlice".equals(methodName)) {
            int frame = (Integer)args[0].evaluate(dataSource);
            int slotIndex = (Integer)args[1].evaluate(dataSource);
            this.slices[frame][slotIndex] = null;
            return null;
        }

        // Empties every slot but keeps each frame's row and slot count, so slots can be refilled
        // without another initRow.
        if ("clean".equals(methodName)) {
            for (int i = 0; i < this.slices.length; i++) {
                for (int j = 0; j < this.slices[i].length; j++) {
                    this.slices[i][j] = null;
                }
            }
            return null;
        }
        
        throw new IllegalArgumentException();
    }
}
