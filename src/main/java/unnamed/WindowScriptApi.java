/*
 * Exposes operations of a SoftKeyScreen page to scripts through callMethod, which dispatches on
 * the method name. Most branches resolve their arguments with script.resolve, build widgets such
 * as ItemRow, LinkText and ImageWidget, append a row to the page and then call page.step. Others
 * look up widgets by id, show alert or confirm dialogs, request resource data, trigger vibration,
 * or record drawing commands in the script context. An unknown name throws
 * IllegalArgumentException.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

public final class WindowScriptApi implements Scriptable {
    private SoftKeyScreen page;

    public WindowScriptApi(SoftKeyScreen page) {
        this.page = page;
    }

    public final Object callMethod(ScriptContext script, String name, Expression[] parameters) {

        if ("doTact".equals(name)) {
            // doTact advances the shared SoftKeyScreen instance before stepping this page, which
            // need not be the same object.
            SoftKeyScreen.instance.tick();
            page.step();
            return null;
        } else if ("getChild".equals(name)) {
            Integer id = (Integer) script.resolve(parameters[0]);
            Widget w = page.findById(id, true);
            // A missing id yields NullValue.NULL rather than Java null, so the script receives its
            // own null value.
            if (w != null) {
                return w;
            } else {
                return NullValue.NULL;
            }
        } else if ("addString".equals(name)) {
            String str = script.resolve(parameters[0]).toString();
            // Each appended string gets a new row of its own, and page.step runs after every
            // change to the row list.
            ItemRow row = new ItemRow(0, true);
            LinkText text = new LinkText(Theme2.DEFAULT, str, 0, Widget.smallFont);
            row.addItem(text);
            page.getRows().addElement(row);
            page.step();
            return null;
        } else if ("add3Link".equals(name)) {
            String str1 = script.resolve(parameters[0]).toString();
            String str2 = script.resolve(parameters[1]).toString();
            String str3 = script.resolve(parameters[2]).toString();
            ItemRow row = new ItemRow(0, true);
            LinkText text1 = new LinkText(Theme2.DEFAULT, str1, 0, Widget.smallFont);
            // Activating the link runs addString with the link's own text, quoted as a string
            // literal (a quote in it escaped), which appends it as a new row.
            text1.setLink("script:window.addString('" + TextStyle.replaceAll(str1, "'", "\\'") + "')");
            // Each link text is parented to the page as well as placed in the row.
            text1.setParent(this.page);
            LinkText text2 = new LinkText(Theme2.DEFAULT, str2, 0, Widget.smallFont);
            text2.setLink("script:window.addString('" + TextStyle.replaceAll(str2, "'", "\\'") + "')");
            text2.setParent(this.page);
            LinkText text3 = new LinkText(Theme2.DEFAULT, str3, 0, Widget.smallFont);
            text3.setLink("script:window.addString('" + TextStyle.replaceAll(str3, "'", "\\'") + "')");
            text3.setParent(this.page);
            row.addItem(text1);
            row.addItem(text2);
            row.addItem(text3);
            page.getRows().addElement(row);
            page.step();
            return null;
        } else if ("createImage".equals(name)) {
            Integer state = (Integer) script.resolve(parameters[0]);
            String id = script.resolve(parameters[1]).toString();
            String scriptSource = script.resolve(parameters[2]).toString();
            // The widget is returned without being added to the page; a script can place it with
            // addComponent or add3Components.
            ImageWidget iw = new ImageWidget(Theme2.DEFAULT, id, scriptSource, 0, 0, 23, 23, 23, 23);
            iw.setState(state.intValue());
            return iw;
        } else if ("addComponent".equals(name)) {
            Widget item = (Widget) script.resolve(parameters[0]);
            ItemRow row = new ItemRow(0, true);
            row.addItem(item);
            item.setParent(this.page);
            page.getRows().addElement(row);
            page.step();
            return null;
        } else if ("add3Components".equals(name)) {
            Widget item1 = (Widget) script.resolve(parameters[0]);
            Widget item2 = (Widget) script.resolve(parameters[1]);
            Widget item3 = (Widget) script.resolve(parameters[2]);
            ItemRow row = new ItemRow(0, true);
            row.addItem(item1);
            row.addItem(item2);
            row.addItem(item3);
            item1.setParent(this.page);
            item2.setParent(this.page);
            item3.setParent(this.page);
            page.getRows().addElement(row);
            page.step();
            return null;
        } else if ("changeImage".equals(name)) {
            Integer id = (Integer) script.resolve(parameters[0]);
            String newImageID = script.resolve(parameters[1]).toString();
            Widget w = page.findById(id, true);
            if (w != null) {
                // The found widget is cast to ImageWidget; an id that matches no widget changes
                // nothing.
                ImageWidget image = (ImageWidget) w;
                image.setImageId(newImageID);
            }
            return null;
        } else if ("setFocus".equals(name)) {
            Integer id = (Integer) script.resolve(parameters[0]);
            this.page.focusById(id);
            return null;
        } else if ("setGroupVisible".equals(name)) {
            // For the second argument, any nonzero integer makes the group visible and zero hides
            // it.
            this.page.setGroupVisible(((Integer) script.resolve(parameters[0])).intValue(),
                    ((Integer) script.resolve(parameters[1])).intValue() != 0);
            return null;
        } else if ("alert".equals(name)) {
            // With one argument the alert gets 0 as its second value; a second script argument
            // replaces it.
            if (parameters.length == 1) {
                Widget.display.alert(script.resolve(parameters[0]).toString(), 0, null, null);
            } else {
                Widget.display.alert(script.resolve(parameters[0]).toString(), ((Integer) script.resolve(parameters[1])).intValue(), null, null);
            }
            return null;
        } else if ("confirm".equals(name)) {
            // parameters[0] is the message, and parameters[1] and [2] become actions prefixed with
            // "confirm:" on the two buttons passed to the alert.
            Vector vec = new Vector();
            ScriptButton rb = new ScriptButton(this.page.getOwner(), "\ufffd\ufffd", 0, 100);
            rb.setAction("confirm:" + script.resolve(parameters[1]).toString());
            vec.addElement(rb);
            ScriptButton lb = new ScriptButton(this.page.getOwner(), "\ufffd\ufffd\ufffd", 0, 100);
            lb.setAction("confirm:" + script.resolve(parameters[2]).toString());
            vec.addElement(lb);
            Widget.display.alert(script.resolve(parameters[0]).toString(), 0, vec, null);
            return null;
        } else if ("playSound".equals(name)) {
            // Passes the resolved name to the shared ResourceStore's requestData.
            ResourceStore.getInstance().requestData(script.resolve(parameters[0]).toString());
            return null;
        } else if ("vibrate".equals(name)) {
            UMidlet.instance.vibrate((Integer) script.resolve(parameters[0]));
            return null;
        } else if ("cleanGraphic".equals(name)) {
            // These branches use the same drawing codes as GraphicElement, but commands go to the
            // script context through addDrawable, and cleanGraphic clears them with
            // clearDrawables.
            script.clearDrawables();
            return null;
        } else if ("drawLine".equals(name)) {
            script.addDrawable(new DrawCommand((byte) 1, evaluateArgs(script, parameters)));
            return null;
        } else if ("setColor".equals(name)) {
            script.addDrawable(new DrawCommand((byte) 2, evaluateArgs(script, parameters)));
            return null;
        } else if ("drawRect".equals(name)) {
            script.addDrawable(new DrawCommand((byte) 3, evaluateArgs(script, parameters)));
            return null;
        } else if ("fillRect".equals(name)) {
            script.addDrawable(new DrawCommand((byte) 4, evaluateArgs(script, parameters)));
            return null;
        } else if ("drawArc".equals(name)) {
            script.addDrawable(new DrawCommand((byte) 5, evaluateArgs(script, parameters)));
            return null;
        } else if ("fillArc".equals(name)) {
            script.addDrawable(new DrawCommand((byte) 6, evaluateArgs(script, parameters)));
            return null;
        }
        throw new IllegalArgumentException("No method " + name + " in class " + getClass().getName());
    }

    /**
     * Resolves every argument once, at call time, so a recorded command keeps those values even if
     * script variables are reassigned later.
     */
    private static Object[] evaluateArgs(ScriptContext script, Expression[] exprs) {
        Object[] values = new Object[exprs.length];

        for (int i = 0; i < exprs.length; ++i) {
            values[i] = script.resolve(exprs[i]);
        }

        return values;
    }
}
