/*
 * A text field whose text box gets one extra command per snippet; choosing one inserts that
 * snippet at the caret, while any other command goes to the text field's own handling. A snippet
 * code may hold the marker {#c}, which splits it into the text put before and after that point.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class ChoiceField extends TextField {
    private String[] prefixes;
    private String[] suffixes;
    private Command[] commands;

    public ChoiceField(Theme style, String label, int type, String[] snippetLabels,
                       String[] snippetCodes, int maxLength, int mode) {
        super(style, label, type, 0, maxLength, mode);
        // Copies the field's current text into the box before the snippet commands are added.
        this.textBox.setString(getText());
        // A label or code without a partner at the same index is ignored.
        int count = Math.min(snippetCodes.length, snippetLabels.length);
        this.commands = new Command[count];
        this.prefixes = new String[count];
        this.suffixes = new String[count];
        int i = 0;
        while (i < count) {
            // Type 8 is Command.ITEM, with priority 2.
            this.commands[i] = new Command(snippetLabels[i], 8, 2);
            this.textBox.addCommand(this.commands[i]);
            // For the code <b>{#c}</b> the marker sits at 3, giving the prefix <b> and, from index
            // 7, the suffix </b>.
            int injectIdx = snippetCodes[i].indexOf("{#c}");
            if (injectIdx >= 0) {
                this.prefixes[i] = snippetCodes[i].substring(0, injectIdx);
                this.suffixes[i] = snippetCodes[i].substring("{#c}".length() + injectIdx);
            } else {
                this.prefixes[i] = snippetCodes[i];
                this.suffixes[i] = "";
            }
            ++i;
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        boolean[] matched = {false};
        int matchIdx = -1;
        int i = 0;
        while (i < this.commands.length) {
            if (this.commands[i] == cmd) {
                matched[0] = true;
                matchIdx = i;
            }
            ++i;
        }
        if (matched[0]) {
            // A snippet that would not fit is refused whole: 10 characters plus a 3 character
            // prefix and a 4 character suffix need 17, so a box with maximum 16 does nothing.
            int newLen = this.textBox.size() + this.suffixes[matchIdx].length()
                        + this.prefixes[matchIdx].length();
            if (newLen > this.textBox.getMaxSize()) {
                return;
            }
            int insertPos = this.textBox.getCaretPosition();
            this.textBox.insert(this.prefixes[matchIdx], insertPos);
            if (this.suffixes[matchIdx].length() > 0) {
                // The suffix lands directly after the prefix just inserted.
                insertPos += this.prefixes[matchIdx].length();
                this.textBox.insert(this.suffixes[matchIdx], insertPos);
            }
            return;
        }
        super.commandAction(cmd, displayable);
    }
}
