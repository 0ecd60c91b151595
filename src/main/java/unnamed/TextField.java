/*
 * Shows a one-line text as a widget and edits it in the platform's TextBox. activate remembers the
 * current screen in static fields and shows the TextBox. commandAction restores that screen on OK
 * or Cancel; on OK it first copies the box's text in and, when mode bit 1 is set, passes the field
 * to the attached listener or else to the parent. updateDisplayText rebuilds the drawn text after
 * each text or width change. setValue also moves the baseline that getInitialText returns, while
 * setText and OK change only the current text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import uclient.Main.UMidlet;

public class TextField extends Widget implements CommandListener {
    /**
     * What paint draws: text masked in password mode and cut to visibleWidth.
     */
    private String displayText;
    private String text;
    /**
     * Pixels left for text; setWidth keeps width minus visibleWidth constant.
     */
    private int visibleWidth;
    // Indicates how many characters the input can contain
    private int maxLength;
    private int inputFlags;
    /**
     * Set at construction and by setValue only; setText and OK leave it alone.
     */
    private String initialText;
    // mode & 1: OK hands the field to the listener
    private int mode;
    private boolean needsResponse;
    private boolean sendsChangesOnly;
    private Attachable listener;
    protected TextBox textBox = null;
    /**
     * Shared by every field and overwritten by each activate, so OK or Cancel restores the screen
     * seen by the last activated field.
     */
    private static Display display = null;
    private static Displayable previousScreen = null;
    /**
     * Types 3 and 4 are MIDP's Command.CANCEL and Command.OK.
     */
    private static Command cancelCommand = new Command(UMidlet.messages[4], 3, 1);
    protected static Command okCommand = new Command(UMidlet.messages[3], 4, 1);
    private Font font = Widget.font;

    
    /** mode & 1: OK hands the field to the listener; & 2: it needs the server's response; & 4: only a changed text is sent. */
    public TextField(Theme theme, String text, int maxLength, int inputFlags, int width, int mode) {
        // For example, mode 5 hands the field over on OK and sends changes only, without needing a
        // response.
        this(theme, text, maxLength, inputFlags, width, mode, (mode & 2) != 0, (mode & 4) != 0);
    }

    public TextField(Theme theme, String text, int maxLength, int inputFlags, int width, int mode,
            boolean needsResponse, boolean sendsChangesOnly) {
        int borderWidth, borderHeight;
        // The MIDP TextBox rejects an initial text longer than its maximum size, so "abcdef" with
        // maxLength 4 becomes "abcd".
        if (text.length() > maxLength)
            text = text.substring(0, maxLength);
        // The wider and taller of the two skins is used so the field keeps one size whether
        // focused or not; with no skins a 6-pixel frame is assumed.
        if (theme.normalSkin == null || theme.focusedSkin == null) {
            borderWidth = 6;
            borderHeight = 6;
        } else {
            int focusedWidth = theme.focusedSkin.getBorderLeft() + theme.focusedSkin.getBorderRight();
            int normalWidth = theme.normalSkin.getBorderLeft() + theme.normalSkin.getBorderRight();
            borderWidth = Math.max(normalWidth, focusedWidth);
            int normalHeight = theme.normalSkin.getBorderTop() + theme.normalSkin.getBorderBottom();
            int focusedHeight = theme.focusedSkin.getBorderTop() + theme.focusedSkin.getBorderBottom();
            borderHeight = Math.max(normalHeight, focusedHeight);
        }
        
        int padding = 2;
        borderWidth = borderWidth + padding;
        borderHeight = borderHeight + padding;
        
        // With no skins: 6 plus padding 2 gives 8, so the minimum is 22 and visibleWidth is then
        // 22 - 8 - 4 = 10.
        int minimumWidth = borderWidth + 4 + 10;
        if (width < minimumWidth) {
            width = minimumWidth;
        }
        
        super.width = width;
        super.height = font.getHeight() + borderHeight;
        this.visibleWidth = width - borderWidth - 4;
        this.text = text;
        this.initialText = text;
        this.maxLength = maxLength;
        this.inputFlags = inputFlags;
        this.mode = mode;
        this.needsResponse = needsResponse;
        this.sendsChangesOnly = sendsChangesOnly;
        super.theme = theme;
        
        // displayText must exist before the first paint.
        this.updateDisplayText();
        // The box is built once per field and reused by every activate.
        this.textBox = new TextBox(UMidlet.messages[5], text, maxLength, inputFlags);
        this.textBox.addCommand(okCommand);
        this.textBox.addCommand(cancelCommand);
        this.textBox.setCommandListener(this);
    }
    
    private void updateDisplayText() {
        // One '*' per character, so a 5-character password shows "*****".
        if ((this.inputFlags & javax.microedition.lcdui.TextField.PASSWORD) != 0) {
            StringBuffer stringbuffer = new StringBuffer();
            for (int l = text.length(); l > 0; l--)
                stringbuffer.append('*');

            displayText = stringbuffer.toString();
        } else {
            displayText = text;
        }
        displayText = truncate(displayText, font, visibleWidth, false);
    }
    
    public void commandAction(Command cmd, Displayable displayable) {
        // Commands from any other screen are ignored.
        if (displayable == textBox) {
            if (cmd == okCommand) {
                this.text = this.textBox.getString();
                this.updateDisplayText();
                display.setCurrent(previousScreen);
            } else if (cmd == cancelCommand) {
                display.setCurrent(previousScreen);
            }
            // Runs after OK and Cancel alike, so the canvas comes back full-screen either way.
            canvas.setFullScreenMode(true);
            // Only OK hands the field on; Cancel leaves text as it was.
            if (cmd == okCommand && (mode & 1) != 0) {
                if (listener != null) {
                    listener.attach(this);
                } else {
                    notifyParent(this);
                }
            }
        }
    }
    
    public final String getText() {
        return text;
    }
    
    public final void setText(String text) {
        // Same cut as the constructor, so the TextBox can always take the text.
        if (text.length() > maxLength)
            text = text.substring(0, maxLength);
        this.text = text;
        this.updateDisplayText();
    }

    /** The text the server knows: set, it is also the text a change is measured against. */
    public final void setValue(String text) {
        setText(text);
        // Takes the already truncated text, so a later comparison with getText is made on equal
        // terms.
        this.initialText = this.text;
    }

    public final String getInitialText() {
        return initialText;
    }

    public final boolean needsResponse() {
        return needsResponse;
    }

    public final boolean sendsChangesOnly() {
        return sendsChangesOnly;
    }

    /** The listener OK hands the field to (else the screen's). */
    public final void attach(Attachable listener) {
        this.listener = listener;
    }
    
    public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
        // One-pixel margin on every side, hence w and h lose 2.
        x++;
        y++;

        int w = width - 2;
        int h = height - 2;

        boolean focused = state != 0;

        int textY;
        int textX;

        // Without skins: three nested frames in theme colours 1 to 3 (5 to 7 when focused) over
        // fill colour 4 (8), and text starting 3 pixels inside.
        if (theme.normalSkin == null || theme.focusedSkin == null) {
            int outerColor = focused ? theme.getColor(5) : theme.getColor(1);
            int innerColor = focused ? theme.getColor(6) : theme.getColor(2);
            int middleColor = focused ? theme.getColor(7) : theme.getColor(3);
            int fillColor = focused ? theme.getColor(8) : theme.getColor(4);
            
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
            g.setColor(outerColor);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(innerColor);
            g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
            g.setColor(middleColor);
            g.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
            x += 3;
            y += 3;
            textX = x;
            textY = y;
        } else {
            ColorSet border;
            if (focused) {
                border = theme.focusedSkin;
            } else {
                border = theme.normalSkin;
            }

            border.draw(g, x, y, w, h);
            // The larger left border of the two skins keeps the text from shifting when focus
            // changes.
            int borderLeftOffset = Math.max(theme.normalSkin.getBorderLeft(), theme.focusedSkin.getBorderLeft());
            
            // Centres one font line vertically inside the frame.
            textY = y + (h - font.getHeight()) / 2;
            textX = x + borderLeftOffset;
        }

        g.setFont(font);
        g.setColor(theme.getColor(10));
        g.drawString(displayText, textX + 2, textY, Graphics.TOP|Graphics.LEFT);
    }
    
    public final boolean isSelectable() {
        return true;
    }
    
    public final int handleKey(int key) {
        return key;
    }
    
    public final int getType() {
        return 8;
    }
    
    public final boolean activate() {
        TextField textFieldItem = this;
        // Reloads the current text, so edits dropped with Cancel do not reappear.
        textFieldItem.textBox.setString(textFieldItem.text);
        display = UMidlet.display;
        previousScreen = display.getCurrent();
        display.setCurrent(textFieldItem.textBox);
        textFieldItem.getPanel().releasePressed();
        return false;
    }
    
    public final int getOffset() {
        return 0;
    }
    
    public final int getHeight() {
        return height;
    }
    
    public final void setWidth(int i) {
        // Only shrinks. Width 100 with visibleWidth 88 and i 60 gives txt 12, visibleWidth 48 and
        // width 60; an i of 12 or less leaves the field as it is.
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
        // The frame part plus room for "...", the narrowest useful width.
        return (width - visibleWidth) + font.stringWidth("...");
    }
    
    protected final boolean hitTest(int x, int y) {
        return contains(x, y);
    }
}
