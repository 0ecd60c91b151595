package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import uclient.Main.UMidlet;

public class TextFieldItem extends Item implements CommandListener {
    private String displayText;
    private String text;
    private int visibleWidth;
    // Indicates how many characters the input can contain
    private int maxLength;
    private int inputFlags;
    protected TextBox textBox = null;
    private static Display display = null;
    private static Displayable previousScreen = null;
    /**
     * Commands are static, so every text field's TextBox shares the same two Command objects.
     */
    private static Command cancelCommand = new Command(UMidlet.texts[4], 3, 1);
    protected static Command okCommand = new Command(UMidlet.texts[3], 4, 1);
    private Font font = defaultFont;

    
    public TextFieldItem(Theme theme, String text, int maxLength, int inputFlags, int width) {
        int borderWidth, borderHeight;
        // The text is cut to maxLength because the TextBox is created with that capacity.
        if (text.length() > maxLength)
            text = text.substring(0, maxLength);
        // Without both border images a fixed 6 px border is assumed. Otherwise the larger of the
        // normal and focused borders is used, so the size does not change on focus.
        if (theme.borderImage == null || theme.focusedBorderImage == null) {
            borderWidth = 6;
            borderHeight = 6;
        } else {
            int focusedWidth = theme.focusedBorderImage.getLeftWidth() + theme.focusedBorderImage.getRightWidth();
            int normalWidth = theme.borderImage.getLeftWidth() + theme.borderImage.getRightWidth();
            borderWidth = Math.max(normalWidth, focusedWidth);
            int normalHeight = theme.borderImage.getTopHeight() + theme.borderImage.getBottomHeight();
            int focusedHeight = theme.focusedBorderImage.getTopHeight() + theme.focusedBorderImage.getBottomHeight();
            borderHeight = Math.max(normalHeight, focusedHeight);
        }
        
        int padding = 2;
        borderWidth = borderWidth + padding;
        borderHeight = borderHeight + padding;
        
        // With the default border: 6 + 2 = 8 and the minimum is 8 + 4 + 10 = 22, which leaves
        // visibleWidth = 22 - 8 - 4 = 10 px for text.
        int minimumWidth = borderWidth + 4 + 10;
        if (width < minimumWidth) {
            width = minimumWidth;
        }
        
        super.width = width;
        super.height = font.getHeight() + borderHeight;
        this.visibleWidth = width - borderWidth - 4;
        this.text = text;
        this.maxLength = maxLength;
        this.inputFlags = inputFlags;
        super.theme = theme;
        
        this.updateDisplayText();
        this.textBox = new TextBox(UMidlet.texts[5], text, maxLength, inputFlags);
        this.textBox.addCommand(okCommand);
        this.textBox.addCommand(cancelCommand);
        this.textBox.setCommandListener(this);
    }
    
    private void updateDisplayText() {
        // Password fields show one '*' per character, so their length stays visible but their
        // content does not.
        if ((this.inputFlags & TextField.PASSWORD) != 0) {
            StringBuffer stringbuffer = new StringBuffer();
            for (int l = text.length(); l > 0; l--)
                stringbuffer.append('*');

            displayText = stringbuffer.toString();
        } else {
            displayText = text;
        }
        displayText = wrapText(displayText, font, visibleWidth, false);
    }
    
    /**
     * display and previousScreen are static and set in activate, so only the most recently
     * activated field returns correctly.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (displayable == textBox) {
            if (cmd == okCommand) {
                // Only OK copies the edited string back. On cancel the edit is discarded, and
                // activate reloads the box from text next time.
                this.text = this.textBox.getString();
                this.updateDisplayText();
                display.setCurrent(previousScreen);
            } else if (cmd == cancelCommand) {
                display.setCurrent(previousScreen);
            }
            // Full screen mode is restored after either command, since the TextBox screen replaced
            // the canvas.
            platform.setFullScreenMode(true);
        }
    }
    
    public final String getText() {
        return text;
    }
    
    public final void setText(String text) {
        if (text.length() > maxLength)
            text = text.substring(0, maxLength);
        this.text = text;
        this.updateDisplayText();
    }
    
    public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
        // A 1 px margin is left on every side, so the drawn area is width - 2 by height - 2.
        x++;
        y++;

        int w = width - 2;
        int h = height - 2;

        boolean focused = state != 0;

        int textY;
        int textX;

        if (theme.borderImage == null || theme.focusedBorderImage == null) {
            int outerColor = focused ? theme.focusedOuterBorderColor : theme.outerBorderColor;
            int innerColor = focused ? theme.focusedInnerBorderColor : theme.innerBorderColor;
            int middleColor = focused ? theme.focusedMiddleBorderColor : theme.middleBorderColor;
            int fillColor = focused ? theme.focusedFillColor : theme.fillColor;
            
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
            g.setColor(outerColor);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(innerColor);
            g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
            g.setColor(middleColor);
            g.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
            // Three nested rectangles take 3 px, so text starts inside them.
            x += 3;
            y += 3;
            textX = x;
            textY = y;
        } else {
            NineSliceImage border;
            if (focused) {
                border = theme.focusedBorderImage;
            } else {
                border = theme.borderImage;
            }

            border.draw(g, x, y, w, h);
            // The larger left inset of the two images is used, so the text does not shift when
            // focus switches images.
            int borderLeftOffset = Math.max(theme.borderImage.getLeftWidth(), theme.focusedBorderImage.getLeftWidth());
            
            textY = y + (h - font.getHeight()) / 2;
            textX = x + borderLeftOffset;
        }

        g.setFont(font);
        g.setColor(theme.textColor);
        g.drawString(displayText, textX + 2, textY, Graphics.TOP|Graphics.LEFT);
    }
    
    public final boolean isSelectable() {
        return true;
    }
    
    public final int onKey(int key) {
        return key;
    }
    
    public final int getItemType() {
        return 8;
    }
    
    public final void activate() {
        TextFieldItem textFieldItem = this;
        textFieldItem.textBox.setString(textFieldItem.text);
        display = UMidlet.display;
        previousScreen = display.getCurrent();
        display.setCurrent(textFieldItem.textBox);
        textFieldItem.getScreen().releasePressed();
    }
    
    public final int getOffset() {
        return 0;
    }
    
    public final int getHeight() {
        return height;
    }
    
    /**
     * Only shrinks. The border part (width - visibleWidth) stays fixed, and a width too small for
     * any text is ignored.
     */
    public final void setWidth(int i) {
        if (width <= i) {
            return;
        }
        int txt = width - visibleWidth;
        i = i - txt;
        if (i <= 0) {
            return;
        }
        visibleWidth = i;
        width = i + txt;
        updateDisplayText();
    }
    
    public final int getPreferredWidth() {
        // Borders plus room for "..." only, so the field can shrink to a truncated display.
        return (width - visibleWidth) + font.stringWidth("...");
    }
    
    protected final boolean onPointer(int x, int y) {
        return containsPoint(x, y);
    }
}
