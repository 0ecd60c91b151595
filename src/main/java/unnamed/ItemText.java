package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Represents a block of rich text
 * laid out as LabelItem and TextBlock items
 */
public final class ItemText {

    /** Text renderer to which we append pages of lines */
    private Layout renderer = null;
    /** Given markup of segment */
    private String html = null;
    /** Style used */
    private Theme style;
    /** Segmented text to which we break the supplied markup */
    private Vector segments = new Vector();
    /** Visual items created from the segments */
    private Vector items;
    /** Index of the selected item */
    private int selectedIndex = -1;
    /** Id given to every item */
    private short id;
    /** Font size indexes read by TextStyle.buildFont */
    static int defaultSize = 0;
    static int minSize = 0;
    /**
     * Sets index of selected text line.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index; }
    /**
     * Gets index of selected text line.
     */
    public final int getSelectedIndex() {
        return selectedIndex; }
    /**
     * Image attributes set by parseAttributes, where -1 means not given; they are reset at every
     * img tag.
     */
    private String imageSrc = null;
    private int cropX = -1;
    private int cropY = -1;
    private int cropWidth = -1;
    private int cropHeight = -1;
    private int imageWidth = -1;
    private int imageHeight = -1;
    private int borderWidth = -1;

    /**
     * color, fontSize and link are parser state kept in fields because parseAttributes sets them.
     */
    private int color;
    /**
     * 8 equals Font.SIZE_SMALL, and the closing font tag resets fontSize to it.
     */
    private int fontSize = 8;
    private String link = null;
    
    /**
     * Constructor. 
     * @param id Id of the items
     * @param html HTML markup to import
     * @param style Style to use
     */
    public ItemText(int id, String html, Theme style) {
        // There is no renderer yet, so layout waits for attach.
        this.id = (short) id;
        this.style = style;
        this.renderer = null;
        this.html = html;
        parseHtml();
    }

    /**
     * Constructor. Performs layout on construction.
     */
    public ItemText(int id, String html, Theme style, Layout renderer) {
        this.id = (short) id;
        this.html = html;
        this.renderer = renderer;
        this.style = style;
        parseHtml();
        // renderer must be non-null, because layoutAll hands every widget to it.
        layoutAll();
    }

    /**
     * Releases the list of visual items.
     */
    public final void clearItems() {
        // After this, attach lays the text out again from the segments.
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
    }

    /**
     * Attaches the items to the given renderer,
     * laying them out first if there are none yet.
     */
    public final void attachTo(Layout renderer) {
        // With no items yet, this is a first layout against the given renderer. Otherwise the
        // existing items are added to the renderer passed in, and this.renderer stays unchanged.
        if (items == null) {
            this.renderer = renderer;
            layoutAll();
            return; }
        // On its normal return, parseHtml always leaves at least one run, so the first run is read
        // without a size check.
        int currLine = 0;
        int count = items.size();
        Object item;
        // start with first line number to be met
        TextRun run = (TextRun) segments.elementAt(
                currLine);
        for (int c = 0; c < count; c++) {
            item = items.elementAt(c);
            // Before the first widget of each run, the same alignment or row start as in layoutAll
            // is replayed, so rows come out as in the first layout.
            if (run.firstItem == item) {
                // 32 center, 64 right, 128 left, 16 break, 1 paragraph
                if (run.hasStyle(32)) {
                    renderer.setAlign((byte) 2);
                } else if (run.hasStyle(64)) {
                    renderer.setAlign((byte) 1);
                } else if (run.hasStyle(128)) {
                    renderer.setAlign((byte) 0);
                } else if (run.hasStyle(16)
                || run.hasStyle(1)) {
                    renderer.add(null);
                }
                // there are now potentially new 
                // relevant text runs that come anew
                currLine = currLine + 1;
                // add for breaking the line 
                // avoiding aArrayIndexOutOfBounds exception
                // 'run' thus on its way out
                if (currLine < segments.size()) {
                    run = (TextRun) segments.elementAt(
                            currLine); }
            }
            renderer.add((Widget) item);
        }
    }
    
    /**
     * Computes maximum word width of contents.
     */
    public final int getMaxWidth() {
        int wordWidth;
        int maxW = 0;
        int count = this.segments.size();
        for (int c = 0; c < count; c++) {
            TextRun run = (TextRun)
                    segments.elementAt(c);
            // An image run counts as one unbreakable word of its width.
            if (run.hasDimensions()) {
                int runW = 0;
                // A negative width means the image's own width is used, loaded by name from the
                // run text, with the shared background image as fallback when loading gives null.
                if (run.getWidth() < 0) {
                    Image draw = Display.
                            getInstance().get(run.getText(), null);
                    if (draw == null) {
                        draw = Display.
                                getInstance().getFallback(); }
                    runW = draw.getWidth();
                } else {
                    runW = run.getWidth();
                }
                if (runW > maxW) {
                    maxW = runW;
                }
                continue; }
            // Words split as in layoutSegment: a word ends just after a space, ',', '.', '!' or
            // '?', which stays in the word. For example, "Hi, you" gives "Hi,", " " and "you".
            String text = run.text;
            Font font = run.font;
            int end;
            String word;
            int substr = 0;
            int length = text.length();
            while (substr < length) {
                end = (length);
                for (int i = substr; i < length; i++) {
                    char letter = text.charAt(i);
                    if (letter == ' ' || letter == ','
                            || letter == '.' || letter == '!'
                            || letter == '?') {
                        end = i + 1;
                        break; } }
                word = text.substring(substr, end);
                wordWidth = font.stringWidth(word);
                substr = end;
                // handle maximum word width
                if (wordWidth > maxW) {
                    maxW = wordWidth; }
            }
        }
        return maxW;
    }
    
    /**
     * Computes width of the widest line of contents.
     */
    public final int getTotalWidth() {
        // Worked example: "ab" (10 px), then a break run "cde" (15 px), then plain "f" (5 px) give
        // rows of 10 and 20, so the result is 20.
        int w = 0;
        int maxW = 0;
        int count = this.segments.size();
        for (int c = 0; c < count; c++) {
            TextRun run = (TextRun)
                    segments.elementAt(c);
            // Images widen the current row and never start a new one here, whatever their line
            // bits.
            if (run.hasDimensions()) {
                if (run.getWidth() < 0) {
                    Image draw = Display.
                            getInstance().get(run.getText(), null);
                    if (draw == null) {
                        draw = Display.
                                getInstance().getFallback(); }
                    w = w + draw.getWidth();
                } else {
                    w = w + run.getWidth();
                }
                continue; }
            // 16 line break, 1 paragraph
            if (run.hasStyle(16)) {
                if (w > maxW) {
                    maxW = w; }
                w = run.font.stringWidth(run.text);
            } else if (run.hasStyle(1)) {
                if (w > maxW) {
                    maxW = w; }
                w = run.font.stringWidth(run.text)
                + Widget.font.stringWidth("    ");
            } else {
                w = w + run.font.stringWidth(run.text);
            }
            continue; }
        // The last row has no break after it, so it is compared here.
        if (w > maxW) {
            maxW = w; }
        return maxW;
    }
    
    /**
     * Helper method for layoutAll.
     */
    private void layoutSegment(TextRun run) {
        int startIndex = items.size();
        // a run laid out again starts at its new first widget
        run.firstItem = null;
        if (run.hasDimensions()) {
            Widget images = run.create(
                    this.style, this);
            run.firstItem = images;
            items.addElement(images);
        } else {
        int lineW;
        int maxWidth = this.renderer.getContentWidth();

        // lineW starts as the room left on the renderer's current row, so a run can continue a row
        // begun by earlier runs.
        lineW = maxWidth - this.renderer.getLastRowWidth();
        boolean isWrapping = true;
        LabelItem linkTextParent = null;
        // the pieces of a linked run, first piece first
        Vector linkPieces = new Vector();
        int start = 0;
        int end;
        LabelItem linkText;
        Font font = run.font;
        // paragraphs start with an indent
        if (run.hasStyle(1)) {
            // The indent is four spaces in Widget.font. getTotalWidth adds the same width for
            // paragraph runs, so both measures agree.
            linkText = LabelItem.create(this,
                    style, "    ", run.color, Widget.font);
            items.addElement(linkText);
            run.firstItem = linkText;
            lineW -= linkText.getWidth();
        }
        // If the whole run fits in what is left of the row, it becomes a single widget; otherwise
        // it is split into lines.
        if (lineW < font.stringWidth(run.text)) {
        int wordEnd = 0;
        int length = run.text.length();
        while (start < length) {
            wordEnd = start;
            isWrapping = true;
            do {
                end = (length);
                for (int i = wordEnd; i < length; i++) {
                    char letter = run.text.charAt(i);
                    if (letter == ' ' || letter == ','
                            || letter == '.' || letter == '!'
                            || letter == '?') {
                        end = i + 1;
                        break; } }
                // The last word of the text is reached, so the do-while checks this word and then
                // stops.
                if (end == length) {
                    isWrapping = false; }
                // The line grows word by word. The first word that would push the substring past
                // lineW stops the growth, leaving wordEnd at the last end that fit.
                if (font.substringWidth(run.text, start,
                        end - start) > lineW) {
                    break; }
                wordEnd = end;
            } while (isWrapping);
            // wordEnd still equal to start means not even the first word fit in lineW.
            if (wordEnd == start) {
                // single word does not fit, 
                // try again with maximum width
                if (lineW != maxWidth) {
                    lineW = maxWidth;
                    continue;
                }
                // did not fit even in the full width, 
                // so clip to avoid bailing loop
                end = 0;
                // find how many characters fit & clip there, one at least
                while (font.substringWidth(run.text, start, end) <= lineW) {
                    end++; }
                end = Math.max(end - 1, 1);
                linkText = LabelItem.create(this, style,
                        run.text.substring(start, start + end),
                        run.color, font);
                // Only the first piece of a linked run gets the link as its name. Every piece is
                // collected, and they share one array of the pieces after the loop.
                if (run.hasLink()) {
                    if (linkTextParent == null) {
                        linkText.setName(run.link);
                    }
                    linkPieces.addElement(linkText);
                    linkTextParent = linkText;
                }
                // run.firstItem is the first widget created for the run, which is the paragraph
                // indent when there is one. attach and relayoutFrom find where runs start by this
                // field.
                if (run.firstItem == null) {
                    run.firstItem = linkText; }
                items.addElement(linkText);
                start = start + end;
            } else {
            linkText = LabelItem.create(this, style,
                    run.text.substring(start, wordEnd),
                    run.color, font);
            if (run.hasLink()) {
                if (linkTextParent == null) {
                    linkText.setName(run.link);
                }
                linkPieces.addElement(linkText);
                linkTextParent = linkText;
            }
            if (run.firstItem == null) {
                run.firstItem = linkText; }
            items.addElement(linkText);
            start = wordEnd;
            }
            // following lines get the full width
            lineW = maxWidth;
        }
        // the pieces of one link highlight and take focus together
        if (linkPieces.size() > 1) {
            LabelItem[] pieces = new LabelItem[linkPieces.size()];
            linkPieces.copyInto(pieces);
            for (int c = 0; c < pieces.length; c++) {
                pieces[c].setChildren(pieces); }
        }
        } else {
            linkText = LabelItem.create(this, style, run.text, run.color, font);
            if (run.hasLink()) {
                linkText.setName(run.link);
            }
            items.addElement(linkText);
            if (run.firstItem == null) {
                run.firstItem = linkText; }
        }
        }
        int endIndex = items.size();
        // Only the widgets created by this call are handed to the renderer, in creation order.
        for (int c = startIndex; c < endIndex; c++) {
            Widget item = (Widget) items.elementAt(c);
            item.setId(id);
            this.renderer.add(item);
        }
    }
    
    /**
     * Create visual widgets and layout them.
     */
    private void layoutAll() {
        // initialize items if not defined
        if (items == null) {
            // Runs append to items, so a list kept from before keeps its entries.
            items = new Vector(); }
        TextRun run;
        int count = this.segments.size();
        for (int c = 0; c < count; c++) {
            run = (TextRun) this.segments.elementAt(c);
            // apply alignment or start a new row
            if (run.hasStyle(32)) {
                renderer.setAlign((byte) 2);
            } else if (run.hasStyle(64)) {
                renderer.setAlign((byte) 1);
            } else if (run.hasStyle(128)) {
                renderer.setAlign((byte) 0);
            } else if (run.hasStyle(16)
                    || run.hasStyle(1)) {
                renderer.add(null);
            }
            layoutSegment(run);
        }
    }

    /**
     * Layout again starting from given given point
     */
    public final void relayoutFrom(Widget start) {
        int startSelf = -1;
        int startOther = this.segments.size();
        int count = this.segments.size();
        TextRun run;
        // find if from this flow
        for (int c = 0; c < count; c++) {
            run = (TextRun) this.segments.elementAt(c);
            if (run.firstItem == start) {
                startSelf = c;
                break;
            }
        }
        // or should move directly
        if (startSelf < 0) {
            // start is not the first widget of any run, so the existing items from start up to
            // the next line start are handed to the renderer again without new layout. start must
            // be in items, or indexOf gives -1 and elementAt(-1) throws.
            increment: for (int c = this.items.indexOf(start); c < this.items.size(); c++) {
                Object itm = this.items.elementAt(c);
                // drop out if new line text starts
                for (int c2 = 0; c2 < count; c2++) {
                    run = (TextRun) this.segments.elementAt(c2);
                    if (run.firstItem == itm
                    && (run.hasStyle(16)
                    || run.hasStyle(1))) {
                        break increment; } }
                this.renderer.add((Widget) itm);
            }
            return;
        }
        Widget nextStart = null;
        // find new line starter from other
        for (int c = startSelf + 1; c < count; c++) {
            run = (TextRun) this.segments.elementAt(c);
            if (run.hasStyle(16)
            || run.hasStyle(1)) {
                startOther = c;
                nextStart = run.firstItem;
                break;
            }
        }
        // start must be an element of items. cutIndex is where the list is cut before runs startSelf up
        // to, but not including, startOther are laid out again.
        int itemCount = this.items.size();
        int cutIndex = this.items.indexOf(start);
        int tailIndex = this.items.indexOf(nextStart);
        // keep the items from the next line starter on,
        // or none if there is none
        if (tailIndex < 0) {
            tailIndex = itemCount; }
        Vector tail = new Vector();
        for (int c = tailIndex; c < itemCount; c++) {
            tail.addElement(items.elementAt(c));
        }
        // Worked example: items [A0, A1, B0, B1, C0], start B0 is the first widget of run 1, and
        // run 2 begins a new line with C0. Then tailIndex is 4, tail holds [C0], items shrinks to [A0,
        // A1], run 1 is laid out again and appends its new pieces, and C0 is put back last.
        items.setSize(cutIndex);
        for (int c = startSelf; c < startOther; c++) {
            layoutSegment((TextRun)
                    segments.elementAt(c));
        }
        // The saved tail goes back into items only. layoutSegment has already handed the re-laid
        // pieces to the renderer, but these saved items are not added to it here.
        for (int c = 0; c < tail.size(); c++) {
            items.addElement(tail.elementAt(c)); }
        tail.removeAllElements();
    }

    /**
     * Sets the id of the items, so that the screen finds them by it.
     */
    public final void setId(short id) {
        this.id = id;
        if (items != null) {
            for (int c = 0; c < items.size(); c++) {
                ((Widget) items.elementAt(c)).setId(id); }
        }
    }

    /**
     * Retrieves first item or null if none is present
     */
    public final Widget getFirstItem() {
        if (items == null || items.size() == 0) {
            return null; }
        return (Widget) items.elementAt(0);
    }

    /**
     * Analyse given portion of HTML-like text
     * @return 0 when done, -1 if the style bits became invalid
     */
    private int parseHtml() {
        // Set default parse values
        int position = 0;
        int parseLen = html.length();
        segments = new Vector();
        // style bits: 2 bold, 4 italic
        int styleBits = 0;
        // line bits: 1 paragraph, 8 link, 16 break,
        // 32 center, 64 right, 128 left
        int lineBreak = 0;
        int linkColor = 0;
        // default is shadow color
        color = this.style.getColor(10);
        while (position < parseLen) {
            switch (html.charAt(position)) {
                // 0x3c = '<'
                case 0x3c:
                    position++;
                    // drop out past spaces
                    position = skipSpaces(position);
                    // handle no-attribute end tags, this needn't check bounds
                    if (html.charAt(position) == '/') {
                        position++;
                        // drop out past spaces
                        position = skipSpaces(position);
                        int endPos = findWordEnd(position);
                        String ended = html.substring(
                                position, endPos).toLowerCase();
                        position = findTagEnd(endPos, '>');
                        position++;
                        if (ended.equals("b")) {
                            styleBits = TextRun.withoutFlag(styleBits,
                                    2);
                        }
                        if (ended.equals("i")) {
                            styleBits = TextRun.withoutFlag(
                                    styleBits, 4); }
                        if (ended.equals("font")) {
                            color = this.style.getColor(10);
                            fontSize = 8; }
                        if (ended.equals("a")) {
                            // Restores the color saved when the matching <a> was opened.
                            color = linkColor; }
                        if (styleBits < 0) {
                            return -1; }
                        int nextPos = html.indexOf("<", position);
                        if (nextPos == -1) {
                            // append the rest and end parsing
                            nextPos = parseLen; }
                        if (position != nextPos) {
                            TextRun run = new TextRun(
                                    html.substring(position, nextPos),
                                    null, color, fontSize);
                            // Text after an end tag gets only the style bits and no link. Pending
                            // line bits stay in lineBreak for the next run that takes them.
                            run.addStyle(styleBits);
                            run.applyFont();
                            segments.addElement(run);
                        }
                        // set end position to process next segment
                        position = nextPos;
                    } else
                    // handle start tags
                    {
                        // get split tag name
                        int tagNameEnd = findWordEnd(position);
                        String tagName = html.substring(position, tagNameEnd).toLowerCase();
                        // mark position where name ends
                        position = tagNameEnd;
                        if (tagName.equals("b")) {
                            styleBits = TextRun.withFlag(styleBits, 2); }
                        else if (tagName.equals("i")) {
                            styleBits = TextRun.withFlag(styleBits, 4); }
                        else if (tagName.equals("br")
                        || tagName.equals("p")
                        || tagName.equals("left")
                        || tagName.equals("center")
                        || tagName.equals("right")) {
                            
                            // any line break ends a segment
                            if (TextRun.hasFlag(lineBreak, 16)
                            || TextRun.hasFlag(lineBreak, 1)) {
                            TextRun lineRun = new TextRun("", link, color, fontSize);
                            lineRun.addStyle(styleBits + lineBreak);
                            lineRun.applyFont();
                            segments.addElement(lineRun); 
                            lineBreak = TextRun.withoutFlag(lineBreak, 16);
                            lineBreak = TextRun.withoutFlag(lineBreak, 1);
                            lineBreak = TextRun.withoutFlag(lineBreak, 32);
                            lineBreak = TextRun.withoutFlag(lineBreak, 64);
                            }

                            if (tagName.equals("br")) {
                                lineBreak = lineBreak + 16;
                            } else if (tagName.equals("p")) {
                                lineBreak = lineBreak + 1;
                            } else {
                                lineBreak = lineBreak + 16;
                                if (tagName.equals("center")) {
                                    lineBreak = lineBreak + 32;
                                } else if (tagName.equals("left")) {
                                    lineBreak = lineBreak + 128;
                                } else {
                                    lineBreak = lineBreak + 64; }
                            }
                            
                            // must now find the beginning of the literal line
                            
                            // empty tag ends: parse until end mark
                            position = findTagEnd(position, '>');
                            // start position for text block
                            position++;
                            int nextPos = html.indexOf("<", position);
                            if (nextPos == -1) {
                                // append the rest and end parsing
                                nextPos = parseLen; }
                            if (position != nextPos) {
                                TextRun run = new TextRun(
                                        html.substring(position, nextPos),
                                        link, color, fontSize);
                                run.addStyle(styleBits + lineBreak);
                                run.applyFont();
                                segments.addElement(run);
                                // Only the first text run after a break tag carries the break,
                                // alignment and link bits. Clearing them here keeps later runs on
                                // the same row.
                                lineBreak = 0;
                                link = null;
                                // set end position to process next segment
                                position = nextPos;
                            }
                            // This skips the shared tail below, which would search for '>' again,
                            // because this branch has already consumed the tag and its text. When
                            // no text follows, position is left on the next '<'.
                            continue;
                        } else if (tagName.equals("a")) {
                            lineBreak = lineBreak + 8;
                            // start searching for the text
                            // through attributes and their values
                            int attrStart = skipSpaces(position);
                            // drop out past the tag
                            int tagEnd = findTagEnd(attrStart, '>');
                            // find all attributes
                            String attrs = html.substring(attrStart, tagEnd);
                            
                            // remember old color
                            linkColor = color;
                            // The current color is saved in linkColor so that </a> restores it.
                            // link is set to "" just below so that an <a> without href still gives
                            // a non-null link.
                            color = style.getColor(12);
                            // will be filled by the parser
                            link = "";
                            // After this, position becomes tagEnd - 1 so the shared findTagEnd
                            // below stops on the same '>' at tagEnd. The same holds for font and
                            // img.
                            parseAttributes(attrs);
                            
                            // start position will point at the end mark
                            position = tagEnd - 1;
                        } else if (tagName.equals("font")) {
                            int attrStart = skipSpaces(position);
                            int tagEnd = findTagEnd(attrStart, '>');
                            String attrs = html.substring(attrStart, tagEnd);
                            
                            // A font tag without a color attribute falls back to the default
                            // shadow color. fontSize keeps its previous value unless a size
                            // attribute is given.
                            color = style.getColor(10);
                            
                            parseAttributes(attrs);
                            
                            // start position will point at the end mark
                            position = tagEnd - 1;
                        } else if (tagName.equals("img")) {
                            // clear out and feed new ones through the parser
                            link = null;
                            // Image fields are reset for every tag so that attributes of an
                            // earlier img never carry over.
                            imageSrc = null; // image starts empty
                            borderWidth = -1; // no border
                            imageHeight = -1; // no image height
                            imageWidth = -1; // no image width
                            cropHeight = -1; // no crop height
                            cropWidth = -1; // no crop width
                            cropY = -1; // no crop y
                            cropX = -1; // no crop x
                            // attribute starts after space char
                            int attrStart = skipSpaces(position);
                            // drop out past the tag end
                            int tagEnd = findTagEnd(attrStart, '>');
                            // find all attributes
                            String attrs = html.substring(attrStart, tagEnd);
                            parseAttributes(attrs);
                            // start position will point at the end mark
                            position = tagEnd - 1;
                            // insert a text run there
                            TextRun run = new TextRun(imageSrc, link,
                                    cropX, cropY, cropWidth, cropHeight,
                                    imageWidth, imageHeight, borderWidth);
                            // The image run takes only the line bits, not styleBits, and applyFont
                            // is not called for it.
                            run.addStyle(lineBreak);
                            // remove the break and alignment bits
                            lineBreak = TextRun.withoutFlag(lineBreak, 16);
                            // The break and alignment just taken by the image must not repeat on
                            // the text after it.
                            lineBreak = TextRun.withoutFlag(lineBreak, 1);
                            lineBreak = TextRun.withoutFlag(lineBreak, 32);
                            lineBreak = TextRun.withoutFlag(lineBreak, 64);
                            segments.addElement(run);
                            // The href belongs to the image only.
                            link = null;
                        }
                        // empty tag ends: parse until end mark
                        position = findTagEnd(position, '>');
                        // start position for text block
                        position++;
                        // take as the whole rest if not defined
                        int nextPos = html.indexOf("<", position);
                        if (nextPos == -1) {
                            // append the rest and end parsing
                            nextPos = parseLen; }
                        if (position != nextPos) {
                            TextRun run = new TextRun(
                                    html.substring(position, nextPos),
                                    link, color, fontSize);
                            run.addStyle(styleBits + lineBreak);
                            run.applyFont();
                            segments.addElement(run);
                            // As with break tags, the pending line bits and link go only to the
                            // first text run after the tag. For example, "<a href="x">go</a>"
                            // gives "go" bit 8 and the href.
                            lineBreak = 0;
                            link = null;
                            // set end position to process next segment
                            position = nextPos;
                        }
                    }
                    break;
                // This case is reached only for text before the first tag, because every other
                // branch leaves position on a '<' or at the end.
                default:
                    // do the same as for end tags
                    int nextPos = html.indexOf("<", position);
                    if (nextPos == -1) {
                        // append the rest and end parsing
                        nextPos = parseLen; }
                    if (position != nextPos) {
                        TextRun run = new TextRun(
                                html.substring(position, nextPos),
                                null, color, fontSize);
                        run.addStyle(styleBits + lineBreak);
                        run.applyFont();
                        segments.addElement(run);
                    }
                    // set end position to process next segment
                    position = nextPos; }
        }
        // add at the end if the last line break was not empty
        if (segments.size() == 0
                || lineBreak != 0) {
            TextRun run = new TextRun("", null, color, fontSize);
            run.addStyle(styleBits + lineBreak);
            run.applyFont();
            segments.addElement(run);
        }
        // free string memory
        html = null;
        return 0;
    }
    
    /**
     * Expect tag end ">", start looking 
     * immediately to the right of tag name
     */
    private int findTagEnd(int position, char endMark) {
        int parseLen = html.length();
        while (position < parseLen
                && html.charAt(position) != '>') {
            position++; }
        return position;
    }
        
    /**
     * Advance past given position, if space
     */
    private int skipSpaces(int position) {
        // Precondition: a non-space character lies at or after position, since there is no bounds
        // check.
        while (html.charAt(position) == ' ') {
            position++; }
        return position;
    }
    
    /**
     * Find "good enough" word end.
     * Move past previous char since
     * parser has already advanced at such points that a
     * word is now expected (char got from charAt)
     */
    private int findWordEnd(int start) {
        boolean rolling;
        // The loop increments first, so starting one before start makes html[start] the first
        // character tested.
        int position = start - 1;
        char letter;
        do {
            position++;
            letter = html.charAt(position);
            switch (letter) {
                case 0x2e:
                case 0x2c:
                case 0x20:
                case 0x2d:
                case 0x2b:
                case 0x3d: // '='
                case 0x40: // '@'
                case 0x2a:
                case 0x21:
                case 0x3f:
                case 0x3c: // '<'
                case 0x3e: // '>'
                case 0x2f: // '/', as in <br/>
                    rolling = true;
                    break;
                default:
                    rolling = false; }
        } while (!rolling);
        return position;
    }
    
    /**
     * As soon as we arrive to some character
     * which is not space, breaks on that last position.
     */
    private static int skipSpacesAt(String text, int position) {
        int parseLen = text.length();
        // Returns the first non-space index at or after position, or text.length() when only
        // spaces remain.
        while (position < parseLen && text.charAt(position) == ' ') {
            // reached limit
            if (++position == parseLen) {
                break; }
        }
        return position;
    }

    /**
     * Interpret attributes inside given text and
     * set internal class variables as needed.
     * Variables will then be used by the parser.
     * @param attrs String with attributes
     */
    private void parseAttributes(String attrs) {
        int attrStart = 0, attrEnd;
        char attrLetter;
        String attrName;
        String attrVal = "";
        int parseLen = attrs.length();
        while (attrStart < parseLen) {
            attrStart = skipSpacesAt(attrs, attrStart);
            if (attrStart >= parseLen) { break; }
            attrEnd = attrStart;
            // find end of attribute name
            do {
                // The name ends at the first space, '=' or punctuation mark after its first
                // letter, or at the end of attrs. For example, "data-x" yields "data" and "-x".
                attrLetter = attrs.charAt(attrEnd);
                if (attrEnd > attrStart && (attrLetter == ' ' || attrLetter == ','
                        || attrLetter == '.' || attrLetter == '!'
                        || attrLetter == '?' || attrLetter == '='
                        || attrLetter == '-' || attrLetter == '+'
                        || attrLetter == '@' || attrLetter == '*'
                        || attrLetter == '<' || attrLetter == '>')) {
                    break; }
                attrEnd++;
            } while (attrEnd != parseLen);
            // finalize attribute name parsing
            attrName = attrs.substring(attrStart, attrEnd);
            // advance past attributes name to first possible mark
            attrStart =  skipSpacesAt(attrs, attrEnd);
            // find the second one that comes right after spaces to it
            if (attrStart < parseLen && attrs.charAt(attrStart) == '=') {
                // text value might exist, advance past the mark
                attrStart++;
                // check if possibly a blank attribute; no value
                attrStart =  skipSpacesAt(attrs, attrStart);
                // value starts right after spaces
                if (attrStart < parseLen && attrs.charAt(attrStart) == '"') {
                    // advance past the opening quote
                    attrStart++;
                    attrEnd = attrStart;
                    // value is bounded by double quotes
                    char letterBound = 0x22; // '"'
                    // The value runs to the closing double quote, or to the end of attrs when the
                    // quote is unclosed. attrStart then steps past the quote.
                    do {
                        attrLetter = attrs.charAt(attrEnd);
                        if (attrLetter == letterBound) {
                            break; }
                        attrEnd++;
                    } while (attrEnd != parseLen);
                    // attribute value finalization
                    attrVal = attrs.substring(attrStart, attrEnd);
                    // start next at after this ends
                    attrStart = attrEnd + 1;
                } else {
                    // an unquoted value runs to the next space or the end of attrs
                    attrEnd = attrs.indexOf(' ', attrStart);
                    if (attrEnd < 0) {
                        attrEnd = parseLen; }
                    attrVal = attrs.substring(attrStart, attrEnd);
                    attrStart = attrEnd;
                }
            }
            // handle given attribute encountered
            if (attrName.toLowerCase().equals("href")) {
                // Attribute names are matched regardless of case; values keep their case.
                link = attrVal; }
            else
            if (attrName.toLowerCase().equals("src")) {
                imageSrc = attrVal; }
            // colors are in hex
            else
            if (attrName.toLowerCase().equals("color")) {
                // get as integer value, may fail; a leading '#' is skipped
                color = Integer.parseInt(attrVal.startsWith("#")
                        ? attrVal.substring(1) : attrVal, 16); }
            else
            {
                // get upcoming numeric value
                int intVal = 0;
                try {
                    // A value that is not a number leaves intVal at 0, so w="auto" sets imageWidth
                    // to 0.
                    intVal = Integer.parseInt(attrVal);
                } catch (NumberFormatException nfex) {
                }
                if (attrName.toLowerCase().equals("rx")) {
                    cropX = intVal; }
                else
                if (attrName.toLowerCase().equals("ry")) {
                    cropY = intVal; }
                else
                if (attrName.toLowerCase().equals("rw")) {
                    cropWidth = intVal; }
                else
                if (attrName.toLowerCase().equals("rh")) {
                    cropHeight = intVal; }
                else
                if (attrName.toLowerCase().equals("w")) {
                    imageWidth = intVal; }
                else
                if (attrName.toLowerCase().equals("h")) {
                    imageHeight = intVal; }
                else
                if (attrName.toLowerCase().equals("border")) {
                    borderWidth = intVal; }
                else
                // size 0, 1 and 2 map to the font sizes
                if (attrName.toLowerCase().equals("size")) {
                    // 8, 0 and 16 equal the lcdui Font constants SIZE_SMALL, SIZE_MEDIUM and
                    // SIZE_LARGE, so size 0 is small, 1 medium and 2 large. Other values leave
                    // fontSize unchanged.
                    if (intVal == 0) {
                        fontSize = 8; }
                    else
                    if (intVal == 1) {
                        fontSize = 0; }
                    else
                    if (intVal == 2) {
                        fontSize = 16; }
                }
            }
        }
    }

    /**
     * Tells whether the first segment starts a new line or paragraph.
     */
    public final boolean startsWithBreak() {
        // Returns true when the first run carries the break (16) or paragraph (1) bit.
        if (segments != null && segments.size() > 0) {
            TextRun run = (TextRun) segments.elementAt(0);
            if (!run.hasStyle(16) && !run.hasStyle(1)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
