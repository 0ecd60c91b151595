package unnamed;

final class ElementGroup {
    Object[] elements;
    final byte widthCode;
    final byte flags;
    int offset;
    int count;
    LabelView node;

    ElementGroup(final Object[] elements,
                 final int widthCode, final int flags,
                 final int count) {
        this.elements = elements;
        this.widthCode = (byte)widthCode;
	this.flags = (byte)flags;
	this.count = count;
    }
    
    final int maxWidth()
    {
        int max = 0;
        for (int i=0,sz=elements.length;i<sz;i++) {
            int iv;
            final Object o;
            if ((o=elements[i]) instanceof Widget)
            {
                final Widget w;
                iv = (w=((Widget)o)).getWidth();
            } else {
                final ItemText tf;
                iv = (tf=((ItemText)o)).getTotalWidth();
            }
            if (iv > max) max = iv;
        }
        return max;
    }
    
    final int maxHeight()
    {
        int max = 0;
        for (int i=0,sz=elements.length;i<sz;i++) {
            int iv;
            final Object o;
            if ((o=elements[i]) instanceof Widget)
            {
                final Widget w;
                iv = (w=((Widget)o)).getPreferredWidth();
            } else
            {
                final ItemText tf;
                iv = (tf=((ItemText)o)).getMaxWidth();
            }
            if (iv > max) max = iv;
        }
        return max;
    }
    
    public final int kind()
    {
        if ((flags & 0x4) > 0) return 2;
        if ((flags & 0x8) > 0) return 3;
        return 1;
    }
}
