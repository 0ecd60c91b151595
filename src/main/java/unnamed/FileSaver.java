package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import uclient.Main.UMidlet;

/**
 * A file of the phone's file system (JSR-75 FileConnection): widget 13, whose file goes out with
 * the screen's event, and, in save mode, the folder of the save dialog (opcodes 15/16) that the
 * download is written into. The first button lists the roots and folders in the phone's List
 * screen, where a file (in save mode: the folder shown) is chosen; the second button drops the
 * choice. The choice is shown under the buttons.
 */
public final class FileSaver extends LabelView implements Attachable, CommandListener {

  private final boolean saveMode;
  private final LabeledTextItem browseButton;
  private final LabeledTextItem clearButton;
  /** The chosen file (save mode: folder) as a file:/// URL; null while none is chosen. */
  private String selected;
  /** The folder the list shows, as "root/dir/"; "" for the roots. */
  private String folder = "";
  private FileConnection connection;
  private javax.microedition.lcdui.Command chooseCommand;
  private javax.microedition.lcdui.Command cancelCommand;
  private Displayable previousScreen;

  public FileSaver(Theme theme, Theme buttonTheme, int width, boolean saveMode, String browse, String clear) {
    super(theme, width, (byte)0);
    this.saveMode = saveMode;
    browseButton = new LabeledTextItem(buttonTheme, browse, 0, getContentWidth() / 2);
    clearButton = new LabeledTextItem(buttonTheme, clear, 0, getContentWidth() / 2);
    setListener(this);
    showChoice();
  }

  public int getType() {
    return 11;
  }

  /** The buttons in a row, the choice on the line below. */
  private void showChoice() {
    removeAll();
    add(browseButton);
    add(clearButton);
    if (selected != null) {
      add(null);
      new ItemText(0, selected.substring("file:///".length()), getTheme(), this);
    }
    layout();
  }

  /** A button of this item was pressed. */
  public void attach(Widget item) {
    if (item == browseButton) {
      previousScreen = UMidlet.display.getCurrent();
      browse();
    } else if (item == clearButton) {
      close();
      selected = null;
      showChoice();
    }
  }

  /** Shows the folder (the roots first) in the phone's List screen. */
  private void browse() {
    List list = new List(folder.length() == 0 ? "/" : folder, List.IMPLICIT);
    Vector names = new Vector();
    try {
      if (folder.length() == 0) {
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); ) {
          names.addElement(e.nextElement());
        }
      } else {
        names.addElement("..");
        FileConnection dir = (FileConnection)Connector.open("file:///" + folder, Connector.READ);
        try {
          for (Enumeration e = dir.list(); e.hasMoreElements(); ) {
            names.addElement(e.nextElement());
          }
        } finally {
          dir.close();
        }
      }
    } catch (Exception e) {
    }
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      // save mode chooses a folder: files are not listed
      if (!saveMode || name.endsWith("/") || name.equals("..")) {
        list.append(name, null);
      }
    }
    if (chooseCommand == null) {
      chooseCommand = new javax.microedition.lcdui.Command(UMidlet.messages[2], javax.microedition.lcdui.Command.OK, 1);
      cancelCommand = new javax.microedition.lcdui.Command(UMidlet.messages[4], javax.microedition.lcdui.Command.CANCEL, 1);
    }
    if (saveMode && folder.length() > 0) {
      list.addCommand(chooseCommand);
    }
    list.addCommand(cancelCommand);
    list.setCommandListener(this);
    UMidlet.display.setCurrent(list);
  }

  public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
    if (c == List.SELECT_COMMAND) {
      List list = (List)d;
      if (list.getSelectedIndex() < 0) {
        return;
      }
      String name = list.getString(list.getSelectedIndex());
      if (name.equals("..")) {
        int i = folder.lastIndexOf('/', folder.length() - 2);
        folder = i < 0 ? "" : folder.substring(0, i + 1);
        browse();
      } else if (name.endsWith("/")) {
        folder += name;
        browse();
      } else {
        choose("file:///" + folder + name);
      }
      return;
    }
    if (c == chooseCommand) {
      choose("file:///" + folder);
      return;
    }
    UMidlet.display.setCurrent(previousScreen);
  }

  private void choose(String url) {
    close();
    selected = url;
    showChoice();
    UMidlet.display.setCurrent(previousScreen);
  }

  /** The chosen file's content; null when no file is chosen or it cannot be read. */
  public InputStream getInputStream() {
    if (selected == null) {
      return null;
    }
    try {
      close();
      connection = (FileConnection)Connector.open(selected, Connector.READ);
      return connection.openInputStream();
    } catch (Exception e) {
      close();
      return null;
    }
  }

  public String getFileName() {
    return selected.substring(selected.lastIndexOf('/') + 1);
  }

  public long getFileSize() throws IOException {
    return connection.fileSize();
  }

  /**
   * The file name created (or emptied) in the chosen folder, or in the first root when none is
   * chosen; null when it cannot be written.
   */
  public OutputStream openOutput(String name) {
    try {
      close();
      String dir = selected;
      if (dir == null) {
        dir = "file:///" + FileSystemRegistry.listRoots().nextElement();
      }
      connection = (FileConnection)Connector.open(dir + name, Connector.READ_WRITE);
      if (connection.exists()) {
        connection.truncate(0);
      } else {
        connection.create();
      }
      return connection.openOutputStream();
    } catch (Exception e) {
      close();
      return null;
    }
  }

  /** Closes the file opened for reading or writing. */
  public void close() {
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException e) {
      }
      connection = null;
    }
  }
}
