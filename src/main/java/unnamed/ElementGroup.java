/*
 * Holds one layout group of elements, each a Widget or an ItemText, with a width code, flag bits,
 * fill color, content height and a LabelView, and reports the widest elements and a vertical
 * alignment code.
 */
package unnamed;

final class ElementGroup {
    Object[] elements;
    final byte widthCode;
    final byte flags;
    int contentHeight;
    int fillColor;
    LabelView node;

    ElementGroup(final Object[] elements,
                 final int widthCode, final int flags,
                 final int fillColor) {
        this.elements = elements;
        // Narrowed to byte, so only the low 8 bits are kept: 0x104 is stored as 0x04.
        this.widthCode = (byte)widthCode;
	this.flags = (byte)flags;
	this.fillColor = fillColor;
    }
    
    final int maxWidth()
    {
        int max = 0;
        // Any element that is not a Widget is cast to ItemText, so other types raise
        // ClassCastException; an empty array gives 0.
        for (int i=0,sz=elements.length;i<sz;i++) {
            int iv;
            final Object o;
            if ((o=elements[i]) instanceof Widget)
            {
                iv = ((Widget)o).getWidth();
            } else {
                iv = ((ItemText)o).getTotalWidth();
            }
            if (iv > max) max = iv;
        }
        return max;
    }
    
    /**
     * Also takes the maximum, here over preferred widths and ItemText maximum widths.
     */
    final int minWidth()
    {
        int max = 0;
        for (int i=0,sz=elements.length;i<sz;i++) {
            int iv;
            final Object o;
            if ((o=elements[i]) instanceof Widget)
            {
                iv = ((Widget)o).getPreferredWidth();
            } else
            {
                iv = ((ItemText)o).getMaxWidth();
            }
            if (iv > max) max = iv;
        }
        return max;
    }
    
    public final int verticalAlign()
    {
        // Bit 0x4 is tested first, so with both 0x4 and 0x8 set the result is 2; with neither bit
        // set it is 1.
        if ((flags & 0x4) > 0) return 2;
        if ((flags & 0x8) > 0) return 3;
        return 1;
    }
}
