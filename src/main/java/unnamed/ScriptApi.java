/*
 * Carries out script calls against a menu panel and the device display. invoke selects the
 * operation by a precomputed hash of the method name and evaluates only the argument expressions
 * that operation reads, in the order it reads them. Some operations change the panel: they set
 * text, add containers, move focus or look up widgets by id. Others show dialogs or vibrate. One
 * group evaluates all arguments and posts a CallResult with a distinguishing byte code to the
 * context.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

public final class ScriptApi implements Dispatchable {
    private ClockedMenuPanel panel;

    public ScriptApi(ClockedMenuPanel p) {
        panel = p;
    }

    /**
     * hash selects the operation; an unknown hash throws IllegalArgumentException. Unless a case returns
     * a value, the result is null.
     */
    public final Object invoke(Context ctx, String name, int hash, Expression[] args) {
        switch (hash) {
            case -1888735685: {
                Display.getInstance().fetch(2, ctx.eval(args[0]).toString());
                break;
            }
            case -1675005045: {
                // The first argument must evaluate to an Integer, otherwise the cast throws
                // ClassCastException.
                Integer id = (Integer) ctx.eval(args[0]);
                String text = ctx.eval(args[1]).toString();
                Widget widget;
                // A missing widget, or one that is not a TextBlock, is silently skipped.
                if ((widget = panel.findWidget(id.intValue(), true)) instanceof TextBlock) {
                    ((TextBlock) widget).setText(text);
                }
                break;
            }
            case -1640390027:
                // Only a value equal to UMidlet.TRUE counts as true; any other value, including a
                // string, gives false.
                panel.setKeyEntry((Integer) ctx.eval(args[0]),
                        UMidlet.TRUE.equals(ctx.eval(args[1])));
                break;
            case -1537808036: {
                Widget widget = (Widget) ctx.eval(args[0]);
                // The evaluated widget is wrapped in a new container before being appended to the
                // panel's item list.
                Container box = new Container((byte) 0, true);
                box.add(widget);
                widget.setParent(panel);
                panel.getItems().addElement(box);
                break;
            }
            case -1326942519:
                // Refreshes the static shared panel instance, not the panel field.
                ClockedMenuPanel.instance.refresh();
                break;
            case -854820401:
                // The posting cases differ only in their byte code (1 to 6), and each carries
                // every argument evaluated left to right.
                ctx.post(new CallResult((byte) 6, evalArgs(ctx, args)));
                break;
            case -827125928:
                ctx.post(new CallResult((byte) 1, evalArgs(ctx, args)));
                break;
            case -826951352:
                ctx.post(new CallResult((byte) 3, evalArgs(ctx, args)));
                break;
            case -729134585:
                ctx.post(new CallResult((byte) 4, evalArgs(ctx, args)));
                break;
            case -514107969: {
                Integer id = (Integer) ctx.eval(args[0]);
                String title = ctx.eval(args[1]).toString();
                String body = ctx.eval(args[2]).toString();
                TextBlock block;
                (block = new TextBlock(null, themeOrDefault(), title, body, 0, 0, 23, 23, 23, 23)).setId((short) id.intValue());
                return block;
            }
            case 854034: {
                String text = ctx.eval(args[0]).toString();
                Container container = new Container((byte) 0, true);
                container.add(LabelItem.create(null, themeOrDefault(), text, 0, Widget.font));
                panel.getItems().addElement(container);
                break;
            }
            case 92899676:
                // With one argument the dialog gets 0 as its second parameter; with two, the
                // second argument must be an Integer.
                if (args.length == 1)
                    Widget.canvas.showDialog(ctx.eval(args[0]).toString(), 0, null, null);
                else
                    Widget.canvas.showDialog(ctx.eval(args[0]).toString(), ((Integer) ctx.eval(args[1])).intValue(), null,
                            null);
                break;
            case 451310959:
                UMidlet.display.vibrate((Integer) ctx.eval(args[0]));
                break;
            case 951117504: {
                Vector buttons = new Vector();
                LabeledTextItem yes;
                (yes = new LabeledTextItem(panel.getTheme(), "\u0414\u0430", 0, 100))
                        .setUrl(new StringBuffer().append("confirm:").append(ctx.eval(args[1]).toString()).toString());
                LabeledTextItem no;
                (no = new LabeledTextItem(panel.getTheme(), "\u041d\u0435\u0442", 0, 100))
                        .setUrl(new StringBuffer().append("confirm:").append(ctx.eval(args[2]).toString()).toString());
                buttons.addElement(yes);
                buttons.addElement(no);
                Widget.canvas.showDialog(ctx.eval(args[0]).toString(), 0, buttons, null);
                break;
            }
            case 1389555745:
                ctx.post(new CallResult((byte) 2, evalArgs(ctx, args)));
                break;
            case 1392317846: {
                Integer id = (Integer) ctx.eval(args[0]);
                panel.setFocus(id.intValue());
                break;
            }
            case 1473578506:
                return UMidlet.toInteger(Metrics.softKeyHeight());
            case 1875222623:
                // The recorded drawing is cleared and the call returns null.
                ctx.clearDrawOps();
                return null;
            case 1912970862:
                ctx.post(new CallResult((byte) 5, evalArgs(ctx, args)));
                break;
            case 1950456678: {
                Integer id = (Integer) ctx.eval(args[0]);
                Widget widget;
                // A missing widget yields Undefined.VALUE rather than null, so the script receives
                // its undefined value.
                if ((widget = panel.findWidget(id.intValue(), true)) != null)
                    return widget;
                return Undefined.VALUE;
            }
            default:
                throw new IllegalArgumentException();
        }
        return null;
    }

    /**
     * Evaluates every argument in order into a new array; no arguments give an empty array.
     */
    private static Object[] evalArgs(Context ctx, Expression[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = ctx.eval(args[i]);
        }
        return values;
    }

    /**
     * Falls back to Theme.defaultTheme when the panel has no theme.
     */
    private Theme themeOrDefault() {
        if (panel.getTheme() != null) {
            return panel.getTheme();
        }
        return Theme.defaultTheme;
    }
}
