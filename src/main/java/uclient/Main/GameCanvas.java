/*
 * Runs a server-driven user interface on a MIDP canvas. postEvent queues a type and payload and
 * starts one thread per event; run removes the oldest pair, so event 0 becomes the frame loop,
 * event 1 the connect-and-read loop, and events 2 to 4 single sends. The reader decodes opcodes
 * into screens, widgets, themes, records and dialogs, while the frame loop polls keys, steps
 * animations and repaints. User actions from keys, pointer, attach and handleCommand become
 * numbered replies written under connectionLock. Both loops share currentScreen, overlayScreen,
 * the screens table and repaintRequested, and inputEnabled stays cleared while a reply is awaited.
 */
package uclient.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import unnamed.AnimatedWidget;
import unnamed.Animatable;
import unnamed.Attachable;
import unnamed.BarItem;
import unnamed.ChatEntry;
import unnamed.ChatView;
import unnamed.CheckBox;
import unnamed.ChoiceField;
import unnamed.ChoiceItem;
import unnamed.ClockedMenuPanel;
import unnamed.ComboBox;
import unnamed.Command;
import unnamed.Dispatchable;
import unnamed.Display;
import unnamed.FileSaver;
import unnamed.Function;
import unnamed.GridLayout;
import unnamed.GridTable;
import unnamed.HistoryItem;
import unnamed.ImagePanel;
import unnamed.ItemList;
import unnamed.ItemText;
import unnamed.LabelItem;
import unnamed.LabelView;
import unnamed.LabeledTextItem;
import unnamed.Layout;
import unnamed.Metrics;
import unnamed.Painter;
import unnamed.Parser;
import unnamed.RecordTable;
import unnamed.ScriptBlock;
import unnamed.Context;
import unnamed.ScriptMap;
import unnamed.ScriptString;
import unnamed.Expression;
import unnamed.ColorSet;
import unnamed.Spacer;
import unnamed.TableItem;
import unnamed.TaskRunner;
import unnamed.TextBlock;
import unnamed.TextField;
import unnamed.Theme;
import unnamed.ThemedItem;
import unnamed.TimedOverlay;
import unnamed.VectorProxy;
import unnamed.Widget;

/* Main application controller: manages the server connection, screen transitions,
 * overlay panels (dialogs), event posting to the server, file operations, and the
 * main input loop. */
public final class GameCanvas extends Canvas implements Runnable, Attachable
{
  /**
   * Only stores the server URL. Nothing connects until start posts event 0, whose frame loop then
   * posts event 1.
   */
  public GameCanvas(String initialUrl) {
    url = initialUrl;
  }

  /**
   * Wraps the platform call so the cached width, height and dialog sizes follow the new mode. When
   * entering full screen it waits 200 ms before setSize reads getWidth and getHeight.
   */
  public final void setFullScreenMode(boolean fullScreen) {
    super.setFullScreenMode(fullScreen);
    if (fullScreen) {
      UMidlet.sleep(200L);
    }
    setSize(getWidth(), getHeight());
  }

  /**
   * Must run before any server traffic. It fixes the canvas size and gives the record store the
   * starting orientation (1 when wider than tall, else 0). It then publishes this canvas and the
   * store through Widget statics and queues event 0, whose thread runs the frame loop.
   */
  public final void start() {
    setFullScreenMode(true);
    recordStore.setOrientation(orientationOf(width, height));
    Widget.imageCache = recordStore;
    Widget.canvas = this;
    postEvent(0, null);
  }

  public final int getScreenHeight() {
    return height;
  }

  public final int getScreenWidth() {
    return width;
  }

  /**
   * Only sets a flag, so any thread can call it cheaply. The frame loop repaints on its next pass,
   * which comes at most every 20 ms.
   */
  public final void requestRepaint() {
    repaintRequested = true;
  }

  /**
   * Blocks until the paint has happened. Animations use it so each step is on screen before the
   * next sleep.
   */
  private void repaintNow() {
    repaint();
    serviceRepaints();
  }

  /**
   * Returns 0 when no screen is shown, as during the splash.
   */
  public final int getScreenId() {
    ClockedMenuPanel screen = currentScreen;
    return screen != null ? screen.getId() : 0;
  }

  /**
   * Returns the client to its state before connecting; used after a connection error and before
   * switching to another server URL. Each stored screen is hidden before the table is emptied, and
   * setScreen(null) brings the splash back on the next paint. Settings return to the same values
   * the field initializers give, and input is enabled again.
   */
  private void reset() {
    if (connection != null) {
      // close connection
      connection.close();
      connection = null;
    }

    // remove all screens
    Enumeration e = screens.elements();
    while (e.hasMoreElements()) {
      ((ClockedMenuPanel)e.nextElement()).hide();
    }
    screens.clear();

    recordStore.clearListeners();

    setScreen(null, true, false);

    // Mode 0 reaches the reset branch of setClock. The per-screen update it also runs finds an
    // empty table at this point.
    setClock(0, 0L);
    RecordTable.reset();
    ColorSet.reset();
    Theme.reset();
    TimedOverlay.clear();
    fastMode = false;
    animateDialogs = false;
    musicOn = true;
    overlayScreen = null;
    dialogOptions = null;
    smoothScroll = false;
    hardwareKeys = false;
    skipAnimation = false;
    reportOrientation = true;
    zoomLevel = 0;
    enableInput();
  }

  /**
   * Adds the pair as two consecutive vector elements, then starts a fresh thread running run. Each
   * call adds one pair and one thread, and run always removes the oldest pair. Pairs therefore
   * leave the queue in posting order, though their threads may then run side by side.
   */
  private void postEvent(int eventType, Object eventData) {
    // Event types:
    //   0 = run the main loop
    //   1 = connect to the server
    //   2 = send widget state with an event
    //   3 = send an SMS
    //   4 = chat message: reply or action
    synchronized (eventQueue) {
      eventQueue.addElement(UMidlet.toInteger(eventType));
      eventQueue.addElement(eventData);
    }

    new Thread(this).start();
  }

  /**
   * Packet layout read back by writeScreenUpdate. Index 0 is the outgoing tag (100 from attach,
   * 114 from handleCommand), 1 the screen id and 2 the event or command id. Index 3 holds the
   * widget keys whose values travel along, possibly null.
   */
  private static Object buildPacket(int instanceId, int screenId, int eventId, int[] keys) {
    // Create a data structure containing all the values needed for a postEvent,
    // which will be transmitted to the server.
    return new Object[] {
      UMidlet.toInteger(instanceId),
      UMidlet.toInteger(screenId),
      UMidlet.toInteger(eventId),
      keys
    };
  }

  /**
   * Runs on an event-2 thread. Widgets are gathered under the screen's lock, which is released
   * before connectionLock is taken, so the network write never holds a screen lock. Wire form: tag
   * byte, screen id short, event id short, widget count short, then per widget its id short, a
   * type tag byte and the value. A ChoiceItem with no selection is left out of both the list and
   * the count.
   */
  private void writeScreenUpdate(Object[] packet) {
    int instanceId = ((Integer)packet[0]).intValue();
    int screenId   = ((Integer)packet[1]).intValue();
    int eventId    = ((Integer)packet[2]).intValue();
    int[] keys     = (int[])packet[3];

    // A screen id missing from the table, or null keys, still sends the header with a widget count
    // of 0.
    ClockedMenuPanel screen = findScreen(screenId);
    Vector widgets = new Vector();

    if (screen != null && keys != null) {
      // Collect the widgets that were updated on the client
      synchronized (screen) {
        for (int i=0; i<keys.length; i++) {
          // Keys are widget ids looked up in this screen; the true argument is passed through to
          // findWidget as is.
          Widget item = screen.findWidget(keys[i], true);
          if (item != null && item.getType() == 16 && ((ChoiceItem)item).getSelection() == null) {
            item = null;
          }

          if (item != null) {
            widgets.addElement(item);
          }
        }
      }
    }

    synchronized (connectionLock) {
      try {
        int numWidgets = widgets.size();

        // Write the header information to the server
        connection.writeByte(instanceId);
        connection.writeShort(screenId);
        connection.writeShort(eventId);
        connection.writeShort(numWidgets);

        for (int i=0; i<numWidgets; i++) {
          Widget item = (Widget)widgets.elementAt(i);
          connection.writeShort(item.getId());

          switch (item.getType()) {
            // Type 3 sends tag 13 followed by a 0 byte, the same bytes as a FileSaver with no file
            // chosen.
            case 3:
              connection.writeByte(13);
              connection.writeByte(0);
              break;

            case 4: // ItemList
              connection.writeByte(5);
              connection.writeInt(((ItemList)item).getSelectedIndex());
              break;

            case 5: // ComboBox
              connection.writeByte(3);
              connection.writeInt(((ComboBox)item).getSelectedIndex());
              break;

            case 6: // CheckBox
              connection.writeByte(2);
              connection.writeByte(((CheckBox)item).isChecked() ? 1 : 0);
              break;

            case 8: // TextField
              // Write the new field value back to the server.
              connection.writeByte(6);
              connection.writeString(((TextField)item).getText());
              break;

            case 10: // ImagePanel
            {
              connection.writeByte(12);
              byte[] imageData = ((ImagePanel)item).getImageData();

              if (imageData == null) {
                // no image data: send an empty array
                connection.writeInt(0);
                break;
              }
              connection.writeInt(imageData.length);
              connection.write(imageData);
              break;
            }
            // Sends flag 1, the name and the size, then the bytes in chunks of at most 10240, with
            // a flush after each chunk. For a 25000-byte file the reads ask for 10240, 10240 and
            // 4520. The counter advances by what read returns, so a short read only adds another
            // pass. The stream and the FileSaver are closed afterwards.
            case 11: // FileSaver
            {
              connection.writeByte(13);
              InputStream is = ((FileSaver)item).getInputStream();
              if (is != null) {
                String fileName = ((FileSaver)item).getFileName();
                int dataLength = (int)((FileSaver)item).getFileSize();

                // write file meta data
                connection.writeByte(1);
                connection.writeString(fileName);
                connection.writeInt(dataLength);
                // write actual data
                byte[] buf = new byte[10240];
                int readCount;
                for (int counter = 0; counter != dataLength; counter += readCount) {
                  readCount = is.read(buf, 0, Math.min(10240, dataLength-counter));
                  connection.write(buf, 0, readCount);
                  connection.flush(true);
                }

                is.close();
                ((FileSaver)item).close();
                break;
              }
              // no file selected
              connection.writeByte(0);
              break;
            }
            case 16: // ChoiceItem
            {
              Integer selection = ((ChoiceItem)item).getSelection();
              connection.writeByte(22);
              connection.writeInt((selection != null) ? selection.intValue() : -1);
              break;
            }
            // Sends every variable of the screen's script as a tagged table (see writeTable).
            case 17: // script state
            {
              connection.writeByte(23);
              writeTable(screen.getScript(), screen.getScript().getVariables());
              break;
            }
            default:
              break;
          }
        }

        connection.flush(true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Entry point for script contexts. It writes tag 42, the context id, value tag 23 and the
   * variables table inside one lock, so no other message can interleave.
   */
  public final void sendScriptState(Context jsContext) {
    synchronized (connectionLock) {
      connection.writeByte(42);
      connection.writeShort(jsContext.getId());
      connection.writeByte(23);
      writeTable(jsContext, jsContext.getVariables());
      connection.flush(true);
    }
  }

  /**
   * Table encoding: tag 3, then per entry the key written by writeValue followed by the value with
   * its own tag (1 string, 2 int, 4 list, 3 nested table), and a closing 0. Values are reduced
   * first: a ScriptString becomes its text, and other Expressions are evaluated in the context
   * until the result is no longer an Expression. An entry whose value or key has no sendable type
   * is skipped.
   */
  private void writeTable(Context ctx, Hashtable table) {
    connection.writeByte(3);
    Enumeration en = table.keys();
    while (en.hasMoreElements()) {
      Object key = en.nextElement();
      Object obj = table.get(key);

      while (obj instanceof Expression) {
        obj = obj instanceof ScriptString ? obj.toString() : ((Expression)obj).evaluate(ctx);
      }
      // writeValue emits the key with its tag. Because it sits after the &&, the key is written
      // only once the value's type is known to be sendable.
      if (obj instanceof String && writeValue(ctx, key)) {
        connection.writeByte(1);
        connection.writeString((String)obj);
        continue;
      }
      if (obj instanceof Integer && writeValue(ctx, key)) {
        connection.writeByte(2);
        connection.writeInt(((Integer)obj).intValue());
        continue;
      }
      if (obj instanceof VectorProxy && writeValue(ctx, key)) {
        writeList(ctx, ((VectorProxy)obj).elements);
        continue;
      }
      if (obj instanceof ScriptMap && writeValue(ctx, key)) {
        writeTable(ctx, ((ScriptMap)obj).getMap());
      }
    }
    connection.writeByte(0);
  }

  /**
   * List encoding: tag 4, each element through writeValue, then 0. An element of an unsupported
   * type writes nothing and is left out.
   */
  private void writeList(Context ctx, Vector list) {
    connection.writeByte(4);
    for (Enumeration en = list.elements(); en.hasMoreElements(); ) {
      writeValue(ctx, en.nextElement());
    }
    connection.writeByte(0);
  }

  /**
   * Shared by keys, list elements and values. It unwraps ScriptString and Expression layers until
   * a plain value remains, then writes that value with its tag. It returns false, writing nothing,
   * when the result is none of String, Integer, VectorProxy or ScriptMap, for example null.
   */
  private boolean writeValue(Context ctx, Object obj) {
    for (;;) {
      if (obj instanceof ScriptString) {
        obj = obj.toString();
      } else if (obj instanceof Expression) {
        obj = ((Expression)obj).evaluate(ctx);
      } else {
        break;
      }
    }

    if (obj instanceof String) {
      connection.writeByte(1);
      connection.writeString((String)obj);
    } else if (obj instanceof Integer) {
      connection.writeByte(2);
      connection.writeInt(((Integer)obj).intValue());
    } else if (obj instanceof VectorProxy) {
      writeList(ctx, ((VectorProxy)obj).elements);
    } else if (obj instanceof ScriptMap) {
      writeTable(ctx, ((ScriptMap)obj).getMap());
    } else {
      return false;
    }

    return true;
  }

  /**
   * Queues a chat text as event 4 with code 4. The write happens later on the event thread.
   */
  public final void postMessage(ChatView widget, String text) {
    postEvent(4, new Object[] { widget, UMidlet.toInteger(4), text });
  }

  /**
   * Queues a chat command as event 4 with code 5. When the command asks for it, input is disabled
   * first, so keys and clicks are ignored until something enables input again.
   */
  public final void postAction(ChatView widget, Command cmd, Long friendTokenId, String groupId) {
    if (cmd.disablesInput()) {
      disableInput();
    }

    postEvent(4, new Object[] { widget, UMidlet.toInteger(5), cmd, friendTokenId, groupId });
  }

  /**
   * Entry point of every posted thread. It removes one queued pair under the queue lock and acts
   * on it outside that lock; an empty queue returns at once. Event 1 runs the long-lived reader on
   * its own thread, event 0 the frame loop, and events 2, 3 and 4 one send each.
   */
  public final void run() {
    int eventType;
    Object eventData;

    synchronized (eventQueue) {
      if (eventQueue.isEmpty()) {
        return;
      }
      eventType = ((Integer)eventQueue.elementAt(0)).intValue();
      eventData = eventQueue.elementAt(1);
      eventQueue.removeElementAt(0);
      eventQueue.removeElementAt(0);
    }

    // With input disabled and no screen set, repaintNow paints the splash (logo and two message
    // lines) before the connection attempt, which may be slow. The 100 ms pause follows that
    // paint.
    if (eventType == 1) {
      // Connect
      disableInput();
      recordStore.getLogo();
      setScreen(null, true, false);
      repaintNow();
      UMidlet.sleep(100L);

      try {
        // Establish connection to server
        connection = new Connection(url);

        synchronized (connectionLock) {
          // Handshake: byte 117 with the three client info strings, then 109 with the width and
          // height. sizeChanged uses the same 109 layout after a rotation.
          connection.writeByte(117);
          connection.writeString(UMidlet.clientInfo[0]);
          connection.writeString(UMidlet.clientInfo[1]);
          connection.writeString(UMidlet.clientInfo[2]);
          connection.writeByte(109);
          connection.writeShort(width);
          connection.writeShort(height);
          connection.flush(true);
        }
      } catch (Exception e) {
        // Failing to open the connection or write the handshake shows the error screen of type 1
        // and ends this thread. That screen's Retry command posts event 1 again.
        enableInput();
        setScreen(createErrorScreen(1), true, false);
        repaintRequested = true;
        return;
      }

      recordStore.onConnected();

      // Each pass reads one opcode byte and consumes that message's whole payload, even for
      // screens or widgets that no longer exist. Skipping any field would misread every later
      // opcode. The loop ends when stopped is set, on exit (17), on a URL switch (28) or on an
      // IOException.
      while (!stopped) {
        try {
          byte opcode = connection.readByte();

          switch (opcode) {
            case 2:
            {
              // New screen
              short screenId = connection.readShort();
              short themeId = connection.readShort();
              int flags = connection.readUnsignedByte();
              byte firstOption = connection.readByte();
              byte secondOption = connection.readByte();
              short childCount = connection.readShort();

              // Flag bits of the unsigned byte. For example 0x05 sets only hasScript and
              // hardwareKeys.
              boolean hasScript = (flags & 1) != 0;
              boolean scrollable = (flags & 2) != 0;
              boolean hardwareKeys = (flags & 4) != 0;
              boolean scriptFlag = (flags & 8) != 0;
              boolean paused = (flags & 16) != 0;

              Theme theme = Theme.get(themeId, null);
              ClockedMenuPanel screen = new ClockedMenuPanel(theme, width, height, (byte)0, hardwareKeys);
              screen.setScrollable(scrollable);
              screen.setId(screenId);
              screen.setListener(this);
              // put replaces any earlier screen stored under the same id.
              screens.put(UMidlet.toInteger(screenId), screen);
              screen.configure(firstOption, secondOption, paused);

              // Read details of this screen from server
              for (int i = 0; i < childCount; i++) {
                readLayoutNode(screen, screen);
              }
              screen.layout();

              if (hasScript) {
                screen.setScript(connection.readString(), scriptFlag);
              }

              // A new screen is shown at once only when it replaces the one on display (same id).
              // Otherwise it waits in the table for opcode 1.
              if (sameScreen(screen, currentScreen, true)) {
                setScreen(screen, true, true);
              }
              continue;
            }
            // Plain image store. Opcode 41 with category 1 reaches the same storeImage.
            case 3:
              // Store data
              storeImage(connection.readString());
              repaintRequested = true;
              continue;
            case 8:
            {
              // check record store existence
              String recordName = connection.readString();

              // Existence check for record type 1. Reply 108 repeats the name and adds 1 or 0.
              int storeExists = recordStore.hasRecord(recordName, 1) ? 1 : 0;
              synchronized (connectionLock) {
                connection.writeByte(108);
                connection.writeString(recordName);
                connection.writeByte(storeExists);
                connection.flush(false);
              }
              continue;
            }
            case 1:
            {
              // Show screen
              short newScreenId = connection.readShort();
              ClockedMenuPanel previousScreen = currentScreen;

              ClockedMenuPanel newScreen = findScreen(newScreenId);
              // With fastMode, transitionMode 1 at progress 0 makes paint slide the panel. A
              // screen already visited slides with direction -1 and a new one with 1, over four
              // steps. When skipAnimation is also set, animate is false, so show() runs after the
              // slide instead of inside setScreen. Whether or not the screen changed, the current
              // screen is refreshed and input is enabled, which ends the busy indicator.
              if (newScreen != null) {
                recordStore.trimCache();
                recordStore.setUpdateTime(System.currentTimeMillis());
                if (!sameScreen(newScreen, previousScreen, false)) {
                  if (fastMode) {
                    transitionMode = 1;
                    transitionProgress = 0;
                  }
                  boolean animate = true;

                  if (fastMode && skipAnimation) {
                    animate = false;
                  }

                  setScreen(newScreen, true, animate);
                  if (fastMode) {
                    if (!sameScreen(newScreen, previousScreen, true)) {
                      animateTransition(newScreen.visited ? -1 : 1, 4, 10);
                    }
                    newScreen.visited = true;
                  }
                  if (!animate) {
                    newScreen.show();
                  }
                }

                currentScreen.refresh();
                enableInput();

                repaintRequested = true;
              }
              continue;
            }
            // The store is closed and dropped, and stopped ends the frame loop. This reader thread
            // returns directly.
            case 17:
              // exit
              connection.close();
              connection = null;
              recordStore.close();
              recordStore = null;
              UMidlet.instance.destroyApp(false);
              stopped = true;
              return;
            case 18:
              recordStore.clear();
              continue;
            case 12:
            {
              short type = connection.readShort();
              String key  = connection.readString();

              // fetch reports success. Only a failed fetch answers with 111.
              if (!recordStore.fetch(type, key)) {
                sendAck();
              }
              continue;
            }
            case 15:
            {
              // File save dialog
              short panelThemeId = connection.readShort();
              short buttonThemeId = connection.readShort();
              short fieldThemeId = connection.readShort();
              short saverThemeId = connection.readShort();
              // Kept in a field because every 116 reply, from here or from handleCommand, repeats
              // this name.
              saveFileName = connection.readString();
              int fileSize = connection.readInt();

              ClockedMenuPanel current = currentScreen;
              Theme baseTheme = current != null ? current.getTheme() : Theme.defaultTheme;
              Theme panelTheme = Theme.get(panelThemeId, baseTheme);
              Theme buttonTheme = Theme.get(buttonThemeId, baseTheme);
              Theme fieldTheme = Theme.get(fieldThemeId, baseTheme);
              Theme saverTheme = Theme.get(saverThemeId, baseTheme);

              // Without a file system the server gets reply 116 with 0 at once, next to an
              // information dialog.
              if (!UMidlet.hasFileSystem()) {
                showDialog(UMidlet.messages[16], 0, null, null);
                sendSaveReply(false);
                continue;
              }

              // The save dialog is rebuilt each time at 80% of the screen width, (width << 3) /
              // 10, which is 192 for 240. It then waits for the user. Command -2 opens the output
              // stream and sends 116 with 1, after which the server sends the data as opcode 16.
              // Command -3 sends 116 with 0 instead.
              saveDialog = new ClockedMenuPanel(panelTheme, (width << 3) / 10, height, (byte)2, false);
              fileNameField = new TextField(fieldTheme, "", 64, 0, saveDialog.getContentWidth(), 0);
              fileSaver = new FileSaver(saverTheme, buttonTheme, saveDialog.getContentWidth(), true, UMidlet.messages[13], UMidlet.messages[14]);
              statusBar = new Layout(panelTheme, saveDialog.getContentWidth(), (byte)0);
              saveDialog.add(fileSaver);
              saveDialog.setAlign((byte)0);
              new ItemText(0, UMidlet.messages[15], saveDialog.getTheme(), saveDialog);
              saveDialog.setAlign((byte)2);
              saveDialog.add(fileNameField);
              saveDialog.add(null);
              saveDialog.add(statusBar);
              saveDialog.setListener(this);

              // Soft-key commands are added only when the current screen has a command bar whose
              // theme can be borrowed. Without one, no soft-key menu is attached.
              Theme menuTheme = commandBarTheme();
              if (menuTheme != null) {
                Metrics saveMenu = new Metrics(menuTheme, "", 1, 1);
                Metrics cancelMenu = new Metrics(menuTheme, "", 1, 2);
                saveMenu.add(new Command(-2, UMidlet.messages[11], saveDialog, null));
                cancelMenu.add(new Command(-3, UMidlet.messages[12], saveDialog, null));
                saveDialog.setMenu(saveMenu);
                saveDialog.setMenu(cancelMenu);
              }

              fileNameField.setValue(saveFileName);
              statusBar.removeAll();
              // The status line starts as messages[18] followed by the size value the server sent.
              new ItemText(0, UMidlet.messages[18] + fileSize, statusBar.getTheme(), statusBar);
              saveDialog.layout();
              setOverlay(saveDialog);
              continue;
            }
            case 16:
            {
              // Downloaded data
              byte[] buf = new byte[256];

              connection.readString();
              int fileLength = connection.readInt();
              int countDownloaded = 0;
              int percent = 0;

              while (countDownloaded != fileLength) {
                int bytesToRead = Math.min(256, fileLength-countDownloaded);
                connection.readFully(buf, 0, bytesToRead);
                downloadStream.write(buf, 0, bytesToRead);
                countDownloaded += bytesToRead;

                // only report 10% steps
                int repPercent = 10*(countDownloaded*100/fileLength/10);

                if (repPercent != percent) {
                  percent = repPercent;
                  // paint locks the overlay panel as well, so the status relayout cannot run
                  // during a paint of this dialog.
                  synchronized (saveDialog) {
                    statusBar.removeAll();
                    new ItemText(0, UMidlet.messages[22] + repPercent + "%", statusBar.getTheme(), statusBar);
                    layoutDialog();
                  }
                }
              }

              downloadStream.close();
              fileSaver.close();
              closeDialog();

              downloadStream = null;

              enableInput();
              repaintRequested = true;
              continue;
            }
            case 11:
            {
              // Deletes record type 1 by name. Opcode 36 does the same for a type the server
              // names.
              String recordName = connection.readString();
              recordStore.deleteRecord(recordName, 1);
              continue;
            }
            // 37 starts decoding on the connection. 38 and 39 finish it, passing true only for 39.
            case 37:
              connection.startDecoding();
              continue;
            case 41:
            {
              // The category picks the handler: 1 image, 2 named data with a content type, 3 plain
              // string, 4 font, 5 record table. Category 6 is read and thrown away: a byte, an int
              // length and that many bytes.
              byte opcodeCategory = connection.readByte();
              String recordName = connection.readString();
              if (opcodeCategory == 1) {
                storeImage(recordName);
              } else if (opcodeCategory == 3) {
                String recordData = connection.readString();
                recordStore.putString(recordName, recordData);
              } else if (opcodeCategory == 2) {
                storeData(recordName);
              } else if (opcodeCategory == 4) {
                storeFont(recordName);
              } else if (opcodeCategory == 5) {
                storeRecordTable(recordName);
              } else if (opcodeCategory == 6) {
                // read and discard the binary payload
                connection.readByte();
                int length = connection.readInt();
                byte[] binary = new byte[length];
                connection.readFully(binary);
              }

              repaintRequested = true;
              continue;
            }
            case 34:
              sendRecordList(connection.readByte());
              continue;
            // Only enables input again. This is how the server ends the busy state after a reply.
            case 9:
              enableInput();
              repaintRequested = true;
              continue;
            case 13:
            {
              // Reply 113 repeats the id. A presence byte of 0 follows, or 1 followed by the value
              // loadParam found.
              short ackId = connection.readShort();
              String nextToken = recordStore.loadParam(ackId);

              synchronized (connectionLock) {
                connection.writeByte(113);
                connection.writeShort(ackId);
                if (nextToken == null) {
                  connection.writeByte(0);
                } else {
                  connection.writeByte(1);
                  connection.writeString(nextToken);
                }
                connection.flush(false);
              }
              continue;
            }
            case 10:
              sendRecordNames();
              continue;
            case 38:
            case 39:
              connection.finishDecoding(opcode == 39);
              continue;
            // Removing a screen from the table does not change what is on display. A later opcode
            // 1 for that id finds nothing and is ignored.
            case 19:
              // Remove a screen from the screens table
              screens.remove(UMidlet.toInteger(connection.readShort()));
              continue;
            case 24:
              // Read layout tree from server
              readAndApplyTree();
              continue;
            case 22:
              readTheme();
              continue;
            case 21:
              readFrame();
              continue;
            case 7:
            {
              // Table update
              short tableScreenId = connection.readShort();
              // A table update replaces the contents of an existing TableItem.
              short tableWidgetId = connection.readShort();
              byte columnCount = connection.readByte();
              byte selection = connection.readByte();

              // buffer the data before the screen is locked
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              // The whole payload is copied into memory before any screen is looked up. The stream
              // is therefore consumed even when the screen or widget is gone, and no network read
              // happens while the screen is locked. The buffer keeps wire order: per column a
              // width, type and cell count; per cell a type byte, then for image cells (type 1) a
              // name, two shorts, a flag byte and four shorts, and for other cells a text, two
              // shorts, an int and three bytes.
              DataOutputStream sourceData = new DataOutputStream(buffer);
              for (int column = 0; column < columnCount; column++) {
                short columnWidth = connection.readShort();
                byte columnType = connection.readByte();
                byte cellCount = connection.readByte();

                sourceData.writeShort(columnWidth);
                sourceData.writeByte(columnType);
                sourceData.writeByte(cellCount);
                for (int cell = 0; cell < cellCount; cell++) {
                  byte cellType = connection.readByte();
                  sourceData.writeByte(cellType);
                  if (cellType == 1) {
                    sourceData.writeUTF(connection.readString());
                    sourceData.writeShort(connection.readShort());
                    sourceData.writeShort(connection.readShort());
                    sourceData.writeByte(connection.readByte());
                    sourceData.writeShort(connection.readShort());
                    sourceData.writeShort(connection.readShort());
                    sourceData.writeShort(connection.readShort());
                    sourceData.writeShort(connection.readShort());
                  } else {
                    sourceData.writeUTF(connection.readString());
                    sourceData.writeShort(connection.readShort());
                    sourceData.writeShort(connection.readShort());
                    sourceData.writeInt(connection.readInt());
                    sourceData.writeByte(connection.readByte());
                    sourceData.writeByte(connection.readByte());
                    sourceData.writeByte(connection.readByte());
                  }
                }
              }

              // The buffer is replayed in the same order under the panel lock. Only a TableItem is
              // refilled. Afterwards the overlays list is rebuilt and reset, as setScreen does.
              DataInputStream bufferedData = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
              ClockedMenuPanel panel = findScreen(tableScreenId);
              if (panel != null) {
                synchronized (panel) {
                  Widget widget = panel.findWidget(tableWidgetId, true);
                  if (widget != null && widget instanceof TableItem) {
                    TableItem table = (TableItem)widget;
                    table.clear();
                    table.setColumnCount(columnCount);
                    for (int column = 0; column < columnCount; column++) {
                      short columnWidth = bufferedData.readShort();
                      byte columnType = bufferedData.readByte();
                      byte cellCount = bufferedData.readByte();

                      table.setColumn(column, columnWidth, columnType, cellCount);
                      for (int cell = 0; cell < cellCount; cell++) {
                        byte cellType = bufferedData.readByte();
                        if (cellType == 1) {
                          String imageName = bufferedData.readUTF();
                          short first = bufferedData.readShort();
                          short second = bufferedData.readShort();
                          boolean flag = bufferedData.readByte() > 0;
                          table.setImageCell(column, cell, imageName, first, second,
                              bufferedData.readShort(), bufferedData.readShort(),
                              bufferedData.readShort(), bufferedData.readShort(), flag);
                        } else {
                          table.setTextCell(column, cell, bufferedData.readUTF(), bufferedData.readShort(),
                              bufferedData.readShort(), bufferedData.readInt(),
                              bufferedData.readByte(), bufferedData.readByte(),
                              bufferedData.readByte(), (byte)1);
                        }
                      }
                    }

                    table.setSelection(selection);
                    collectOverlays();
                    resetOverlays();
                    repaintRequested = true;
                  }
                }
              }
              continue;
            }
            case 23:
            {
              // Sets the text of a HistoryItem (type 13). Ids that match no such item are ignored
              // after the text has been read. The continue inside synchronized releases the screen
              // lock.
              short screenOfHistory = connection.readShort();
              short keyOfHistory = connection.readShort();
              String historyText = connection.readString();
              ClockedMenuPanel historyScreen = findScreen(screenOfHistory);
              if (historyScreen != null) {
                synchronized (historyScreen) {
                  Widget histItem = historyScreen.findWidget(keyOfHistory, true);
                  if (histItem == null) {
                    continue;
                  }
                  if (histItem.getType() != 13) {
                    continue;
                  }
                  ((HistoryItem)histItem).setText(historyText);
                  repaintRequested = true;
                }
              }
              continue;
            }
            // The old URL is appended to urlHistory with ';' between entries, so "a" becomes
            // "a;b"; sendDeviceProperties reports it as HH. reset closes this connection and event
            // 1 starts a new reader thread. The break leaves the switch, and this thread returns.
            case 28:
              // Go to another server url
              if (urlHistory != null) {
                urlHistory = urlHistory + ";" + url;
              } else {
                urlHistory = url;
              }

              url = connection.readString();
              reset();
              postEvent(1, null);
              break;
            case 35:
            {
              byte type = connection.readByte();
              String recordName = connection.readString();

              // Typed existence check. Reply 120 carries the type, the name and 1 or 0.
              boolean exists = recordStore.hasRecord(recordName, type);
              synchronized (connectionLock) {
                connection.writeByte(120);
                connection.writeByte(type);
                connection.writeString(recordName);
                connection.writeByte(exists ? 1 : 0);
                connection.flush(false);
              }
              continue;
            }
            case 36:
            {
              byte type = connection.readByte();
              String recordName = connection.readString();
              recordStore.deleteRecord(recordName, type);
              continue;
            }
            case 14:
              // Read dialog options from the server
              readDialogOptions();
              continue;
            case 4:
            {
              // Replace a widget
              short updateScreenId = connection.readShort();
              short updateWidgetId = connection.readShort();
              byte objectType = connection.readByte();
              short newWidgetId = connection.readShort();

              ClockedMenuPanel updateScreen = findScreen(updateScreenId);
              if (updateScreen != null) {
                Widget updateWidget = updateScreen.findWidget(updateWidgetId, true);
                if (updateWidget != null) {
                  Layout parent = updateWidget.getParent();
                  boolean inLabelView = parent instanceof LabelView && ((LabelView)parent).getListener() != null;
                  Object newWidget = readObject(objectType,
                      inLabelView && updateWidget.getType() != 3 ? updateWidget.getWidth() : updateScreen.getContentWidth(),
                      updateScreen.getTheme(), updateScreen.getAlign(), inLabelView);

                  if (newWidget instanceof ItemText) {
                    ItemText itxt = (ItemText)newWidget;
                    itxt.setId(newWidgetId);
                    updateScreen.replaceWithTarget(updateWidget, itxt);
                  } else if (newWidget instanceof Widget) {
                    Widget replaceWidget = (Widget)newWidget;
                    replaceWidget.setId(newWidgetId);
                    updateScreen.replaceEntry(updateWidget, replaceWidget);
                  }
                } else {
                  // unknown widget: read and drop the data
                  readObject(objectType, width, Theme.defaultTheme, (byte)0, false);
                }
              } else {
                // unknown screen: read and drop the data
                readObject(objectType, width, Theme.defaultTheme, (byte)0, false);
              }

              // Rebuilds the overlays list for the current screen, so an animated widget just
              // inserted is stepped by handleKey.
              setScreen(currentScreen, false, false);
              repaintRequested = true;
              continue;
            }
            case 20:
            {
              // Focus can move on any stored screen. A repaint is asked for only when that screen
              // has the displayed screen's id.
              short screenOfFocus = connection.readShort();
              short focusKey = connection.readShort();

              ClockedMenuPanel focusScreen = findScreen(screenOfFocus);
              if (focusScreen != null) {
                synchronized (focusScreen) {
                  focusScreen.setFocus(focusKey);
                  if (sameScreen(focusScreen, currentScreen, true)) {
                    repaintRequested = true;
                  }
                }
              }
              continue;
            }
            case 5: // enable key
            case 6: // disable key
            {
              // The screen lock covers only the key entry change. A repaint is asked for only when
              // the screen is the displayed one.
              short screenOfKey = connection.readShort();
              short keyId = connection.readShort();
              boolean newState = opcode == 5;

              ClockedMenuPanel keyScreen = findScreen(screenOfKey);
              if (keyScreen != null) {
                synchronized (keyScreen) {
                  keyScreen.setKeyEntry(keyId, newState);
                }
                if (sameScreen(keyScreen, currentScreen, true)) {
                  repaintRequested = true;
                }
              }
              continue;
            }
            case 43:
              // Arguments are read left to right, as screen id then widget id.
              handleChatUpdate(connection.readShort(), connection.readShort());
              continue;
            case 42:
            {
              // Runs script text from the server in the screen's context. The text is parsed into
              // instructions, then either scheduled with the context or run at once on this reader
              // thread, which reads nothing more until it finishes. Without a screen or script,
              // the text is simply dropped.
              short scriptScreenId = connection.readShort();
              String expr = connection.readString();
              boolean schedule = connection.readByte() == 1;

              ClockedMenuPanel scriptScreen = findScreen(scriptScreenId);
              Context jsCtx;
              if (scriptScreen != null && (jsCtx = scriptScreen.getScript()) != null) {
                Parser p = new Parser(expr, jsCtx);
                Expression[] instructions = p.parse();
                TaskRunner task = new TaskRunner(jsCtx, instructions);

                if (schedule) {
                  jsCtx.schedule(task);
                  continue;
                }
                task.run();
              }
              continue;
            }
            case 25:
              handleUrlScheme(connection.readString());
              continue;
            case 26:
              // send device properties
              sendDeviceProperties();
              continue;
            case 27:
              readSettings();
              continue;
            case 29:
              readGroups();
              continue;
            case 30:
            {
              // Vibrate: vibration duration (short) in milliseconds
              short vibDuration = connection.readShort();
              UMidlet.display.vibrate(vibDuration);
              continue;
            }
            case 31:
              // A mode byte followed by a time. Mode 1 sets the clock, 2 pauses it, anything else
              // resets it (see setClock).
              setClock(connection.readByte(), connection.readLong());
              continue;
            case 32:
            {
              String storeName = connection.readString();
              recordStore.deleteStore(storeName);
              continue;
            }
            case 33:
              storeData(connection.readString());
              continue;
            case 40:
              // send the requested application properties back
              sendAppProperties();
              continue;
            case 45:
              // remove timed overlays with this id
              TimedOverlay.remove(connection.readString());
              repaintRequested = true;
              continue;
            case 44:
            {
              // add a timed overlay
              ClockedMenuPanel current = currentScreen;
              Theme focusedTheme = current != null ? current.getTheme() : Theme.defaultTheme;
              String id = connection.readString();
              short colorIndex = connection.readShort();
              short alignment = connection.readShort();
              byte distance = connection.readByte();
              byte duration = connection.readByte();
              short delay = connection.readShort();
              boolean isScheme = connection.readByte() != 0;
              String title = connection.readString();

              TimedOverlay.add(new TimedOverlay(id, Theme.get(colorIndex, focusedTheme), alignment, distance, duration, delay, isScheme, title));
              repaintRequested = true;
              continue;
            }
            case 46:
            {
              // Echo: the received string goes back unchanged under reply 123.
              String echo = connection.readString();
              synchronized (connectionLock) {
                connection.writeByte(123);
                connection.writeString(echo);
                connection.flush(true);
              }
              continue;
            }
            case 119:
            {
              // A menu message must carry marker 11 right after the screen id. Anything else is
              // handled as a broken stream by throwing IOException.
              short menuScreenId = connection.readShort();
              if (connection.readByte() != 11) {
                throw new IOException();
              }

              ClockedMenuPanel menuScreen = findScreen(menuScreenId);
              if (menuScreen != null) {
                menuScreen.setMenu(readMenuItem(menuScreen.getTheme(), menuScreen));
                repaintRequested = true;
                continue;
              }
              // read the menu anyway to keep the stream in sync
              readMenuItem(Theme.defaultTheme, menuScreen);
              continue;
            }
            default:
              // An unknown opcode has no known length and cannot be skipped, so it is handled like
              // a connection error.
              throw new IOException();
          }

          // only reached after opcode 28
          return;
        } catch (IOException e) {
          // Connection error. Abort connection.
          reset();
          // Type 0 selects messages[9]. After reset the screens table is empty, so the error
          // screen is the only one left.
          setScreen(createErrorScreen(0), true, false);
          repaintRequested = true;
          return;
        } catch (Exception e) {
          // Any other exception only enables input again, and the loop reads the next opcode.
          enableInput();
        }
      }

      return;
    } else if (eventType == 2) {
      writeScreenUpdate((Object[])eventData);
      return;
    } else if (eventType == 3) {
      // Sends the SMS on this thread and shows the outcome dialog. It then reports 112 with "sms\"
      // plus address and body: an empty result on success, else the error text.
      SmsRequest message = (SmsRequest)eventData;
      boolean sent = message.send();
      showDialog(sent ? message.sentMessage : message.failedMessage, 0, null, null);
      sendLinkResult("sms\\" + message.getAddress() + "\\" + message.getBody(), sent ? "" : message.getError());
      return;
    } else if (eventType == 4) {
      // Chat message 43: panel id, widget id and code. Code 4 adds the text. Code 5 adds the
      // command type byte and id short, the friend token for command types 11, 12 and 16, and the
      // group id for 16 only. Any error is swallowed.
      Object[] packet = (Object[])eventData;

      ChatView widget = (ChatView)packet[0];
      int eventCode = ((Integer)packet[1]).intValue();

      try {
        synchronized (connectionLock) {
          // screen and item key
          connection.writeByte(43);

          connection.writeShort(widget.getPanel().getId());
          connection.writeShort(widget.getId());
          connection.writeByte(eventCode);

          if (eventCode == 4) {
            String text = (String)packet[2];
            connection.writeString(text);
          } else if (eventCode == 5) {
            Command command = (Command)packet[2];
            long friendTokenId = ((Long)packet[3]).longValue();
            String groupId = (String)packet[4];

            int commandType = command.getType();
            int commandIndex = command.getId();

            connection.writeByte(commandType);
            connection.writeShort(commandIndex);

            if (commandType == 11 || commandType == 16 || commandType == 12) {
              connection.writeLong(friendTokenId);
            }

            if (commandType == 16) {
              connection.writeString(groupId);
            }
          }

          connection.flush(true);
        }
      } catch (Exception e) {
      }

      return;
    } else {
      // Frame loop. It posts event 1 so the reader runs on its own thread. Each pass handles the
      // pending key, repaints if asked and sleeps out the rest of a 20 ms frame, so a pass taking
      // 7 ms sleeps 13. Pending output is flushed about every 500 ms. Once stopped is set, the
      // application is destroyed.
      postEvent(1, null);
      long lastFlushTime = 0L;

      while (!stopped)
      {
        long frameStartTime = System.currentTimeMillis();
        handleKey(getPendingKey());

        if (repaintRequested) {
          repaintRequested = false;
          repaintNow();
        }

        long now = System.currentTimeMillis();

        // at most one frame every 20 ms
        long delta = now - frameStartTime;
        if (delta < 20L) {
          UMidlet.sleep(20L - delta);
        }

        // now was taken before the sleep, so the flush period is measured from frame starts.
        if (now - lastFlushTime > 500L) {
          synchronized (connectionLock) {
            if (connection != null) {
              try {
                // flush all pending outputs
                connection.flush(true);
              } catch (Exception e) {
              }
            }
            lastFlushTime = now;
          }
        }
      }

      UMidlet.instance.destroyApp(false);
    }
  }

  /**
   * Called once per frame with the pending key, 0 meaning none. When no dialog is open, a script
   * on the displayed screen sees the key first. Codes below 65535 go to onKeyPress; release codes
   * go to onKeyUp with the 65535 offset removed. The returned integer replaces the key, so a
   * return of 0 swallows it. The key then goes to the dialog or the screen, the overlays list is
   * stepped, and the busy indicator moves.
   */
  private void handleKey(int key) {
    // Clear key during transitions
    if (transitionMode != 0) {
      key = 0;
    }

    ClockedMenuPanel currentPanel = this.currentScreen;
    ClockedMenuPanel overlayPanel = this.overlayScreen;
    boolean shouldRepaint = false;

    try {
      Context ctx;

      // let the screen script see the key first
      if (currentPanel != null && overlayPanel == null && (ctx = currentPanel.getScript()) != null && key != 0) {
        try {
          Function onKey;
          if (key < 65535 && (onKey = ctx.getFunction("onKeyPress")) != null) {
            synchronized (currentPanel) {
              key = ((Integer)onKey.invoke(ctx, null,
                  new Expression[] { Context.toValue(key) })).intValue();
            }
          } else if (key >= 65535 && (onKey = ctx.getFunction("onKeyUp")) != null) {
            synchronized (currentPanel) {
              key = ((Integer)onKey.invoke(ctx, null,
                  new Expression[] { Context.toValue(key - 65535) })).intValue();
            }
          }
        } catch(Exception e) {}
      }

      if (currentPanel != null || overlayPanel != null) {
        boolean ok = false;

        // Keys 5 and 6 repeat while held. The first pass goes through because lastKeyTime is 0;
        // later waits are 250, 200, 150, 100, 50 and then 10 ms each, and any frame with another
        // key or none resets this. Other keys pass only while input is enabled, but 5 and 6 also
        // pass while it is disabled.
        if (key != 6 && key != 5) {
          if (key != 0 && isInputEnabled()) {
            ok = true;
          }
          lastKeyTime = 0L;
          keyRepeatDelay = 300L;
        } else if (System.currentTimeMillis() - lastKeyTime > keyRepeatDelay) {
          // key repeat with acceleration
          lastKeyTime = System.currentTimeMillis();
          keyRepeatDelay = Math.max(10L, keyRepeatDelay-50L);
          ok = true;
        }

        if (ok) {
          if (overlayPanel != null) {
            key = overlayPanel.handleKey(key);
          } else {
            boolean slide = false;
            // Left and right (3 and 4) scroll the panel instead when it cannot move focus. There
            // are seven scrollStep calls, i from 7 down to 1 out of 7, each painted and followed
            // by 15 ms, so the slide takes at least about 105 ms.
            if (key == 3 || key == 4) {
              slide = !currentPanel.canMoveFocus();
            }

            if (slide) {
              for (int i=7; i>0; i--) {
                synchronized (currentPanel) {
                  currentPanel.scrollStep(key, i, 7);
                }

                repaintNow();
                UMidlet.sleep(15L);
              }
            } else {
              synchronized (currentPanel) {
                key = currentPanel.handleKey(key);
              }
            }
          }

          // Only direction codes returned by the handler survive. Anything else becomes 0 and is
          // cleared below, while a surviving direction stays pending and is handled again next
          // frame.
          if (key != 6 && key != 5 && key != 3 && key != 4) {
            key = 0;
          }
          shouldRepaint = true;
        }
      }

      // Each overlay's update() returns a state. 1 asks for a repaint. 2 removes the overlay,
      // stepping the index back so the next element is not skipped. 3 sends opcode 106 with the
      // displayed screen id and the widget's id. Any other value does nothing.
      synchronized (overlays) {
        int idx = 0;
        while (idx < overlays.size()) {
          Animatable overlay = (Animatable)overlays.elementAt(idx++);
          int state = overlay.update();
          if (state == 1) {
            shouldRepaint = true;
            continue;
          }
          if (state == 2) {
            overlays.removeElementAt(--idx);
            continue;
          }
          if (state == 3 && currentPanel != null) {
            int instanceId = currentPanel.getId();
            int buttonKey = ((AnimatedWidget)overlay).getId();

            synchronized (connectionLock) {
              connection.writeByte(106);
              connection.writeShort(instanceId);
              connection.writeShort(buttonKey);
              connection.flush(true);
            }
          }
        }
      }

      if (TimedOverlay.update()) {
        shouldRepaint = true;
      }
    } catch (Exception e) {
    }

    // While input is disabled, the busy frame moves every 200 ms and bounces between 0 and 4:
    // 0,1,2,3,4,3,2,1,0,1 and so on. Passing 4 sets it to 3 and flips the step; dropping below 0
    // sets it to 1.
    if (!isInputEnabled()) {
      // advance the busy indicator
      long now = System.currentTimeMillis();
      if (now - lastFrameTime > 200L) {
        lastFrameTime = now;
        animFrame += animStep;
        if (animFrame < 0) {
          animFrame = 1;
          animStep = (byte)-animStep;
        } else if (animFrame > 4) {
          animFrame = 3;
          animStep = (byte)-animStep;
        }

        shouldRepaint = true;
      }
    }

    if (shouldRepaint) {
      repaintRequested = true;
    }

    // A consumed key is cleared. After a release the key is always cleared, so the offset code is
    // handled only once.
    if (key == 0) {
      clearPendingKey();
    }

    if (keyUpPending) {
      keyUpPending = false;
      clearPendingKey();
    }
  }

  /**
   * Draws five boxes on the bottom soft-key row. Box animFrame is drawn in theme colour 10 and the
   * others in colour 8. The theme comes from the screen's command bar, with slot 2 winning over
   * slot 1, otherwise the passed one. Each box is a seventh of the bar wide: with barWidth 140 and
   * delta 20, boxes start 6, 33 and 60 px from the left edge after its delta / 4 shift.
   */
  private void drawIndicator(ClockedMenuPanel bottomScreen, Graphics g, Theme theme) {
    Metrics m1 = bottomScreen.getMenu(1);
    Metrics m2 = bottomScreen.getMenu(2);
    if (m1 != null) {
      theme = m1.getTheme();
    }
    if (m2 != null) {
      theme = m2.getTheme();
    }

    int h = Metrics.softKeyHeight();
    // size is half the soft-key height, e.g. 10 for a 20 px row. The bar is capped at fifteen
    // sizes (150 here) and at the scaled width minus 6.
    int size = h*5/10;
    int barWidth = Math.min(ClockedMenuPanel.scaleWidth(this.width)-6, size*5*3);
    int delta = barWidth/7;
    int left = this.width-6-barWidth;
    int top = this.height-h+1;

    // draw full surrounding box
    g.setColor(theme.getColor(4));
    g.fillRoundRect(left-3, top-1, barWidth+10+6, h+1, h/2, h/2);
    g.setColor(theme.getColor(5));
    g.drawRoundRect(left-3, top-1, barWidth+10+6, h+1, h/2, h/2);

    left += delta/4;

    for (int i=0; i<5; i++) {
      g.setColor(i == animFrame ? theme.getColor(10) : theme.getColor(8));
      int x = left + (i+1) * (barWidth-delta*5) / 6 + i*delta;
      g.fillRect(x, top+(h-size)/2, delta, size);
      g.setColor(theme.getColor(5));
      g.drawRect(x, top+(h-size)/2, delta, size);
    }
  }

  /**
   * Paints the displayed screen, then timed overlays, the dialog and the busy indicator, so later
   * layers cover earlier ones. Local copies of currentScreen and overlayScreen keep one frame
   * consistent if another thread swaps them mid-paint.
   */
  public final void paint(Graphics g) {
    // first time drawing
    if (firstPaint) {
      LabelItem.init(g);
      firstPaint = false;
    }

    ClockedMenuPanel currentScreen = this.currentScreen;
    ClockedMenuPanel overlayScreen = this.overlayScreen;

    // No screen means the splash is drawn. This path returns before Painter.endFrame.
    if (currentScreen == null) {
      // splash screen
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, height);
      Image logo = recordStore.getLogo();
      if (logo != null) {
        g.drawImage(logo, width/2, height/2, Graphics.HCENTER | Graphics.VCENTER);
      }

      String line1 = UMidlet.messages[0];
      String line2 = UMidlet.messages[1];
      String oneLine = line1 + " " + line2;
      Font font = Font.getDefaultFont();

      g.setFont(font);
      g.setColor(0);

      // draw on one line if it fits
      if (font.stringWidth(oneLine) <= width) {
        g.drawString(oneLine, width/2, height, Graphics.HCENTER | Graphics.BOTTOM);
        return;
      }
      g.drawString(line1, width/2, height-font.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
      g.drawString(line2, width/2, height, Graphics.HCENTER | Graphics.BOTTOM);
      return;
    }

    Theme topTheme;
    synchronized (currentScreen) {
      topTheme = currentScreen.getTheme();

      if (transitionMode == 1) {
        // Offset: negative = slide left, positive = slide right
        int offsetX;
        // Forward progress p gives an offset of width*(100-p)/100, so p 25 on a 240 px screen puts
        // the panel at x 180. Backward progress gives a negative offset, -180 for -25, so the
        // panel enters from the left.
        if (transitionProgress > 0) {
          offsetX = width * (100-transitionProgress) / 100;
        } else {
          offsetX = -width * (100+transitionProgress) / 100;
        }

        currentScreen.paintPanel(g, offsetX, 0, (byte)0);

        // Draw divider line
        g.setColor(topTheme.getColor(5));
        g.drawLine(offsetX, 0, offsetX, height);
      } else {
        currentScreen.paintPanel(g, 0, 0, (byte)0);
      }
    }

    TimedOverlay.paintAll(g);

    // do we have a dialog?
    if (overlayScreen != null) {
      synchronized (overlayScreen) {
        int w = overlayScreen.getWidth();
        int h = overlayScreen.getHeight();

        // The dialog is centred with x one pixel left of centre. dispatchPointer subtracts the
        // same offsets, so both places must change together.
        int x = (width-w)/2 - 1;
        int y = (height-h)/2;

        // Animate dialog sliding in from right
        if (transitionMode == 2) {
          // On open, progress runs 20, 40 and on to 100, and x moves from most of the way past the
          // right edge back to rest. On close, progress is negative, and -100 puts x at the screen
          // width.
          if (transitionProgress < 0) {
            x += (width-x) * (-transitionProgress) / 100;
          } else {
            x += (width-x) * (100-transitionProgress) / 100;
          }
        }

        ColorSet sf = overlayScreen.getTheme().frame;

        // A themed frame is drawn around the panel, grown by its border sizes. Without one, the
        // panel area is filled, and two outline rectangles, grey then black, form a shadow.
        if (sf != null) {
          sf.draw(g, x-sf.getBorderLeft(), y-sf.getBorderTop()-1, w+sf.getBorderLeft()+sf.getBorderRight(), h+sf.getBorderTop()+sf.getBorderBottom()+1);
        } else {
          // Draw frame
          g.setColor(overlayScreen.getTheme().getColor(4));
          g.fillRect(x, y, w, h);

          // Draw subtle shadow
          g.setColor(80, 80, 80);
          g.drawRect(x-1, y-1, w+2-1, h+2-1);
          g.setColor(0, 0, 0);
          g.drawRect(x-2, y-2, w+4-1, h+4-1);
        }

        overlayScreen.paintPanel(g, x, y, (byte)2);
      }
    }

    // The busy indicator uses the base screen even while a dialog is up.
    if (!isInputEnabled() && topTheme != null) {
      drawIndicator(currentScreen, g, topTheme);
    }

    Painter.endFrame();
  }

  /**
   * Reuses one dialog panel for all messages. It is emptied, themed (with the current screen's
   * theme when none is given) and filled with the text, two null entries, and either the option
   * buttons or an Ok button. The callback id and options are kept for attach, which sends the
   * chosen option back. Creating the panel needs dialogWidth and dialogHeight, which setSize
   * computes.
   */
  public final void showDialog(String text, int callbackId, Vector options, Theme theme) {
    if (dialogScreen == null) {
      // Create dialog panel
      dialogScreen = new ClockedMenuPanel(Theme.get(-1, null), dialogWidth, dialogHeight, (byte)2, false);
      dialogScreen.setListener(this);
    }

    dialogScreen.removeAll();
    dialogScreen.setAlign((byte)2);

    if (theme == null) {
      ClockedMenuPanel current = currentScreen;
      theme = current == null ? Theme.defaultTheme : current.getTheme();
    }

    // Set dialog text
    dialogScreen.setTheme(theme);
    new ItemText(0, text, dialogScreen.getTheme(), dialogScreen);
    dialogScreen.add(null);
    dialogScreen.add(null);

    if (options != null && !options.isEmpty()) {
      // add all options as buttons
      for (int i=0; i<options.size(); i++) {
        dialogScreen.add((LabeledTextItem)options.elementAt(i));
      }

      // A soft-key menu left in slot 1 by an earlier Ok dialog is replaced with an empty menu when
      // options are shown.
      if (dialogScreen.getMenu(1) != null) {
        Metrics emptyMenu = new Metrics(Theme.defaultTheme, "", 0, 1);
        dialogScreen.setMenu(emptyMenu);
      }
    } else {
      // Add OK button
      int minWidth = theme.getColor(27) * (dialogWidth-6) / 100;
      int maxWidth = theme.getColor(28) * (dialogWidth-6) / 100;
      if (minWidth == 0) {
        minWidth = dialogWidth / 2;
      }
      okButton = new LabeledTextItem(theme, "Ok", minWidth, maxWidth);
      // Id -1 matches the -1 command in handleCommand, and attach also recognises the button by
      // identity.
      okButton.setId(-1);
      dialogScreen.add(okButton);

      Theme menuTheme = commandBarTheme();

      if (menuTheme != null) {
        Metrics okMenu = new Metrics(menuTheme, "", 1, 1);
        okMenu.add(new Command(-1, "Ok", dialogScreen, null));
        dialogScreen.setMenu(okMenu);
      }
    }

    dialogScreen.layout();

    dialogOptions = options;
    dialogCallbackId = callbackId;
    setOverlay(dialogScreen);
  }

  /**
   * Caps the overlay at dialogHeight and turns on scrolling only when the content is taller. With
   * content 300 and dialogHeight 213, the height becomes 213 and scrolling is on. The scroll is
   * reset each time, so a relayout during a download jumps back to the top.
   */
  private void layoutDialog() {
    overlayScreen.layout();
    int requiredHeight = overlayScreen.getContentHeight();
    overlayScreen.setHeight(Math.min(requiredHeight, dialogHeight));
    overlayScreen.setScrollable(requiredHeight > dialogHeight);
    overlayScreen.resetScroll();
  }

  /**
   * Returns the slot 1 theme, else the slot 2 theme, else null. Callers add no soft-key menu to a
   * dialog when it is null. drawIndicator picks its slots in the opposite order.
   */
  private Theme commandBarTheme() {
    ClockedMenuPanel screen = this.currentScreen;

    Theme scheme = null;
    if (screen != null) {
      // use the theme of the current command bar
      Metrics bar1 = screen.getMenu(1);
      Metrics bar2 = screen.getMenu(2);
      if (bar1 != null) {
        scheme = bar1.getTheme();
      } else if (bar2 != null) {
        scheme = bar2.getTheme();
      }
    }

    return scheme;
  }

  /**
   * With animateDialogs, the panel slides out in five steps before overlayScreen is cleared, so it
   * stays painted during the slide. Saved options are dropped only when the overlay being closed
   * is the shared dialog, so closing the save dialog leaves them untouched.
   */
  public final void closeDialog() {
    if (animateDialogs) {
      transitionProgress = 0;
      transitionMode = 2;
      animateTransition(-1, 5, 10);
    }

    // Only clear options if closing this dialog
    if (overlayScreen == dialogScreen) {
      dialogOptions = null;
    }
    overlayScreen = null;
    repaintRequested = true;
  }

  /**
   * With animateDialogs, mode 2 and progress 0 are set before the overlay is installed. The first
   * paint therefore puts it fully past the right edge, and it then slides in over five steps.
   */
  public final void setOverlay(ClockedMenuPanel overlay) {
    if (animateDialogs) {
      transitionProgress = 0;
      transitionMode = 2;
    }
    overlayScreen = overlay;
    layoutDialog();
    if (animateDialogs) {
      animateTransition(1, 5, 10);
    }
    repaintRequested = true;
  }

  /**
   * Builds alternating key and value strings and sends opcode 118, the pair count as a byte, then
   * each pair. CT lists every supported media content type, each followed by ';'. POINTER is two
   * digits, press support then motion support, e.g. "10". Optional keys appear only when their
   * value exists. Any exception abandons the reply.
   */
  private void sendDeviceProperties() {
    // send device properties to the server
    try {
      String[] cts = Manager.getSupportedContentTypes(null);
      StringBuffer buf = new StringBuffer();
      for (int i=0; i<cts.length; i++) {
        buf.append(cts[i]).append(";");
      }
      String contentTypes = buf.toString();

      Vector props = new Vector(10);
      props.addElement("UID");
      props.addElement(UMidlet.uid);
      props.addElement("PLATFORM");
      props.addElement(UMidlet.platform);
      props.addElement("PARTNER");
      props.addElement(UMidlet.partner);
      props.addElement("MEMORY");
      props.addElement("" + Runtime.getRuntime().totalMemory());
      props.addElement("RMSSIZE");
      props.addElement("" + recordStore.getSize());
      props.addElement("RMSSIZEA");
      props.addElement("" + recordStore.getAvailableSize());
      props.addElement("SMS");
      props.addElement(UMidlet.hasSms() ? "1" : "0");
      props.addElement("FILESYSTEM");
      props.addElement(UMidlet.hasFileSystem() ? "1" : "0");
      String pointerValue = (hasPointerEvents()?"1":"0")+(hasPointerMotionEvents()?"1":"0");
      props.addElement("POINTER");
      props.addElement(pointerValue);
      props.addElement("CT");
      props.addElement(contentTypes);
      if (urlHistory != null) {
        props.addElement("HH");
        props.addElement(urlHistory);
      }
      if (UMidlet.installId != null) {
        props.addElement("I");
        props.addElement(UMidlet.installId);
      }
      if (UMidlet.projectId != null) {
        props.addElement("PJID");
        props.addElement(UMidlet.projectId);
      }
      if (LabelItem.isConfigured()) {
        props.addElement("NL");
        props.addElement(LabelItem.isConfigured() ? "1" : "0");
      }

      synchronized (connectionLock) {
        connection.writeByte(118);
        connection.writeByte(props.size()/2);
        for (int i=0; i<props.size(); i+=2) {
          connection.writeString((String)props.elementAt(i));
          connection.writeString((String)props.elementAt(i+1));
        }
        connection.flush(false);
      }
    } catch (Exception e) {}
  }

  /**
   * For each requested key, the value comes from the bundled resource lines of the form key:value,
   * then from the application properties, then from system properties. Blank keys skip the last
   * two. Reply 122 repeats the count, then each key with a presence byte and, when present, the
   * value. Keys are trimmed before lookup and sent back trimmed.
   */
  private void sendAppProperties() {
    byte count = connection.readByte();

    // properties bundled in the resource file come first
    Vector bundled = UMidlet.readLines(UMidlet.instance.readResource("/p.png"));

    int limit = bundled.size();
    Vector keys = new Vector(count);
    Vector values = new Vector(count);
    for (int i=0; i<count; i++) {
      String key = connection.readString().trim();
      String value = null;

      String prefix = key+":";
      for (int j=0; j<limit; j++) {
        String line = (String)bundled.elementAt(j);
        if (line.startsWith(prefix)) {
          value = line.substring(prefix.length());
          break;
        }
      }

      if (value == null && key.length() > 0) {
        value = UMidlet.instance.getAppProperty(key);
      }
      if (value == null && key.length() > 0) {
        value = System.getProperty(key);
      }

      keys.addElement(key);
      values.addElement(value);
    }

    synchronized(connectionLock) {
      connection.writeByte(122);
      connection.writeByte(count);
      for (int i=0; i<count; i++) {
        String key = (String)keys.elementAt(i);
        String value = (String)values.elementAt(i);

        connection.writeString(key);
        if (value == null) {
          connection.writeByte(0);
        } else {
          connection.writeByte(1);
          connection.writeString(value);
        }
      }
      connection.flush(false);
    }
  }

  /**
   * Reply 112 pairs a link URL with its result text, which is empty on success.
   */
  private void sendLinkResult(String url, String result) {
    synchronized (connectionLock) {
      connection.writeByte(112);
      connection.writeString(url);
      connection.writeString(result);
      connection.flush(false);
    }
  }

  /**
   * A bare 111, sent when a store or fetch request fails.
   */
  private void sendAck() {
    synchronized (connectionLock) {
      connection.writeByte(111);
      connection.flush(true);
    }
  }

  /**
   * Reply 116 with the file name from the server, plus 1 to accept the download or 0 to refuse it.
   */
  private void sendSaveReply(boolean accepted) {
    synchronized (connectionLock) {
      connection.writeByte(116);
      connection.writeString(saveFileName);
      connection.writeByte(accepted ? 1 : 0);
      connection.flush(false);
    }
  }

  /**
   * Reply 110 lists the names of type 1 records, with the count written as a byte.
   */
  private void sendRecordNames() {
    Vector names = recordStore.listRecords(1);

    synchronized (connectionLock) {
      int ct = names.size();
      connection.writeByte(110);
      connection.writeByte(ct);
      for (int i=0; i<ct; i++) {
        connection.writeString((String)names.elementAt(i));
      }
      connection.flush(false);
    }
  }

  /**
   * Writes 119, the address id as a byte and the payload directly on the caller's thread, unlike
   * postEvent, which queues.
   */
  public final void postEvent2(int addressId, String payload) {
    synchronized (connectionLock) {
      connection.writeByte(119);
      connection.writeByte(addressId);
      connection.writeString(payload);
      connection.flush(false);
    }
  }

  // Sends back opcode 121 with the record names of the requested group.
  private void sendRecordList(int groupId) {
    Vector names = recordStore.listRecords(groupId);

    synchronized (connectionLock) {
      int ct = names.size();
      connection.writeByte(121);
      connection.writeByte(groupId);
      // Unlike reply 110, the count here is a short.
      connection.writeShort(ct);
      for (int i=0; i<ct; i++) {
        connection.writeString((String)names.elementAt(i));
      }
      connection.flush(false);
    }
  }

  /**
   * Handles "script:" links locally. Input, which attach disabled, is enabled again, and the text
   * after the prefix is dispatched to the item's panel script when the item is Dispatchable. Every
   * "script:" link returns true, so none of them reach the server, even when no script ran.
   */
  private boolean handleScriptLink(Widget item, String url) {
    if (!url.startsWith("script:")) {
      return false;
    }

    enableInput();

    ClockedMenuPanel screen = item.getPanel();
    if (screen != null && screen.getScript() != null && item instanceof Dispatchable) {
      try {
        screen.getScript().dispatch((Dispatchable)item, url.substring("script:".length()));
      } catch (Exception e) {
      }
    }

    return true;
  }

  /**
   * The sub-message byte selects the update. Each payload is read in full even when the chat
   * widget or its screen is missing, which keeps the stream aligned. Sub ids 1, 2 and 3 carry a
   * short count of user records; 6 and 10 carry string tables from readHashtable. Unknown sub ids
   * read nothing more. A repaint is requested in every case.
   */
  private void handleChatUpdate(int screenId, int widgetId) throws IOException {
    ClockedMenuPanel screen = findScreen(screenId);
    ChatView chat = screen != null ? (ChatView)screen.findWidget(widgetId, true) : null;

    byte id = connection.readByte();
    if (id == 1) {
      short len = connection.readShort();
      long[] userIds = new long[len];
      String[] names = new String[len];
      for (int i=0; i<len; i++) {
        userIds[i] = connection.readLong();
        names[i] = connection.readString();
      }
      if (chat != null) {
        chat.addMessages(userIds, names);
      }
    } else if (id == 2) {
      short len = connection.readShort();
      long[] newIds = new long[len];
      int[] newLevels = new int[len];
      String[] names = new String[len];
      for (int i=0; i<len; i++) {
        newIds[i] = connection.readLong();
        newLevels[i] = connection.readInt();
        names[i] = connection.readString();
      }
      if (chat != null) {
        chat.updateUsers(newIds, names, newLevels);
      }
    } else if (id == 3) {
      short len = connection.readShort();
      long[] removeIds = new long[len];
      for (int i=0; i<len; i++) {
        removeIds[i] = connection.readLong();
      }
      if (chat != null) {
        chat.removeUsers(removeIds);
      }
    } else if (id == 6) {
      Hashtable variables = readHashtable();
      if (chat != null) {
        chat.setVariables(variables);
      }
    } else if (id == 7) {
      String title = connection.readString();
      if (chat != null) {
        chat.setTitle(title);
      }
    } else if (id == 8) {
      String text = connection.readString();
      if (chat != null) {
        chat.setInputText(text);
      }
    } else if (id == 9) {
      long userId = connection.readLong();
      int level = connection.readInt();
      if (chat != null) {
        chat.setUserLevel(userId, level);
      }
    } else if (id == 10) {
      long userId = connection.readLong();
      Hashtable variables = readHashtable();
      if (chat != null) {
        chat.setUserVariables(userId, variables);
      }
    } else if (id == 11) {
      String text = connection.readString();
      if (chat != null) {
        chat.addMessage(text);
      }
    } else if (id == 12) {
      String text = connection.readString();
      if (chat != null) {
        chat.setScript(text);
      }
    } else if (id == 13) {
      String event = connection.readString();
      int systemId = connection.readInt();
      int subSystemId = connection.readInt();
      if (chat != null) {
        chat.setEvent(systemId, subSystemId, event);
      }
    }

    repaintRequested = true;
  }

  /**
   * Recognises three prefixes with backslash separators. For sms\7\555\Hi\Hello the parts are
   * reply id 7, destination 555, title Hi and body Hello. The body takes everything after the
   * third separator, so it may hold more backslashes. The SMS goes out on an event-3 thread, while
   * web and call links go to platformRequest at once and are reported through 112. Any other URL
   * returns false.
   */
  private boolean handleUrlScheme(String customUrl) {
    if (customUrl.startsWith("sms\\")) {
      enableInput();

      // "sms" "\" replyId "\" dest "\" title "\" body
      String tail = customUrl.substring(4);
      int firstSlash = tail.indexOf('\\');
      String replyId = tail.substring(0, firstSlash);

      tail = tail.substring(firstSlash+1);
      firstSlash = tail.indexOf('\\');
      String dest = tail.substring(0, firstSlash);

      tail = tail.substring(firstSlash+1);
      firstSlash = tail.indexOf('\\');
      String title = tail.substring(0, firstSlash);
      String body = tail.substring(firstSlash+1);

      postEvent(3, new SmsRequest(replyId, dest, title, body));

      return true;
    }
    if (customUrl.startsWith("web\\")) {
      enableInput();

      String address = customUrl.substring(4);
      String answ = "";

      try {
        UMidlet.instance.platformRequest("http://" + address);
      } catch (ConnectionNotFoundException e) {
        answ = e.toString();
      }

      sendLinkResult(customUrl, answ);
      return true;
    }
    if (customUrl.startsWith("call\\")) {
      enableInput();

      String number = customUrl.substring(5);
      String answ = "";

      try {
        UMidlet.instance.platformRequest("tel:" + number);
      } catch (ConnectionNotFoundException e) {
        answ = e.toString();
      }

      sendLinkResult(customUrl, answ);
      return true;
    }

    return false;
  }

  /**
   * Called when a widget is activated; while input is disabled it ignores everything, so no second
   * request goes out before the server answers. Dialog option buttons are matched by identity
   * against the saved options. A "confirm:" option is dispatched to the script of the screen under
   * the dialog; any other option sends 115 with the callback id and the option id. Other widgets
   * disable input and send their own message: 101 for links, event 2 with tag 100 for keyed
   * buttons, 103, 104 and 102 for list, combo box and check box, and 124 for text fields.
   */
  public final void attach(Widget item) {
    // Do nothing if input is disabled
    if (!isInputEnabled()) {
      return;
    }

    if (item == okButton) {
      closeDialog();
      return;
    }

    // A widget outside any panel is credited to the displayed screen.
    ClockedMenuPanel screen = item.getPanel();
    if (screen == null) {
      screen = currentScreen;
    }

    if (item.getType() == 2 && dialogOptions != null) {
      // is it one of the dialog options?
      for (int i=0; i<dialogOptions.size(); i++) {
        if (item == dialogOptions.elementAt(i)) {
          LabeledTextItem option = (LabeledTextItem)item;
          String cb = option.getUrl();

          if (cb != null && cb.startsWith("confirm:")) {
            // handled locally by the script of the screen under the dialog
            try {
              currentScreen.getScript().dispatch(option, cb.substring("confirm:".length()));
            } catch (Exception e) {
            }
          } else {
            // Send dialog callback
            disableInput();
            int callbackId = dialogCallbackId;
            int id = item.getId();

            synchronized (connectionLock) {
              connection.writeByte(115);
              connection.writeShort(callbackId);
              connection.writeByte(id);
              connection.flush(true);
            }
          }

          closeDialog();
          return;
        }
      }
    }

    // disable screen interaction when commands are hit
    disableInput();

    int id = screen.getId();
    switch (item.getType()) {
      case 1:
      case 2:
      case 3:
      case 7:
      {
        String url;
        if ((url = (item.getType() == 3)
              ? ((LabelItem)item).getUrl()
              : (item.getType() == 2)
              ? ((LabeledTextItem)item).getUrl()
              : (item.getType() == 7)
              ? ((AnimatedWidget)item).getUrl()
              : ((TextBlock)item).getUrl()) != null) {
          // Local schemes and script links take precedence; any other link goes out as 101. While
          // a dialog is open, it is closed first and its callback id is sent in place of the
          // screen id.
          if (handleUrlScheme(url)) {
            closeDialog();
            return;
          }

          if (handleScriptLink(item, url)) {
            return;
          }

          int screenId = id;
          if (overlayScreen != null) {
            closeDialog();
            screenId = dialogCallbackId;
          }
          // Send link request
          synchronized (connectionLock) {
            connection.writeByte(101);
            connection.writeShort(screenId);
            connection.writeString(url);
            connection.flush(true);
          }
          return;
        }
        // A button without a URL posts event 2, so the values of the widgets named by its keys
        // travel with the press.
        if (item instanceof LabeledTextItem) {
          postEvent(2, buildPacket(100, id, item.getId(), ((LabeledTextItem)item).getKeys()));
        }
        return;
      }
      case 4:
        // Send list item selection
        synchronized (connectionLock) {
          connection.writeByte(103);
          connection.writeShort(id);
          connection.writeShort(item.getId());
          connection.writeInt(((ItemList)item).getSelectedIndex());
          connection.flush(true);
        }
        return;
      case 5:
        // Send combobox selection
        synchronized (connectionLock) {
          connection.writeByte(104);
          connection.writeShort(id);
          connection.writeShort(item.getId());
          connection.writeInt(((ComboBox)item).getSelectedIndex());
          connection.flush(true);
        }
        return;
      case 6:
        // Send checkbox selection
        synchronized (connectionLock) {
          connection.writeByte(102);
          connection.writeShort(id);
          connection.writeShort(item.getId());
          connection.writeByte(((CheckBox)item).isChecked() ? 1 : 0);
          connection.flush(true);
        }
        return;
      case 8:
      {
        // Send value for a changed TextField
        TextField field = (TextField)item;
        // A field that needs no response enables input right away. A field that sends only changes
        // and still holds its initial text sends nothing and enables input.
        if (!field.needsResponse()) {
          enableInput();
        }

        String value = field.getText();
        String oldValue = field.getInitialText();

        boolean changed = true;
        if (field.sendsChangesOnly() && value.equals(oldValue)) {
          changed = false;
        }

        if (changed) {
          // in case we send it, update locally
          field.setValue(value);

          synchronized (connectionLock) {
            connection.writeByte(124);
            connection.writeShort(id);
            connection.writeShort(item.getId());
            connection.writeString(field.getText());
            connection.flush(true);
          }
          return;
        }

        enableInput();
        return;
      }
      default:
        return;
    }
  }

  /**
   * Soft-key command handler; only type 0 commands are acted on. On the error screen (id -666), 1
   * exits and 2 retries. While any overlay is up, only -1 (close), -2 (start saving) and -3
   * (cancel saving) act, and other commands are ignored. Otherwise the command goes out as event 2
   * with tag 114 and its keys.
   */
  public final void handleCommand(ClockedMenuPanel screen, Command command) {
    int commandId = command.getId();
    int[] keys = command.getKeys();
    boolean requiresDisabledInput = command.disablesInput();

    if (command.getType() != 0) {
      return;
    }

    if (screen.getId() == -666) {
      // Error screen
      if (commandId == 1) {
        // Exit
        stopped = true;
        UMidlet.instance.destroyApp(false);
        return;
      }
      if (commandId == 2) {
        // Retry
        UMidlet.display.setCurrent(this);
        postEvent(1, null);
      }

      return;
    }

    if (commandId == Integer.MIN_VALUE) {
      return;
    }

    if (overlayScreen != null) {
      if (commandId == -1) {
        // OK, close dialog
        closeDialog();
        return;
      }
      if (commandId == -2) {
        // save the file under the entered name
        String name = fileNameField.getText();
        downloadStream = fileSaver.openOutput(name);
        statusBar.removeAll();
        if (downloadStream == null) {
          new ItemText(0, UMidlet.messages[21], statusBar.getTheme(), statusBar);
        } else {
          new ItemText(0, UMidlet.messages[22] + "0%", statusBar.getTheme(), statusBar);
          disableInput();
          sendSaveReply(true);
        }
        layoutDialog();
        return;
      }
      if (commandId == -3) {
        // cancel the download
        sendSaveReply(false);
        closeDialog();
        return;
      }
      return;
    }

    if (requiresDisabledInput) {
      disableInput();
    }

    postEvent(2, buildPacket(114, screen.getId(), commandId, keys));
  }

  /**
   * Screens are keyed by their id boxed as an Integer.
   */
  private ClockedMenuPanel findScreen(int screenId) {
    return (ClockedMenuPanel)screens.get(UMidlet.toInteger(screenId));
  }

  /**
   * The input flag is read and written only through these three methods, under the canvas monitor,
   * so each thread sees the latest value.
   */
  public final synchronized void disableInput() {
    inputEnabled = false;
  }

  /**
   * Enabling also returns the busy frame to 0, so the next wait starts on the first box.
   */
  private synchronized void enableInput() {
    inputEnabled = true;
    animFrame = 0;
  }

  private synchronized boolean isInputEnabled() {
    return inputEnabled;
  }

  /**
   * dispose hides the old screen, and the third flag calls show() on the new one. The overlays
   * list is rebuilt for the new screen with every entry reset, and timed overlays are told the
   * screen changed. Callers pass currentScreen with both flags false just to rebuild overlays
   * after a change.
   */
  private void setScreen(ClockedMenuPanel screen, boolean dispose, boolean resetKeys) {
    ClockedMenuPanel oldScr = currentScreen;

    if (dispose && oldScr != null) {
      oldScr.hide();
    }

    currentScreen = screen;
    collectOverlays();
    resetOverlays();

    if (resetKeys && screen != null) {
      screen.show();
    }

    TimedOverlay.onScreenChanged();
  }

  /**
   * Calls reset on every entry under the overlays lock, right after the list is rebuilt.
   */
  private void resetOverlays() {
    synchronized (overlays) {
      int ct = overlays.size();
      for (int i = 0; i < ct; i++) {
        Animatable overlay = (Animatable)overlays.elementAt(i);
        overlay.reset();
      }
    }
  }

  /**
   * The screen itself comes first, then its widgets of types 7, 12 and 2 in that order; handleKey
   * steps this list every frame. With no screen the list stays empty.
   */
  private void collectOverlays() {
    ClockedMenuPanel screen = this.currentScreen;

    synchronized (overlays) {
      overlays.removeAllElements();
      if (screen != null) {
        overlays.addElement(screen);
        screen.collect(overlays, 7);
        screen.collect(overlays, 12);
        screen.collect(overlays, 2);
      }
    }
  }

  /**
   * Id -666 routes this screen's commands to the error branch of handleCommand. Retry (id 2) goes
   * in slot 1 and Exit (id 1) in slot 2. Type 0 shows messages[9] and any other type messages[10].
   */
  private ClockedMenuPanel createErrorScreen(int type) {
    ClockedMenuPanel errScr = new ClockedMenuPanel(Theme.defaultTheme, width, height, (byte)0, false);
    errScr.setId(-666);

    // Create Exit/Retry commands for error screen
    Metrics exitMenu = new Metrics(errScr.getTheme(), "", 1, 2);
    Metrics retryMenu = new Metrics(errScr.getTheme(), "", 1, 1);
    exitMenu.add(new Command(1, UMidlet.messages[7], errScr, null));
    retryMenu.add(new Command(2, UMidlet.messages[8], errScr, null));

    // Show appropriate error text
    new ItemText(0, (type == 0 ? UMidlet.messages[9] : UMidlet.messages[10]), errScr.getTheme(), errScr);

    errScr.setMenu(retryMenu);
    errScr.setMenu(exitMenu);
    errScr.layout();

    return errScr;
  }

  /**
   * Blocks the calling thread for the whole animation. Progress is dir*100*i/steps for i from 1 to
   * steps-1, each with a repaint and a 10 ms sleep, then exactly dir*100; four forward steps give
   * 25, 50, 75 and 100. Returning transitionMode to 0 at the end lets keys and pointer events
   * through again.
   */
  private void animateTransition(int dir, int steps, int delay) {
    // dir: 1 = forward, -1 = backward
    for (int i=1; i<steps; i++) {
      transitionProgress = dir * 100 * i / steps;
      repaintNow();
      UMidlet.sleep(10L);
    }

    transitionProgress = dir * 100;
    repaintNow();

    transitionMode = 0;
  }

  /**
   * The clock mode is applied first, then every stored screen refreshes its clock under its own
   * lock.
   */
  private void setClock(int mode, long time) {
    if (mode == 1) {
      ClockedMenuPanel.setClock(time, System.currentTimeMillis());
    } else if (mode == 2) {
      ClockedMenuPanel.pauseClock();
    } else {
      ClockedMenuPanel.resetClock();
    }

    for (Enumeration it = screens.elements(); it.hasMoreElements(); ) {
      ClockedMenuPanel screen = (ClockedMenuPanel)it.nextElement();
      synchronized (screen) {
        screen.updateClock();
      }
    }

    repaintRequested = true;
  }

  /**
   * The same object always matches. With idOnly set, two different non-null panels also match when
   * their ids are equal.
   */
  private static boolean sameScreen(ClockedMenuPanel newScreen, ClockedMenuPanel currentScreen, boolean idOnly) {
    if (newScreen == currentScreen) {
      return true;
    }

    return idOnly && newScreen != null && currentScreen != null && newScreen.getId() == currentScreen.getId();
  }

  /**
   * A short count, then that many key and value strings; a repeated key keeps the later value.
   */
  private Hashtable readHashtable() throws IOException {
    short length = connection.readShort();
    Hashtable ht = new Hashtable(length);
    for (int i=0; i<length; i++) {
      ht.put(connection.readString(), connection.readString());
    }

    return ht;
  }

  /**
   * Values arrive as shorts and are widened to int. A count of 0 or less gives null rather than an
   * empty array.
   */
  private int[] readIntArray() throws IOException {
    short count = connection.readShort();
    if (count > 0) {
      int[] values = new int[count];
      for (int i = 0; i < count; i++) {
        values[i] = connection.readShort();
      }

      return values;
    }
    return null;
  }

  /**
   * Parses one widget of the given type and returns it, or null for a type without a case.
   * maxWidth and theme come from the enclosing layout, and exactWidth forces button widths to
   * maxWidth. Java evaluates the arguments of each call left to right, so calls that read the
   * connection inside their argument lists follow wire order.
   */
  private Object readObject(int objectType, int maxWidth, Theme theme,
      byte align, boolean exactWidth) throws IOException {
    Object obj = null;

    switch (objectType) {
      case 1: // LabeledTextItem
      {
        short themeId = connection.readShort();
        int flags = connection.readUnsignedByte();
        String text = connection.readString();
        boolean editable = (flags & 1) != 0;
        // Flag bits: 1 editable, 2 a URL follows (otherwise a key array), 4 four optional icons, 8
        // a tap string. With flags 0x06 the URL is read, then the icon block.
        boolean hasUrl = (flags & 2) != 0;
        String url = hasUrl ? connection.readString() : null;
        int[] mapping = hasUrl ? null : readIntArray();
        Theme itemTheme = Theme.get(themeId, theme);
        // Without exactWidth, theme values 27 and 28 are percentages of maxWidth: 200 with 40 and
        // 90 yields 80 and 180.
        int minItemWidth = exactWidth ? maxWidth : itemTheme.getColor(27)*maxWidth/100;
        int maxItemWidth = exactWidth ? maxWidth : itemTheme.getColor(28)*maxWidth/100;

        Widget[] icons = null;
        if ((flags & 4) != 0) {
          icons = new Widget[4];
          for (int i=0; i<icons.length; i++) {
            // Each icon slot starts with a presence byte. A present icon has a type and a short
            // that is read and dropped, and is parsed recursively.
            if (connection.readByte() > 0) {
              byte iconType = connection.readByte();
              connection.readShort();
              icons[i] = (Widget)readObject(iconType, maxWidth, itemTheme, align, false);
            }
          }
        }

        String tap = null;
        if ((flags & 8) != 0) {
          tap = connection.readString();
        }

        LabeledTextItem labeledTextItem = new LabeledTextItem(itemTheme, text, minItemWidth, maxItemWidth, editable, icons, tap);
        obj = labeledTextItem;
        labeledTextItem.setUrl(url);
        labeledTextItem.setKeys(mapping);
        break;
      }
      case 2: // CheckBox
      {
        short themeId = connection.readShort();
        String label = connection.readString();
        boolean isChecked = connection.readByte() > 0;
        boolean disabled = connection.readByte() > 0;
        obj = new CheckBox(Theme.get(themeId, theme), label, isChecked, disabled, 0, maxWidth);
        break;
      }
      case 3: // ComboBox
      {
        short themeId = connection.readShort();
        boolean disabled = connection.readByte() > 0;
        // List-style widgets get a third of the screen height. The selection index is applied only
        // after all entries are added.
        ComboBox comboBox = new ComboBox(Theme.get(themeId, theme), disabled, maxWidth, height / 3);
        obj = comboBox;
        short count = connection.readShort();
        short selIdx = connection.readShort();
        for (int i = 0; i < count; i++) {
          int itemId = connection.readInt();
          String text = connection.readString();
          comboBox.add(text, itemId);
        }
        comboBox.select(selIdx);
        break;
      }
      case 4: // TextBlock
      {
        short themeId = connection.readShort();
        String text = connection.readString();
        boolean focusable = connection.readByte() > 0;
        short v1 = connection.readShort();
        short v2 = connection.readShort();
        short v3 = connection.readShort();
        short v4 = connection.readShort();
        boolean marked = connection.readByte() > 0;
        short v5 = connection.readShort();
        short v6 = connection.readShort();
        TextBlock block = new TextBlock(null, Theme.get(themeId, theme), text, null, v1, v2, v3, v4, v5, v6);
        obj = block;
        block.setFocusable(focusable);
        block.setMarked(marked);
        break;
      }
      case 5: // ItemList
      {
        short themeId = connection.readShort();
        boolean disabled = connection.readByte() > 0;
        ItemList itemList = new ItemList(Theme.get(themeId, theme), disabled, maxWidth, height / 3);
        obj = itemList;
        short count = connection.readShort();
        for (int i = 0; i < count; i++) {
          int itemId = connection.readInt();
          String text = connection.readString();
          itemList.add(text, itemId);
        }
        break;
      }
      case 6: // TextField
      {
        short themeId = connection.readShort();
        String label = connection.readString();
        short maxLength = connection.readShort();
        int inputFlags = connection.readInt();
        String value = connection.readString();
        byte mode = connection.readByte();
        TextField field = new TextField(Theme.get(themeId, theme), label, maxLength, inputFlags, maxWidth, mode);
        obj = field;
        field.setValue(value);
        break;
      }
      case 7: // TextItem
      {
        short themeId = connection.readShort();
        String text = connection.readString();
        Theme itemTheme = Theme.get(themeId, theme);
        // A theme with a frame wraps the text in a packed LabelView sized to maxWidth. Otherwise a
        // bare ItemText is returned, and callers handle it in their own ItemText branch.
        if (itemTheme.frame != null) {
          LabelView labelView = new LabelView(itemTheme, maxWidth, align);
          new ItemText(0, text, itemTheme, labelView);
          labelView.pack();
          obj = labelView;
          break;
        }
        obj = new ItemText(0, text, itemTheme);
        break;
      }
      case 8: // TableItem
      {
        short first = connection.readShort();
        short second = connection.readShort();
        int third = connection.readInt();
        int fourth = connection.readInt();
        TableItem dataSource = new TableItem(first, second, third, fourth);
        String headerText = connection.readString();

        // A header is read only when its text is non-empty. The column and cell layout matches the
        // buffered table update of opcode 7.
        if (headerText.length() > 0) {
          dataSource.setHeader(headerText, connection.readShort(), connection.readShort(),
              connection.readByte() > 0, connection.readShort(), connection.readShort(),
              connection.readShort(), connection.readShort());
        }

        byte columns = connection.readByte();
        byte selection = connection.readByte();

        dataSource.setColumnCount(columns);
        for (int j = 0; j < columns; j++) {
          short columnWidth = connection.readShort();
          byte columnType = connection.readByte();
          byte cellCount = connection.readByte();
          dataSource.setColumn(j, columnWidth, columnType, cellCount);

          for (int cell = 0; cell < cellCount; cell++) {
            byte type = connection.readByte();

            if (type == 1) {
              String lineText = connection.readString();
              short x = connection.readShort();
              short y = connection.readShort();
              boolean flag = connection.readByte() > 0;
              dataSource.setImageCell(j, cell, lineText, x, y, connection.readShort(), connection.readShort(),
                  connection.readShort(), connection.readShort(), flag);
            } else {
              dataSource.setTextCell(j, cell, connection.readString(), connection.readShort(), connection.readShort(),
                  connection.readInt(), connection.readByte(), connection.readByte(), connection.readByte(), (byte)1);
            }
          }
        }

        dataSource.setSelection(selection);
        obj = dataSource;
        break;
      }
      case 12: // ImagePanel
      {
        short themeId = connection.readShort();
        String first = connection.readString();
        String second = connection.readString();
        String third = connection.readString();
        obj = new ImagePanel(Theme.get(themeId, theme), maxWidth, height / 2, first, second, third);
        break;
      }
      case 13: // FileSaver
      {
        short id = connection.readShort();
        short barId = connection.readShort();
        connection.readString();
        String ok = connection.readString();
        String cancel = connection.readString();
        // Without a file system, an ItemText with messages[17] takes the saver's place; its fields
        // have been read either way.
        if (UMidlet.hasFileSystem()) {
          Theme saverTheme = Theme.get(id, theme);
          Theme buttonTheme = Theme.get(barId, theme);
          obj = new FileSaver(saverTheme, buttonTheme, maxWidth, false, ok, cancel);
          break;
        }
        obj = new ItemText(0, "<br>" + UMidlet.messages[17], theme);
        break;
      }
      case 14:
      {
        short themeId = connection.readShort();
        short value = connection.readShort();
        obj = new ThemedItem(Theme.get(themeId, theme), value);
        break;
      }
      case 15: // HistoryItem
      {
        short themeId = connection.readShort();
        byte mode = connection.readByte();
        obj = new HistoryItem(Theme.get(themeId, theme), maxWidth, mode);
        break;
      }
      case 16: // BarItem
      {
        short themeId = connection.readShort();
        byte percent = connection.readByte();
        // The bar fill is a percentage of the screen width minus 6, not of maxWidth: 50% on a 240
        // px screen gives 117.
        int barWidth = percent * (width - 6) / 100;
        obj = new BarItem(Theme.get(themeId, theme), maxWidth, 3, barWidth);
        break;
      }
      case 17: // GridLayout
      {
        // One fragment byte per column, then rows of cells. A row reads cells until their spans
        // add up to at least the column count, so with three columns, spans 2 and 1 give two
        // cells. Each cell holds several children, parsed recursively at exact width and given
        // their ids.
        short themeId = connection.readShort();
        byte gridMode = connection.readByte();
        byte columnCount = connection.readByte();
        byte rowCount = connection.readByte();
        Theme gridTheme = Theme.get(themeId, theme);
        int[] fragments = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
          fragments[i] = connection.readByte();
        }
        GridLayout grid = new GridLayout(gridTheme, maxWidth, rowCount, fragments, gridMode);

        for (int i = 0; i < rowCount; i++) {
          grid.newRow();
          int column = 0;
          while (column < columnCount) {
            byte span = connection.readByte();
            byte cellAlign = connection.readByte();
            int cellValue = connection.readInt();
            byte cellCount = connection.readByte();

            column += span;
            Object[] arr = new Object[cellCount];
            for (int j = 0; j < cellCount; j++) {
              byte childType = connection.readByte();
              short childId = connection.readShort();
              Object child = readObject(childType, maxWidth, gridTheme, align, true);
              if (child instanceof Widget) {
                ((Widget)child).setId(childId);
              } else if (child instanceof ItemText) {
                ((ItemText)child).setId(childId);
              }
              arr[j] = child;
            }

            grid.addCell(arr, span, cellAlign, cellValue);
          }
        }
        obj = grid;
        break;
      }
      case 18:
        // Throws IllegalArgumentException, which the reader loop's general handler catches instead
        // of its IOException path.
        throw new IllegalArgumentException();
      case 19: // LabeledTextItem without content
      {
        LabeledTextItem item = new LabeledTextItem();
        obj = item;
        item.setUrl(connection.readString());
        item.setKeys(readIntArray());
        break;
      }
      case 20: // GridTable
      {
        short first = connection.readShort();
        short second = connection.readShort();
        int third = connection.readInt();
        int fourth = connection.readInt();
        short themeId = connection.readShort();
        String label = connection.readString();
        // An empty label is passed on as null.
        if (label.length() == 0) {
          label = null;
        }
        GridTable table = new GridTable(Theme.get(themeId, theme), first, second, third, fourth, label);

        String headerText = connection.readString();
        if (headerText.length() > 0) {
          table.setHeader(headerText, connection.readShort(), connection.readShort(),
              connection.readUnsignedByte() > 0, connection.readShort(), connection.readShort(),
              connection.readShort(), connection.readShort());
        }

        int nameCount = connection.readUnsignedByte();
        String[] names = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
          names[i] = connection.readString();
        }

        int partCount = connection.readUnsignedByte();
        int[] partTypes = new int[partCount];
        int[] partX = new int[partCount];
        int[] partY = new int[partCount];
        int[] partWidth = new int[partCount];
        int[] partHeight = new int[partCount];
        boolean[] partFlags = new boolean[partCount];
        for (int i = 0; i < partCount; i++) {
          partTypes[i] = connection.readUnsignedByte();
          partX[i] = connection.readShort();
          partY[i] = connection.readShort();
          partWidth[i] = connection.readShort();
          partHeight[i] = connection.readShort();
          partFlags[i] = connection.readUnsignedByte() > 0;
        }

        short columns = connection.readShort();
        short selection = connection.readShort();
        table.setParts(columns, names, partTypes, partX, partY, partWidth, partHeight, partFlags);
        for (int i = 0; i < columns; i++) {
          short c1 = connection.readShort();
          short c2 = connection.readShort();
          short cellCount = connection.readShort();
          table.setColumn(i, c1, c2, cellCount);
          for (int j = 0; j < cellCount; j++) {
            int header = connection.readUnsignedByte();
            // Bit 0 of the header marks a packed position, with the index in the upper seven bits;
            // three bytes follow. x takes the low 7 bits of the first byte and the upper nibble of
            // the second, negated when the first byte's top bit is set. y takes the low 3 bits of
            // the second byte and all of the third, negated when bit 3 of the second is set. Bytes
            // 0x81, 0x2B, 0x10 give x -18 and y -784.
            if ((header & 1) == 1) {
              // packed position: 11 bit magnitudes with sign bits
              int index = header >> 1;
              int high = connection.readUnsignedByte();
              int low = connection.readUnsignedByte();
              table.setPosition(i, j, index,
                  ((high & 0x7f) << 4 | (low & 0xf0) >> 4) * ((high & 0x80) != 0 ? -1 : 1),
                  ((low & 7) << 8 | connection.readUnsignedByte() & 0xff) * ((low & 8) != 0 ? -1 : 1));
            } else {
              table.setTextCell(i, j, connection.readString(), connection.readShort(), connection.readShort(),
                  connection.readInt(), connection.readByte(), connection.readByte(), connection.readByte(), (byte)1);
            }
          }
        }
        table.setSelection(selection);
        obj = table;
        break;
      }
      case 21: // ChoiceField
      {
        short themeId = connection.readShort();
        String label = connection.readString();
        short size = connection.readShort();
        int count = connection.readUnsignedByte();
        String[] keys = new String[count];
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
          keys[i] = connection.readString();
          values[i] = connection.readString();
        }
        String value = connection.readString();
        byte mode = connection.readByte();
        ChoiceField field = new ChoiceField(Theme.get(themeId, theme), label, size, keys, values, maxWidth, mode);
        obj = field;
        field.setValue(value);
        break;
      }
      case 22: // ChoiceItem
      {
        short id = connection.readShort();
        String label = connection.readString();
        boolean checked = connection.readByte() > 0;
        int value = connection.readInt();
        obj = new ChoiceItem(Theme.get(id, theme), label, checked, 0, maxWidth, value);
        break;
      }
      case 23: // ScriptBlock
      {
        ScriptBlock script = new ScriptBlock();
        script.setSource(connection.readString());
        obj = script;
        break;
      }
      case 24: // Spacer
      {
        short first = connection.readShort();
        short second = connection.readShort();
        obj = new Spacer(first, second);
        break;
      }
      case 25: // ChatView
      {
        short themeId1 = connection.readShort();
        short themeId2 = connection.readShort();
        short themeId3 = connection.readShort();
        byte mode = connection.readByte();
        String name = connection.readString();
        String inputText = connection.readString();
        String status = connection.readString();
        String eventText = connection.readString();
        int systemId = connection.readInt();
        int subSystemId = connection.readInt();
        Hashtable variables = readHashtable();
        long ownerId = connection.readLong();
        String ownerName = connection.readString();
        byte ownerMode = connection.readByte();
        short limit = connection.readShort();
        String extra = connection.readString();
        // The chat view spans the full screen width and the height minus the soft-key row,
        // whatever maxWidth is.
        int viewHeight = height - Metrics.softKeyHeight();
        int viewWidth = width;
        Theme theme1 = Theme.get(themeId1, theme);
        Theme theme2 = Theme.get(themeId2, theme);
        Theme theme3 = Theme.get(themeId3, theme);
        ChatView chatView = new ChatView(theme1, theme2, theme3, viewWidth, viewHeight, limit, mode, ownerMode, name, extra);
        chatView.setOwner(ownerId, ownerName, variables);
        chatView.setInputText(inputText);
        chatView.setScript(status);
        chatView.setEvent(systemId, subSystemId, eventText);

        short userCount = connection.readShort();
        long[] userIds = new long[userCount];
        int[] levels = new int[userCount];
        String[] userNames = new String[userCount];
        for (int i = 0; i < userCount; i++) {
          userIds[i] = connection.readLong();
          levels[i] = connection.readInt();
          userNames[i] = connection.readString();
        }
        chatView.setUsers(userIds, userNames, levels);

        short otherCount = connection.readShort();
        long[] otherIds = new long[otherCount];
        String[] otherNames = new String[otherCount];
        for (int i = 0; i < otherCount; i++) {
          otherIds[i] = connection.readLong();
          otherNames[i] = connection.readString();
        }
        chatView.addMessages(otherIds, otherNames);
        obj = chatView;
        break;
      }
      case 26: // ChatEntry
      {
        short themeId = connection.readShort();
        byte replyOffset = connection.readByte();
        String sender = connection.readString();
        String content = connection.readString();
        Theme itemTheme = Theme.get(themeId, theme);
        obj = new ChatEntry(itemTheme, maxWidth, sender, content, replyOffset, null, false);
        break;
      }
      default:
        break;
    }

    return obj;
  }

  /**
   * Reads a command, then its sub-commands recursively. The child count comes after the keys, so a
   * submenu tree is sent depth first.
   */
  private Command readCommand(ClockedMenuPanel screen) throws IOException {
    short id = connection.readShort();
    String name = connection.readString();
    byte type = connection.readByte();
    boolean disable = connection.readByte() == 1;
    int[] keys = readIntArray();
    Command m = new Command(id, type, disable, name, screen, keys);
    byte count = connection.readByte();
    for (int i = 0; i < count; i++) {
      m.add(readCommand(screen));
    }
    return m;
  }

  /**
   * An origin byte of 1 gives slot 1, and any other value slot 2. The commands follow the title.
   */
  private Metrics readMenuItem(Theme theme, ClockedMenuPanel screen) throws IOException {
    short themeId = connection.readShort();
    int origin = connection.readByte() == 1 ? 1 : 2;
    boolean enabled = connection.readByte() == 1;
    String title = connection.readString();
    byte count = connection.readByte();
    Theme itemTheme = Theme.get(themeId, theme);
    Metrics m = new Metrics(itemTheme, title, count, origin);
    m.setEnabled(enabled);
    for (int i = 0; i < count; i++) {
      m.add(readCommand(screen));
    }
    return m;
  }

  /**
   * Reads one node into the layout. Type 9 sets alignment. Type 10 builds a nested layout from its
   * own children before adding it to the parent. Type 11 installs a menu on the screen. Any other
   * type is a short id followed by a widget from readObject.
   */
  private void readLayoutNode(Layout layout, ClockedMenuPanel screen) throws IOException {
    byte objectType = connection.readByte();
    switch (objectType) {
      case 9: // alignment
      {
        // The wire values 1 and 2 are swapped before setAlign; 0 and other values pass through
        // unchanged.
        byte align = connection.readByte();
        if (align == 0) {
          align = 0;
        } else if (align == 1) {
          align = 2;
        } else if (align == 2) {
          align = 1;
        }
        layout.setAlign(align);
        return;
      }
      case 10: // nested layout
      {
        short themeid = connection.readShort();
        boolean wrap = connection.readByte() > 0;
        int mode = connection.readInt();
        short frameId = connection.readShort();
        boolean scale = connection.readByte() != 0;
        short childCount = connection.readShort();
        Layout element = layout.createChild(themeid, wrap, mode, ColorSet.get(frameId), scale);
        for (int i=0; i<childCount; i++) {
          readLayoutNode(element, screen);
        }
        layout.addChild(element);
        return;
      }
      case 11: // menu
        screen.setMenu(readMenuItem(screen.getTheme(), screen));
        return;
      default: {
        short id = connection.readShort();
        Object val = readObject(objectType, layout.getContentWidth(), layout.getTheme(), layout.getAlign(), false);
        // ItemText and GridLayout attach themselves to the layout; other results are added as
        // widgets.
        if (val instanceof ItemText) {
          ItemText node = (ItemText)val;
          node.setId(id);
          node.attachTo(layout);
          return;
        }
        if (val instanceof GridLayout) {
          ((GridLayout)val).attachTo(layout);
          return;
        }
        Widget widget = (Widget)val;
        widget.setId(id);
        layout.add(widget);
        return;
      }
    }
  }

  /**
   * Flags and length come before the bytes. The store runs under the displayed screen's lock, so
   * it cannot overlap a paint of that screen, which holds the same lock. Only a failed store
   * answers with 111.
   */
  private void storeImage(String recordName) throws IOException {
    boolean persistent = connection.readByte() > 0;
    boolean transparent = connection.readByte() > 0;
    int length = connection.readInt();
    byte[] data = new byte[length];

    connection.readFully(data);
    ClockedMenuPanel screen = this.currentScreen;

    boolean success;
    if (screen != null) {
      synchronized (screen) {
        success = recordStore.store(recordName, data, persistent, transparent);
      }
    } else {
      success = recordStore.store(recordName, data, persistent, transparent);
    }

    if (!success) {
      sendAck();
    }
  }

  /**
   * persistent is set only when the byte equals 1, while other store flags accept any positive
   * value. Four metrics per character follow, in the order of the characters string, then
   * length-prefixed data.
   */
  private void storeFont(String recordName) throws IOException {
    boolean persistent = connection.readByte() == 1;
    String characters = connection.readString();
    byte fontHeight = connection.readByte();
    short value2 = connection.readShort();
    byte value3 = connection.readByte();

    // per character metrics
    int length = characters.length();
    short[] glyphX = new short[length];
    short[] glyphY = new short[length];
    byte[] glyphWidth = new byte[length];
    byte[] extra = new byte[length];
    for (int j = 0; j < length; ++j) {
      glyphX[j] = connection.readShort();
      glyphY[j] = connection.readShort();
      glyphWidth[j] = connection.readByte();
      extra[j] = connection.readByte();
    }

    int dataLength = connection.readInt();
    byte[] data = new byte[dataLength];
    connection.readFully(data);

    recordStore.storeFont(recordName, persistent, characters, fontHeight, value2, value3, glyphX, glyphY, glyphWidth, extra, data);
  }

  /**
   * Works like storeImage but with a content type first and without the screen lock. A failed
   * store answers with 111.
   */
  private void storeData(String recordName) throws IOException {
    String contentType = connection.readString();
    boolean persistent = connection.readByte() > 0;
    boolean transparent = connection.readByte() > 0;
    int length = connection.readInt();
    byte[] data = new byte[length];
    connection.readFully(data);

    if (!recordStore.storeNamed(recordName, data, contentType, persistent, transparent)) {
      sendAck();
    }
  }

  /**
   * All pairs are read into a flat array before the screen is checked, so an unknown screen still
   * consumes them. Slot 2*i holds the byte and 2*i+1 the short.
   */
  private void readGroups() throws IOException {
    ClockedMenuPanel containingScreen = findScreen(connection.readShort());

    byte count = connection.readByte();
    int[] groups = new int[2*count];
    for (int i=0; i<count; i++) {
      groups[2*i]   = connection.readByte();
      groups[2*i+1] = connection.readShort();
    }

    if (containingScreen != null) {
      for (int i=0; i<count; i++) {
        containingScreen.setGroup(groups[2*i], groups[2*i+1]);
      }
    }
  }

  /**
   * For an unknown screen, the nodes are parsed into a throwaway panel so the stream stays in
   * step. Otherwise they are read into the layout with that id and applied under the screen lock.
   * setScreen then rebuilds the overlays list.
   */
  private void readAndApplyTree() throws IOException {
    short screenId = connection.readShort();
    short layoutId = connection.readShort();
    short nodeCount = connection.readShort();

    ClockedMenuPanel changesScreen = findScreen(screenId);
    if (changesScreen == null) {
      // read the nodes anyway to keep the stream in sync
      ClockedMenuPanel dropped = new ClockedMenuPanel(Theme.defaultTheme, width, height, (byte)0, false);
      for (int i=0; i<nodeCount; i++) {
        readLayoutNode(dropped, dropped);
      }
      return;
    }

    recordStore.setUpdateTime(System.currentTimeMillis());

    synchronized (changesScreen) {
      Layout layout = changesScreen.getLayout(layoutId);
      for (int i=0; i<nodeCount; i++) {
        readLayoutNode(layout, changesScreen);
      }
      changesScreen.applyLayout(layout);
    }

    setScreen(currentScreen, false, false);
    repaintRequested = true;
  }

  /**
   * A count, then pairs of type and text. Flag settings count as set only for exactly "1". Type 7
   * clamps zoom to 0..3, so "5" gives 3. Type 8 maps 0, 1 and 2 to configure(false,false),
   * (true,false) and (true,true). Unknown types are read and ignored. Values last until reset.
   */
  private void readSettings() {
    byte valueCount = connection.readByte();
    for (int i = 0; i < valueCount; i++) {
      byte type = connection.readByte();
      String value = connection.readString();
      if (type == 1) {
        recordStore.setMaxEntries(Integer.parseInt(value));
      } else if (type == 2) {
        fastMode = value.equals("1");
      } else if (type == 4) {
        animateDialogs = value.equals("1");
      } else if (type == 3) {
        musicOn = value.equals("1");
      } else if (type == 5) {
        smoothScroll = value.equals("1");
      } else if (type == 6) {
        hardwareKeys = value.equals("1");
      } else if (type == 7) {
        zoomLevel = Math.min(3, Math.max(0, Integer.parseInt(value)));
      } else if (type == 8) {
        int textMode = Integer.parseInt(value);
        LabelItem.configure(textMode != 0, textMode == 2);
      } else if (type == 9) {
        skipAnimation = value.equals("1");
      } else if (type == 10) {
        reportOrientation = value.equals("1");
      }
    }
  }

  private void readDialogOptions() throws IOException {
    // short callback id, short theme id, String text, byte number of options,
    // then for each option: byte id, String text

    short callbackId = connection.readShort();
    short styleId = connection.readShort();
    String dialogText = connection.readString();
    byte optionCount = connection.readByte();

    ClockedMenuPanel screen = this.currentScreen;
    Theme style = Theme.get(styleId, (screen != null) ? screen.getTheme() : Theme.defaultTheme);

    Vector options = null;
    if (optionCount > 0) {
      options = new Vector(optionCount);
      for (int i=0; i<optionCount; i++) {
        byte key = connection.readByte();
        String txt = connection.readString();

        // Option widths use theme values 27 and 28 as percentages of the dialog's inner width,
        // like the Ok button in showDialog. A count of zero leaves options null, and showDialog
        // then adds Ok.
        int widthScale = style.getColor(27)*(dialogWidth-6)/100;
        int heightScale = style.getColor(28)*(dialogWidth-6)/100;

        LabeledTextItem option = new LabeledTextItem(style, txt, widthScale, heightScale);
        option.setId(key);
        options.addElement(option);
      }
    }

    showDialog(dialogText, callbackId, options, style);
  }

  /**
   * Two shorts create the theme, then a short count of settings, each a short key and an int
   * value.
   */
  private void readTheme() throws IOException {
    Theme sheet = Theme.create(connection.readShort(), connection.readShort());

    short count = connection.readShort();
    for (int i=0; i<count; i++) {
      sheet.setValue(connection.readShort(), connection.readInt());
    }
  }

  /**
   * A short and a string create the frame, then nine parts of four shorts each.
   */
  private void readFrame() throws IOException {
    ColorSet frame = ColorSet.create(connection.readShort(), connection.readString());
    for (int i=0; i<9; i++) {
      frame.setPart(i, connection.readShort(), connection.readShort(), connection.readShort(), connection.readShort());
    }
  }

  /**
   * A leading byte is dropped, and every row repeats the shared title. The trailing three strings
   * are read before the call, so setActions gets the second and third strings read first and the
   * first one read last. The table is 80% of the canvas width.
   */
  private void storeRecordTable(String recordName) throws IOException {
    connection.readByte();
    short themeId = connection.readShort();

    String titleString = connection.readString();
    short recordCount = connection.readShort();

    RecordTable table = new RecordTable(Theme.get(themeId, null), (Widget.canvas.width << 3) / 10);

    for (int i=0; i<recordCount; i++) {
      table.addRow(titleString, connection.readString(), connection.readShort(), connection.readShort(),
          connection.readByte(), connection.readByte());
    }

    String last = connection.readString();
    table.setActions(connection.readString(), connection.readString(), last);
    table.layout();

    recordStore.storeTable(recordName, table);
  }

  /**
   * pendingKey is guarded by keyLock because key callbacks arrive on the platform's event thread
   * while handleKey runs on the frame thread.
   */
  private int getPendingKey() {
    int key;
    synchronized (keyLock) {
      key = pendingKey;
    }
    return key;
  }

  public final void setPendingKey(int k) {
    synchronized (keyLock) {
      pendingKey = k;
    }
  }

  private void clearPendingKey() {
    synchronized (keyLock) {
      pendingKey = 0;
    }
  }

  /**
   * Internal codes: 1 and 2 soft keys, 3 to 7 directions and fire, 8 to 17 digits 0 to 9, 18
   * pound, 19 star, 20 anything else. Digit, star and pound codes are kept as they are, and every
   * other key code goes through getGameAction first.
   */
  private int mapKeyCode(int keyCode) {
    // soft keys
    if (keyCode == UMidlet.leftSoftKey) {
      return 1;
    }
    if (keyCode == UMidlet.rightSoftKey) {
      return 2;
    }

    // digits, '*' and '#' are kept, everything else becomes a game action
    if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND) {
      keyCode = getGameAction(keyCode);
    }

    switch (keyCode) {
      case UP: return 5;
      case LEFT: return 3;
      case RIGHT: return 4;
      case DOWN: return 6;
      case FIRE: return 7;
      case KEY_POUND: return 18;
      case KEY_STAR: return 19;
      case KEY_NUM0: return 8;
      case KEY_NUM1: return 9;
      case KEY_NUM2: return 10;
      case KEY_NUM3: return 11;
      case KEY_NUM4: return 12;
      case KEY_NUM5: return 13;
      case KEY_NUM6: return 14;
      case KEY_NUM7: return 15;
      case KEY_NUM8: return 16;
      case KEY_NUM9: return 17;
      default: return 20;
    }
  }

  /**
   * A new press overwrites any key the frame loop has not handled yet.
   */
  public final void keyPressed(int keyCode) {
    int pk = mapKeyCode(keyCode);

    // picked up by the main loop
    synchronized (keyLock) {
      pendingKey = pk;
    }
  }

  /**
   * Release codes are the mapped code plus 65535, so handleKey can tell them apart. keyUpPending
   * makes handleKey clear the key after one pass.
   */
  public final void keyReleased(int keyCode) {
    // released keys are offset by 65535
    int pk = mapKeyCode(keyCode) + 65535;

    keyUpPending = true;
    synchronized (keyLock) {
      pendingKey = pk;
    }
  }

  /**
   * Pointer events are dropped during any transition. With a dialog open, the coordinates go to
   * it, shifted by the same offsets paint uses to centre it; otherwise they go to the screen under
   * its lock. Type 1 is press, 2 drag, 3 release, and the last argument tells the panel that input
   * is disabled.
   */
  private void dispatchPointer(int type, int x, int y) {
    if (transitionMode != 0) {
      return;
    }

    pointerX = x;
    pointerY = y;

    ClockedMenuPanel screen = currentScreen;
    ClockedMenuPanel overlay = overlayScreen;
    if (overlay == null && screen == null) {
      return;
    }

    if (overlay != null) {
      // translate into dialog coordinates
      int w = overlay.getWidth();
      int h = overlay.getHeight();
      overlay.pointerEvent(type, x-((width-w)/2-1), y-(height-h)/2, !isInputEnabled());
    } else {
      synchronized (screen) {
        screen.pointerEvent(type, x, y, !isInputEnabled());
      }
    }

    repaintRequested = true;
  }

  protected final void pointerReleased(int x, int y) {
    dispatchPointer(3, x, y);
  }

  protected final void pointerDragged(int x, int y) {
    dispatchPointer(2, x, y);
  }

  protected final void pointerPressed(int x, int y) {
    dispatchPointer(1, x, y);
  }

  /**
   * Dialog sizes are 80% of the width and two thirds of the height, 192 by 213 on a 240 by 320
   * screen. Every stored screen is resized under its own lock.
   */
  private void setSize(int width2, int height2) {
    width = width2;
    height = height2;
    dialogWidth = 8*width/10;
    dialogHeight = 2*height/3;

    Widget.setCanvas(this);

    // Notify all existing screens of new canvas size
    for (Enumeration it = screens.elements(); it.hasMoreElements(); ) {
      ClockedMenuPanel screen = (ClockedMenuPanel)it.nextElement();
      synchronized (screen) {
        screen.resize(width2, height2);
      }
    }
  }

  /**
   * Returns 1 when strictly wider than tall, else 0, so a square screen gives 0.
   */
  private static int orientationOf(int x, int y) {
    return (x > y) ? 1 : 0;
  }

  /**
   * The first change only records the orientation, since the field starts at -1. Later flips, when
   * reportOrientation is set, update the store and send 109 with the new size. They also disable
   * input until a later enable.
   */
  protected final void sizeChanged(int x, int y) {
    setSize(x, y);
    repaintRequested = true;

    int newOrientation = orientationOf(x, y);
    if (orientation != newOrientation) {
      // report orientation changes after the first one
      if (orientation >= 0 && reportOrientation) {
        recordStore.setOrientation(newOrientation);
        if (connection != null) {
          disableInput();
          synchronized (connectionLock) {
            connection.writeByte(109);
            connection.writeShort(x);
            connection.writeShort(y);
            connection.flush(false);
          }
        }
      }
      orientation = newOrientation;
    }

    super.sizeChanged(x, y);
  }

  public final boolean isFastMode() {
    return fastMode;
  }

  public final boolean isMusicOn() {
    return musicOn;
  }

  public final boolean isSmoothScroll() {
    return smoothScroll;
  }

  public final boolean isHardwareKeys() {
    return hardwareKeys;
  }

  public final int getZoomLevel() {
    return zoomLevel;
  }

  /**
   * Current server URL, replaced by opcode 28.
   */
  private String url;
  /**
   * Earlier URLs joined with ';', null until the first switch.
   */
  private String urlHistory;

  /**
   * Set by opcode 17 and by the error screen's Exit. The reader and frame loops end when it is
   * true.
   */
  public boolean stopped;
  private Connection connection;
  /**
   * Each message is written while holding this lock, so messages from the reader, frame and event
   * threads are not mixed.
   */
  private final Object connectionLock = new Object();
  private Display recordStore = Display.getInstance();

  /**
   * Stays -1 until setSize first runs from start.
   */
  private int width = -1;
  private int height = -1;
  /**
   * -1 means sizeChanged has not seen an orientation yet. start does not set it.
   */
  private int orientation = -1;

  /**
   * Swapped by the reader thread and read by the others, which copy it into a local before use.
   */
  private ClockedMenuPanel currentScreen;
  /**
   * Screen plus animated widgets stepped every frame, guarded by its own monitor.
   */
  private final Vector overlays = new Vector();
  /**
   * Every screen received from the server, keyed by Integer id. Entries stay until opcode 19 or
   * reset, even after they leave the display.
   */
  private Hashtable screens = new Hashtable(10);

  /**
   * False while a server reply is awaited. It is guarded by the canvas monitor through its three
   * accessors.
   */
  private boolean inputEnabled = true;
  /**
   * Busy indicator box index, 0 to 4. animStep is +1 or -1.
   */
  private byte animFrame;
  private byte animStep = 1;
  private long lastFrameTime;

  // settings sent by the server
  private boolean fastMode;
  private boolean animateDialogs;
  private boolean musicOn = true;
  private boolean smoothScroll = false;
  private boolean hardwareKeys = false;
  private boolean skipAnimation = false;
  private boolean reportOrientation = true;
  private int zoomLevel = 0; // 0..3

  /**
   * Dialog drawn on top, null when none. While set, it takes keys and pointer events instead of
   * the screen.
   */
  private ClockedMenuPanel overlayScreen;

  /**
   * Created by the first showDialog and reused for every message or option dialog.
   */
  private ClockedMenuPanel dialogScreen;
  private LabeledTextItem okButton;
  /**
   * Option buttons of the open dialog, which attach matches by identity. Null when the dialog
   * shows only Ok.
   */
  private Vector dialogOptions;
  private int dialogHeight;
  /**
   * Server id returned with reply 115. While a dialog is open it is also sent with a link click in
   * place of the screen id.
   */
  private int dialogCallbackId;
  private int dialogWidth;

  // file save dialog
  private ClockedMenuPanel saveDialog;
  private FileSaver fileSaver;
  private TextField fileNameField;
  private Layout statusBar;
  /**
   * Opened by command -2 and written by opcode 16; null outside a download.
   */
  private OutputStream downloadStream;
  private String saveFileName;

  /**
   * Alternating Integer event types and payloads, two elements per posted event.
   */
  private final Vector eventQueue = new Vector();
  /**
   * Set from any thread and cleared by the frame loop just before it repaints.
   */
  private boolean repaintRequested;
  /**
   * Set by keyReleased so the next handleKey clears the release code after one pass.
   */
  private boolean keyUpPending;

  // key repeat
  private long lastKeyTime = 0L;
  /**
   * The 400 ms start value holds only until the first frame without key 5 or 6 sets it to 300.
   */
  private long keyRepeatDelay = 400L;

  // Modes:
  //   0 = no transition
  //   1 = animating screen transition
  //   2 = animating dialog display
  private int transitionMode = 0;
  /**
   * Runs from -100 to 100; the sign gives the direction and 0 is the starting point.
   */
  private int transitionProgress = 0;

  // true until the first paint
  private boolean firstPaint = true;

  /**
   * Single slot, so a key pressed before the previous one is handled replaces it.
   */
  private int pendingKey = 0;
  /**
   * Static, so one lock is shared by every instance.
   */
  private static final Object keyLock = new Object();

  /**
   * Last pointer position, updated on each dispatched event and -1 until the first one.
   */
  public int pointerX = -1;
  public int pointerY = -1;
}
