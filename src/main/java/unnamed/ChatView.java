/*
 * Implements a chat screen made of a message list, a one-line input and a pop-up user picker.
 * Three parallel user vectors, kept sorted by level, hold the room's users, and an optional script
 * reacts to users entering, leaving and writing through its named functions. The host attaches the
 * view to a ClockedMenuPanel through setParent, which sizes and places the three children and must
 * run before painting; setOwner must run before anything passes variables to the script. Key and
 * pointer input goes to the picker while actionsActive is set, and to the chat list and input
 * field otherwise. Each change of selection or picker state runs updateView, which refreshes the
 * enabled state and data of the attached commands before the panel redraws its soft keys, and
 * typed text and picker choices leave through canvas.postMessage and canvas.postAction.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class ChatView extends Widget implements MessageHandler, Attachable {
    /**
     * Value 2 puts the chat list above the input and appends new messages at the bottom; any other
     * value puts the input on top and prepends new messages.
     */
    private byte layoutMode = 2;
    private long roomId;
    private Hashtable variables;
    private Image charIcon;
    private Character iconChar;
    private String channelName;
    /**
     * Passed unchanged to each ChatEntry built in addMessages as its flow direction.
     */
    private byte messageType = 2;
    /**
     * A value of -1 means paint fills no background.
     */
    private int backgroundColor = -1;
    /**
     * A value of -1 makes drawText fall back to the theme's colour 10; chat entries get this value
     * as their text colour.
     */
    private int textColor = -1;
    private String statusText = "";
    
    /**
     * userIds, userNames and userLevels are parallel, so index k in each describes the same user.
     * All three are changed only while holding the userIds lock, and moveEntry keeps them ordered
     * by level, highest first.
     */
    private final Vector userIds = new Vector();
    private final Vector userNames = new Vector();
    private final Vector userLevels = new Vector();
    /**
     * User picker drawn over the chat while actionsActive is set; it is rebuilt from the user
     * vectors each time a type 12 or 14 command runs.
     */
    private final ItemList actionList;
    private final ItemList chatList;
    private final TextField inputField;
    private int[] actionListPos;
    private int[] chatListPos;
    private int[] inputPos;
    private boolean actionsActive;
    /**
     * The type 12 or 14 command that opened the picker; handleKey reads its type when a user is
     * chosen.
     */
    private Command pendingCommand;
    /**
     * Left soft key while the picker is open; commandAction treats it as a plain close.
     */
    private Command closeCommand;
    /**
     * Commands of types 10 to 16 gathered by addCommands, whose data and enabled state
     * refreshCommands keeps in step with the selected chat entry.
     */
    private Vector activeCommands = new Vector();
    /**
     * Script context from the last successful setScript. Until then it is null, so each script
     * call below fails inside its try block and is skipped.
     */
    private Context engine;
    /**
     * Returned as the right soft keys while the picker is open, as an empty set instead of the
     * null returned otherwise.
     */
    private static final Command[] NO_COMMANDS = {};
    
    public ChatView(Theme theme, Theme inputTheme, Theme listTheme, int layoutWidth, 
            int inputHeight, int inputPadding, byte layout, byte flowDirection, 
            String channel, String icon) {
        super(layoutWidth, inputHeight);
        this.theme = theme;
        channelName = channel;
        layoutMode = layout;
        messageType = flowDirection;
        
        inputField = new TextField(inputTheme, "", 255, 0, layoutWidth, 1, false, true);
        inputField.attach(this);
        inputField.setParent(this); // its activate releases the pressed chat through getPanel()
        
        chatList = new ItemList(theme, false, 10, 10, (byte) 2);
        // The inputPadding argument becomes the chat list's capacity.
        chatList.setCapacity(inputPadding);
        actionList = new ItemList(listTheme, false, 10, 10);
        
        closeCommand = new Command(-1, UMidlet.messages[2], this, null);
        
        // Only the first character of icon is used, rendered from the channel's bitmap font. The
        // font may not be loaded yet, so loadIcon can return without an image, and onMessage
        // builds it later when the font arrives.
        if (icon != null) {
            if (icon.length() > 0) {
                iconChar = new Character(icon.charAt(0));
                loadIcon(Display.getInstance().getFont(channelName, this));
            }
        }
        Display.getInstance().getFont(channelName, null);
    }
    
    /**
     * Renders iconChar into an ARGB buffer of font height by glyph width and wraps it as an image
     * with alpha. It does nothing when there is no icon character, no font yet, or a glyph of zero
     * width, and then charIcon stays as it was.
     */
    private void loadIcon(BitmapFont icons) {
        if (iconChar == null) {
            return;
        }
        if (icons == null) {
            return;
        }
        int h = icons.getHeight();
        int w = icons.charWidth(iconChar.charValue());
        if (w <= 0) {
            return;
        }
        int[] argb = new int[h * w];
        icons.renderChar(iconChar.charValue(), 0, argb, w, 0, 0, 1);
        charIcon = Image.createRGBImage(argb, w, h, true);
    }
    
    /**
     * Stores the colours and the status line for paint and recolours the entries already in the
     * chat list; entries added later pick up textColor in addMessages. The list is walked under
     * its own lock.
     */
    public final void setEvent(int bgColor, int fgColor, String text) {
        textColor = fgColor;
        backgroundColor = bgColor;
        statusText = text;
        synchronized (chatList) {
            Vector avail = chatList.getItems();
            for (int i = avail.size() - 1; i >= 0; i--) {
                ((ChatEntry) avail.elementAt(i)).setTextColor(fgColor);
            }
        }
    }
    
    /**
     * Sets the status text of every existing chat entry; unlike setEvent, it stores nothing for
     * entries added later.
     */
    public final void setTitle(String text) {
        synchronized (chatList) {
            Vector avail = chatList.getItems();
            for (int i = avail.size() - 1; i >= 0; i--) {
                ((ChatEntry) avail.elementAt(i)).setStatusText(text);
            }
        }
    }
    
    /**
     * Requires setOwner to have run first, because variables is created there. Keys and values
     * must be strings.
     */
    public final void setVariables(Hashtable vars) {
        Enumeration iter = vars.keys();
        while (iter.hasMoreElements()) {
            Object element = iter.nextElement();
            variables.put(new ScriptString((String) element), new ScriptString((String) vars.get(element)));
        }
    }
    
    public final void setInputText(String text) {
        inputField.setText(text);
    }
    
    /**
     * Parses the script and runs its top level in a fresh context that has the util library.
     * engine is replaced only if every step succeeds, so a failing script leaves the previous one
     * in place.
     */
    public final void setScript(String source) {
        try {
            Context context = new Context(0);
            Parser parser = new Parser(source, context);
            context.addLibrary("util", new UtilModule());
            context.addProgram(parser.parse());
            context.run();
            engine = context;
        } catch (Exception e) {
            // Script errors are ignored.
        }
    }
    
    /**
     * Creates a new variable table, so variables from an earlier owner are dropped; the name
     * argument is not stored.
     */
    public final void setOwner(long roomid, String name, Hashtable vars) {
        roomId = roomid;
        variables = new Hashtable();
        setVariables(vars);
    }

    /**
     * One insertion-sort step over the three parallel vectors. With asc set, the entry at index
     * moves toward the front past each neighbour with a lower level; otherwise it moves toward the
     * end past each neighbour with a higher level. Example: with levels 5, 3, 1 and index 2 raised
     * to 4, the 3 shifts down and the move stops at the 5, giving 5, 4, 3. An equal level stops
     * the move, so a new user lands after others of the same level.
     */
    private void moveEntry(int index, boolean asc) {
        // The moving entry is saved first because the shifting loops overwrite its slot.
        Long id = (Long) userIds.elementAt(index);
        String name = (String) userNames.elementAt(index);
        Integer level = (Integer) userLevels.elementAt(index);
        int lnew = level.intValue();
        int i = index;
        if (asc) {
            for (; i > 0 && ((Integer) userLevels.elementAt(i - 1)).intValue() < lnew; i--) {
                userIds.setElementAt(userIds.elementAt(i - 1), i);
                userNames.setElementAt(userNames.elementAt(i - 1), i);
                userLevels.setElementAt(userLevels.elementAt(i - 1), i);
            }
        } else {
            for (int max = userIds.size() - 1; i < max; i++) {
                if (((Integer) userLevels.elementAt(i + 1)).intValue() <= lnew) {
                    break;
                }
                userIds.setElementAt(userIds.elementAt(i + 1), i);
                userNames.setElementAt(userNames.elementAt(i + 1), i);
                userLevels.setElementAt(userLevels.elementAt(i + 1), i);
            }
        }
        // Writes the saved entry into the gap left by the shifting; when i still equals index,
        // nothing moved.
        if (i != index) {
            userIds.setElementAt(id, i);
            userNames.setElementAt(name, i);
            userLevels.setElementAt(level, i);
        }
    }
    
    /**
     * Replaces the whole user list, inserting each user and moving it up at once, so the vectors
     * are sorted by level when the loop ends. names and levels must be at least as long as ids,
     * and no script handler is called.
     */
    public final void setUsers(long[] ids, String[] names, int[] levels) {
        synchronized (userIds) {
            userIds.removeAllElements();
            userNames.removeAllElements();
            userLevels.removeAllElements();            
            userIds.ensureCapacity(ids.length);
            userNames.ensureCapacity(ids.length);
            userLevels.ensureCapacity(ids.length);
            for (int i = 0; i < ids.length; i++) {
                userIds.addElement(new Long(ids[i]));
                userNames.addElement(names[i]);
                userLevels.addElement(UMidlet.toInteger(levels[i]));
                moveEntry(i, true);
            }
        }
    }

    /**
     * Merges a batch of users. A known id gets its new level and moves up or down depending on
     * whether the level rose, and its name is left unchanged. An unknown id is appended and moved
     * into place, and its name is collected for the script's enter handler, which runs only after
     * the lock is released.
     */
    public final void updateUsers(long[] ids, String[] names, int[] levels) {
        Vector added = new Vector(names.length);
        synchronized (userIds) {
            for (int i = 0; i < ids.length; i++) {
                long nid = ids[i];
                boolean found = false;
                for (int k = userIds.size() - 1; k >= 0; k--) {
                    long id = ((Long) userIds.elementAt(k)).longValue();
                    if (id == nid) {
                        Integer level = (Integer) userLevels.elementAt(k);
                        userLevels.setElementAt(UMidlet.toInteger(levels[i]), k);
                        found = true;
                        // The old level is compared with the raw new level, which toInteger
                        // stores unchanged.
                        moveEntry(k, level.intValue() < levels[i]);
                        break;
                    }
                }
                if (!found) {
                    userIds.addElement(new Long(ids[i]));
                    userNames.addElement(names[i]);
                    userLevels.addElement(UMidlet.toInteger(levels[i]));
                    moveEntry(userIds.size() - 1, true);
                    added.addElement(names[i]);
                }
            }
        }
        if (!added.isEmpty()) {
            callListHandler("enter", added);
        }
    }

    /**
     * Removes the first match of each listed id; unknown ids are skipped. Names of the removed
     * users go to the script's exit handler after the lock is released.
     */
    public final void removeUsers(long[] ids) {
        Vector removed = new Vector(ids.length);
        synchronized (userIds) {
            for (int i = 0; i < ids.length; i++) {
                long nid = ids[i];
                for (int k = userIds.size() - 1; k >= 0; k--) {
                    long id = ((Long) userIds.elementAt(k)).longValue();
                    if (id == nid) {
                        String name = (String) userNames.elementAt(k); 
                        userIds.removeElementAt(k);
                        userNames.removeElementAt(k);
                        userLevels.removeElementAt(k);
                        removed.addElement(name);
                        break;
                    }
                }
            }
        }
        if (!removed.isEmpty()) {
            callListHandler("exit", removed);
        }
    }
    
    /**
     * Removes the user with the given id from all three lists. If one was found, the script's
     * throwAway function is called with that user's name, the room variables and vars, and a
     * non-empty result is shown as a message.
     */
    public final void setUserVariables(long user, Hashtable vars) {
        String removed = null;
        synchronized (userIds) {
            for (int k = userIds.size() - 1; k >= 0; k--) {
                long id = ((Long) userIds.elementAt(k)).longValue();
                if (id == user) {
                    removed = (String) userNames.elementAt(k); 
                    userIds.removeElementAt(k);
                    userNames.removeElementAt(k);
                    userLevels.removeElementAt(k);
                    break;
                }
            }
        }
        if (removed != null) {
            try {
                Context engine = this.engine;
                ScriptString userName = new ScriptString(-1, removed);
                Literal variablesArg = Literal.ofText(null, -1);
                variablesArg.value = new ScriptMap(variables);
                Literal extraArg = Literal.ofText(null, -1);
                extraArg.value = new ScriptMap(vars);
                Function fn = engine.getFunction("throwAway");
                if (fn != null) {
                    Object ret;
                    ret = fn.invoke(engine, null, new Expression[] {
                            userName,
                            variablesArg, 
                            extraArg
                    });
                    if (ret != null) {
                        addMessage(0L, ret.toString(), true);
                    }
                }
            } catch (Exception e) {
                // Script errors are ignored.
            }
        }
    }
    
    /**
     * Calls the named script function with the names as a list and the room variables as a map. If
     * it returns a list, each non-null element becomes a message, while any other result and any
     * script error are ignored.
     */
    private void callListHandler(String name, Vector vals) {
        try {
            Context engine = this.engine;
            Literal valuesArg = Literal.ofText(null, -1);
            valuesArg.value = new VectorProxy(vals);
            Literal variablesArg = Literal.ofText(null, -1);
            variablesArg.value = new ScriptMap(variables);
            Function fn = engine.getFunction(name);
            if (fn != null) {
                Object ret;
                ret = fn.invoke(engine, null, new Expression[] {
                        valuesArg,
                        variablesArg 
                });
                if (ret instanceof VectorProxy) {
                    Vector messages = ((VectorProxy) ret).elements;
                    for (int i = 0; i < messages.size(); i++) {
                        Object msg = messages.elementAt(i);
                        if (msg != null) {
                            addMessage(0L, msg.toString(), true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Script errors are ignored.
        }
    }

    /**
     * Stores the new level for the first match and moves the entry up if the level rose, otherwise
     * down; unknown ids are ignored.
     */
    public final void setUserLevel(long id, int newLevel) {
        synchronized (userIds) {
            for (int k = userIds.size() - 1; k >= 0; k--) {
                if (((Long) userIds.elementAt(k)).longValue() == id) {
                    Integer level = (Integer) userLevels.elementAt(k);
                    userLevels.setElementAt(UMidlet.toInteger(newLevel), k);
                    moveEntry(k, level.intValue() < newLevel);
                    break;
                }
            }
        }
    }

    public final void addMessage(String message) {
        addMessage(0L, message, false);
    }
    
    /**
     * Copies the selected chat entry into the commands' data. The room's own id counts as no user,
     * so when the room's message or nothing is selected, every command of type 10, 11, 13 or 16 is
     * disabled. Types 11 and 16 share one Long holding the id. For type 16, a positive id implies
     * an entry is selected, so its text can be read.
     */
    private synchronized void refreshCommands() {
        ChatEntry selected = (ChatEntry) chatList.getSelected();
        long id = selected != null ? selected.getUserId() : 0;
        if (id == roomId) {
            id = 0L;
        }
        Long data = null;
        for (int i = activeCommands.size() - 1; i >= 0; i--) {
            Command cmd = (Command) activeCommands.elementAt(i);
            int t = cmd.getType();
            if (t == 11) {
                data = data == null ? new Long(id) : data;
                cmd.setData(data);
                cmd.setEnabled(id > 0);
            } else if (t == 10) {
                cmd.setEnabled(id > 0);
                if (selected != null) {
                    cmd.setData(selected.isLocal());
                }
            } else if (t == 13) {
                cmd.setEnabled(id > 0);
                if (selected != null) {
                    cmd.setData(selected.getName());
                }
            } else if (t == 16) {
                data = data == null ? new Long(id) : data;
                cmd.setData(id > 0 ? new Object[] {data, selected.getText()} : null);
                cmd.setEnabled(id > 0);
            }
        }
    }
    
    public final Command[] getLeftCommands() {
        return actionsActive ? new Command[] {closeCommand} : null;
    }
    
    public final Command[] getRightCommands() {
        return actionsActive ? NO_COMMANDS : null;
    }
    
    /**
     * Any command closes the picker first. Types 11 and 16 post the data that refreshCommands
     * stored, and types 12 and 14 open the picker filled with the current users. Type 13 puts the
     * stored name and a colon into the input and opens it, and type 15 clears the input.
     */
    public final void commandAction(Command command) {
        resetActions();
        if (command == closeCommand) {
            return;
        }
        int type = command.getType();
        if (type == 11) {
            Long id = (Long) command.getData();
            canvas.postAction(this, command, id, null);
            return;
        }
        if (type == 16) {
            Object[] data = (Object[]) command.getData();
            Long id = (Long) data[0];
            String name = (String) data[1];
            canvas.postAction(this, command, id, name);
            return;
        }
        if (type == 12 || type == 14) {
            actionList.reset();
            synchronized (userIds) {
                Image icon = null;
                int nusers = userIds.size();
                for (int i = 0; i < nusers; i++) {
                    int level = ((Integer) userLevels.elementAt(i)).intValue(); 
                    if (level > 0) {
                        // The icon is only used when some user has a level above zero.
                        icon = charIcon;
                        break;
                    }
                }
                int width = actionList.contentWidth();
                for (int i = 0; i < nusers; i++) {
                    long id = ((Long) userIds.elementAt(i)).longValue();
                    int level = ((Integer) userLevels.elementAt(i)).intValue(); 
                    String name = (String) userNames.elementAt(i);
                    // Each picker row is a ChatEntry whose text is the name after a <n> prefix,
                    // flagged when the level is above zero, and carrying the user's id so
                    // handleKey can read it back.
                    ChatEntry entry = new ChatEntry(theme, width, channelName, 
                            "<n>" + name, (byte) 1, icon, level > 0);
                    entry.setId(id);
                    actionList.appendItem(entry);
                }
                actionList.setSelected(0);
            }
            pendingCommand = command;
            actionsActive = true;
            updateView();
        } else if (type == 13) {
            inputField.setValue((String) command.getData() + ": ");
            inputField.activate();
        } else if (type == 15) {
            inputField.setValue("");
        }
    }
    
    public final void clearCommands() {
        activeCommands.removeAllElements();
    }
    
    /**
     * Walks the source's commands, descending into submenus, and keeps only leaf commands of types
     * 10 to 16. Each is added once, with this view attached so it handles them, and the view is
     * then refreshed so the new commands get current data.
     */
    public final void addCommands(Metrics source) {
        Vector commands = source.getCommands();
        for (int i = commands.size() - 1; i >= 0; i--) {
            Command entry = (Command) commands.elementAt(i);
            if (entry.hasSubmenu()) {
                addCommands(entry.getSubmenu());
            } else {
                int type = entry.getType();
                boolean valid = type >= 10
                    && type <= 16;
                if (valid && !activeCommands.contains(entry)) {
                    activeCommands.addElement(entry);
                    entry.attach(this);
                }
            }
        }
        updateView();
    }
    
    /**
     * Command state is refreshed before the panel redraws its pressed soft keys, so the keys show
     * the current enabled state.
     */
    private void updateView() {
        refreshCommands();
        ClockedMenuPanel panel = getPanel(); 
        if (panel != null) {
            panel.refreshPressed();
        }
    }
    
    private void resetActions() {
        actionList.reset();
        actionsActive = false;
        updateView();
    }
    
    /**
     * When skipEmpty is set, an empty message is dropped. The id argument is ignored, and the
     * message is always posted with id 0.
     */
    private void addMessage(long id, String message, boolean skipEmpty) {
        // Script results are added with skipEmpty set, so an empty result adds nothing.
        if (skipEmpty && message.length() == 0) {
            return;
        }
        addMessages(new long[] {0}, new String[] {message});
    }
    
    /**
     * Builds one ChatEntry per message and adds it at the bottom or the top according to
     * layoutMode. The selection is compared before and after so that updateView runs only when the
     * selected user changed. Because no selection counts as Long.MIN_VALUE before and as 0 after,
     * a list with nothing selected refreshes on every call.
     */
    public final void addMessages(long[] ids, String[] messages) {
        ChatEntry selected = (ChatEntry) chatList.getSelected();
        long id = selected != null ? selected.getUserId() : Long.MIN_VALUE;
        int width = chatList.contentWidth();
        for (int i = 0; i < ids.length; i++) {
            ChatEntry entry = new ChatEntry(theme, width, channelName, messages[i],  
                    messageType, null, false); 
            entry.setId(ids[i]);
            entry.setTextColor(textColor);
            if (layoutMode == 2) {
                chatList.appendItem(entry);
            } else {
                chatList.prependItem(entry);
            }
        }
        selected = (ChatEntry) chatList.getSelected();
        // Refresh when the selected entry has changed.
        if ((selected != null ? selected.getUserId() : 0L) != id) {
            updateView();
        }
    }

    /**
     * Called by the input field, to which this view is attached, when its text is submitted. The
     * text is trimmed, and empty text or text equal to the field's initial text is dropped.
     * Otherwise the script's writeMessage sees it first, with any result shown locally, and the
     * message is then posted to the canvas whatever the script did.
     */
    public final void attach(Widget source) {
        if (inputField == source) {
            String message = inputField.getText().trim();
            String previous = inputField.getInitialText().trim();
            // The field is cleared before the checks, so even dropped input is erased.
            inputField.setValue("");
            if (!message.equals(previous) && message.length() > 0) {
                try {
                    Context engine = this.engine;
                    ScriptString scriptMessage = new ScriptString(message);
                    Literal variablesArg = Literal.ofText(null, -1);
                    variablesArg.value = new ScriptMap(variables);
                    Function fn = engine.getFunction("writeMessage");
                    if (fn != null) {
                        Object ret; 
                        ret = fn.invoke(engine, null, new Expression[] {
                                scriptMessage,
                                variablesArg
                        });
                        if (ret != null) {
                            addMessage(0L, ret.toString(), true);
                        }
                    }
                } catch (Exception e) {
                    // Script errors are ignored.
                }
                canvas.postMessage(this, message);
            }
        }
    }
    
    /**
     * A negative backgroundColor means no fill. The positions used here are only set in setParent, so
     * setParent must run before the first paint.
     */
    public final void paint(Graphics g, int xOffset, int yOffset, 
            byte position, ClipRect clip) {
        if (backgroundColor >= 0) {
            g.setColor(backgroundColor);
            g.fillRect(xOffset, yOffset, width, height);
        }
        if (statusText.length() > 0) {
            drawText(g, statusText, xOffset, yOffset, width, height, 0);
        }
        // The chat list and the input are offset by their layout positions. The picker is drawn
        // last, on top, at actionListPos without the paint offsets, which are the same screen
        // coordinates handlePointer uses for it.
        chatList.paint(g, xOffset + chatListPos[0], yOffset + chatListPos[1],
                (byte) 0, clip);
        inputField.paint(g, xOffset + inputPos[0], yOffset + inputPos[1],
                (byte) 1, clip);
        if (actionsActive) {
            actionList.paint(g, actionListPos[0], actionListPos[1], 
                    (byte) 0, clip);
        }
    }

    /**
     * One line in the middle of the box's height, cut to its width, in the status colour (the
     * theme's text colour while none is set); align 0 left, 1 right, 2 centre.
     */
    private void drawText(Graphics g, String text, int x, int y, int w, int h, int align) {
        text = truncate(text, font, w, false);
        int tw = font.stringWidth(text);
        g.setFont(font);
        g.setColor(textColor >= 0 ? textColor : theme.getColor(10));
        // Example of the vertical centring: a box 100 pixels high with a 20-pixel font puts the
        // text 40 pixels down.
        g.drawString(text, x + (align == 1 ? w - tw : align == 2 ? (w - tw) / 2 : 0),
                y + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * While the picker is open, keys 5 and 6 move its selection, and key 7 closes it and acts on
     * the chosen user: type 14 puts the name in the input and type 12 posts the user's id.
     * Otherwise keys 5 and 6 move through the chat and refresh the commands for the new selection,
     * and key 7 opens the input. The key code is returned unchanged in every case.
     */
    public final int handleKey(int keyCode) {
        if (actionsActive) {
            if (keyCode == 6 || keyCode == 5) {
                actionList.handleKey(keyCode);
            } else if (keyCode == 7) {
                ChatEntry user = (ChatEntry) actionList.getSelected();
                // The choice is read before resetActions empties the picker.
                resetActions();
                if (user != null) {
                    int ctype = pendingCommand.getType();
                    if (ctype == 14) {
                        inputField.setValue(user.getName() + ": ");
                    } else if (ctype == 12) {
                        canvas.postAction(this, pendingCommand, 
                                new Long(user.getUserId()), null);
                    }
                }
            }
        } else {
            if (keyCode == 6 || keyCode == 5) {
                chatList.handleKey(keyCode);
                updateView();
            } else if (keyCode == 7) {
                inputField.activate();
            }
        }
        return keyCode;
    }
    
    public final void openMenu() {
        // Needs the panel that setParent attached.
        getPanel().handleKey(7);
    }
    
    public final boolean activate() {
        return true;
    }
    
    public final boolean isSelectable() {
        return true;
    }
    
    /**
     * Sizes everything to the screen. The view fills the screen above the soft keys and the chat
     * list takes what the input field leaves. The picker takes six tenths of each dimension, sits
     * 6 pixels from the right edge and rests on the soft keys; for example, a 240-wide screen
     * gives a 144-wide picker at x 90.
     */
    public final void setParent(Widget parent) {
        ClockedMenuPanel panel = (ClockedMenuPanel) parent;
        panel.configure(0, 0, false);
        panel.setScrollable(false);
        panel.layoutSoftKeys();
        super.setParent(parent);
        
        int screenWidth = ChatEntry.getScreenWidth();
        int screenHeight = ChatEntry.getScreenHeight();
        width = screenWidth;
        height = screenHeight - Metrics.softKeyHeight();        
        inputField.setWidth(screenWidth);
        chatList.setWidth(screenWidth);
        chatList.setHeight(screenHeight - Metrics.softKeyHeight() - inputField.getHeight());
        actionList.setWidth(screenWidth * 6 / 10);
        actionList.setHeight(screenHeight * 6 / 10);
        actionListPos = new int[] {screenWidth - actionList.getWidth() - 6, 
                screenHeight - actionList.getHeight() - Metrics.softKeyHeight()};
        if (layoutMode == 2) {
            chatListPos = new int[] {0, 0};
            inputPos = new int[] {0, chatList.getHeight()};
            // With the input at the bottom, the picker is lifted by the input's height so its
            // lower edge meets the top of the input.
            actionListPos[1] -= inputField.getHeight();
        } else {
            inputPos = new int[] {0, 0};
            chatListPos = new int[] {0, inputField.getHeight()};
        }
    }

    public final int getType() {
        return 19;
    }

    /**
     * The child that received the current pointer gesture, and that child's layout position, which
     * is subtracted from later coordinates so the child sees its own coordinates.
     */
    private Widget focused;
    private int dragOffsetX;
    private int dragOffsetY;
    
    private void setFocus(Widget container, int[] offset) {
        focused = container;
        dragOffsetX = offset[0];
        dragOffsetY = offset[1];
    }
    
    /**
     * Type 1 captures the child under the pointer, and a press outside an open picker closes it.
     * Type 3 ends the gesture: focus on the chat list or the input is cleared before forwarding,
     * so neither receives type 3, and a release on the input opens it, while the picker does
     * receive type 3 and loses focus afterwards. Each captured event is forwarded with the child's
     * position subtracted, and the method always returns false.
     */
    public final boolean handlePointer(int type, int x, int y) {
        if (type == 1) {
            if (actionsActive) {
                // The picker uses canvas.pointerX/Y instead of the values passed in.
                x = canvas.pointerX;
                y = canvas.pointerY;
                if (actionList.hitTest(x - actionListPos[0], y - actionListPos[1])) {
                    setFocus(actionList, actionListPos);
                } else {
                    resetActions();
                }
            } else {
                if (chatList.hitTest(x - chatListPos[0], y - chatListPos[1])) {
                    setFocus(chatList, chatListPos);
                } else if (inputField.hitTest(x - inputPos[0], y - inputPos[1])) {
                    setFocus(inputField, inputPos);
                }
            }
        }
        if (type == 3) {
            if (focused == chatList) {
                focused = null;
            } else if (focused == inputField) {
                focused = null;
                inputField.activate();
            }
        }
        if (focused != null) {
            if (focused == actionList) {
                x = canvas.pointerX;
                y = canvas.pointerY;
            }
            focused.handlePointer(type, x - dragOffsetX, y - dragOffsetY);
            // A press on the chat list may change the selection, so the commands are refreshed.
            if (type == 1 && focused == chatList) {
                updateView();
            }
        }
        if (type == 3) {
            focused = null;
        }
        return false;
    }

    /**
     * Bitmap fonts load asynchronously. The icon is built when the font for this channel arrives
     * with message type 4.
     */
    public final void onMessage(int type, String id, Object data) {
        if (type == 4 && id.equals(channelName)) {
            loadIcon((BitmapFont) data);
        }
    }
}
