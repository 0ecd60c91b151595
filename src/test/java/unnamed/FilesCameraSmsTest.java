/*
 * Runs FileSaver's file picking and a failing SMS against a GameCanvas whose server is played by
 * the test over loopback. The SMS service is installed before the emulator starts, and the LCDUI
 * display is set so that pick can read which list the phone shows. The file test writes a file
 * into the emulator's file system, sends a screen holding a FileSaver and a button, walks the
 * roots to the file, presses the button and checks the message holding the file's name and bytes.
 * The SMS test makes the service fail and checks the error message.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.awaitScreen;
import static unnamed.Emulator.in;
import static unnamed.Emulator.out;
import static unnamed.Emulator.press;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SmsService;
import uclient.Main.UMidlet;

/**
 * FileSaver's file picking and a failed SMS (DeviceJobsTest runs files and SMS through the
 * MIDlet) on a GameCanvas connected to a server played by the test over loopback.
 */
public class FilesCameraSmsTest {

  @BeforeClass
  public static void connect() throws Exception {
    // Installed before the emulator starts, so SMS sending goes through this service.
    SmsService.install();
    Emulator.start();
    // pick reads the current Displayable from UMidlet.display, so it must be set before any list
    // is shown.
    if (UMidlet.display == null) {
      UMidlet.display = javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
    }
    Emulator.connect();
  }

  @AfterClass
  public static void close() throws IOException {
    Emulator.close();
  }

  @Test
  public void aPickedFileGoesOutWithTheButton() throws Exception {
    byte[] data = "picked by the test".getBytes("UTF-8");
    // Creates or overwrites the file under root c/, which pick finds below.
    FileConnection file = (FileConnection)Connector.open("file:///c/up-test.txt", Connector.READ_WRITE);
    if (!file.exists()) {
      file.create();
    }
    OutputStream os = file.openOutputStream();
    os.write(data);
    os.close();
    file.close();

    Emulator.writeScreen(out, 6, 2); // screen 6: FileSaver 20, button 11 naming it
    // Node type 13 with id 20, two -1 themes, then its label and two button texts.
    out.writeByte(13);
    out.writeShort(20);
    out.writeShort(-1);
    out.writeShort(-1);
    out.writeUTF("file");
    out.writeUTF("Browse");
    out.writeUTF("Clear");
    writeButton(11, 20);
    // Opcode 1 shows screen 6, after which awaitScreen can find it.
    out.writeByte(1);
    out.writeShort(6);
    out.flush();
    ClockedMenuPanel screen = awaitScreen(6);
    FileSaver saver = (FileSaver)screen.findWidget(20, true);

    press(-5);                       // Browse (the first focus): the roots
    pick(saver, "c/");
    pick(saver, "up-test.txt");
    // Activating the button sends the widgets it names.
    screen.findWidget(11, true).activate();

    // Reply 100 carries screen 6, button 11, one widget (20) of type 13, a 1, the picked file's
    // name, then its bytes prefixed by their count.
    assertEquals(100, in.readByte());
    assertEquals(6, in.readShort());
    assertEquals(11, in.readShort());
    assertEquals(1, in.readShort());
    assertEquals(20, in.readShort());
    assertEquals(13, in.readByte());
    assertEquals(1, in.readByte());
    assertEquals("up-test.txt", in.readUTF());
    byte[] sent = new byte[in.readInt()];
    in.readFully(sent);
    assertArrayEquals(data, sent);
    // The file is deleted so the next run starts from the same state.
    file = (FileConnection)Connector.open("file:///c/up-test.txt", Connector.READ_WRITE);
    file.delete();
    file.close();
  }

  @Test
  public void aFailedSmsSendsItsErrorIn112() throws Exception {
    // The service fails with this message until the finally block clears it, even when an
    // assertion fails.
    SmsService.setFailure("no network");
    try {
      out.writeByte(25);
      // Backslash-separated fields; the reply keeps the first, third and fifth.
      out.writeUTF("sms\\Sent.\\5550100\\Not sent.\\Again");
      out.flush();
      assertEquals(112, in.readByte());
      assertEquals("sms\\5550100\\Again", in.readUTF());
      // The error text holds the exception class and its message.
      assertTrue(in.readUTF().indexOf("java.io.IOException: no network") >= 0);
    } finally {
      SmsService.setFailure(null);
    }
    Thread.sleep(300);
    // The pause lets the error dialog appear before the key dismisses it.
    press(-5);                       // the dialog's OK
  }

  /** A button (widget 1) naming one widget. */
  private static void writeButton(int id, int widget) throws IOException {
    // Node type 1, the button's id, a -1 theme, a 0, its label, then a count of 1 and the one
    // widget id.
    out.writeByte(1);
    out.writeShort(id);
    out.writeShort(-1);
    out.writeByte(0);
    out.writeUTF("Send");
    out.writeShort(1);
    out.writeShort(widget);
  }

  /** Chooses the entry in the file list shown, as the phone's select key does. */
  private static void pick(FileSaver saver, String name) throws InterruptedException {
    // Polls up to 50 times at 100 ms for a List holding the name, since each pick shows the next
    // list asynchronously.
    for (int n = 0; n < 50; n++) {
      Object current = UMidlet.display.getCurrent();
      if (current instanceof List) {
        List list = (List)current;
        for (int i = 0; i < list.size(); i++) {
          if (list.getString(i).equals(name)) {
            // Selects the entry then hands SELECT_COMMAND to the saver, as the select key would.
            list.setSelectedIndex(i, true);
            saver.commandAction(List.SELECT_COMMAND, list);
            // Gives the saver time to open the folder or file before the next pick looks.
            Thread.sleep(200);
            return;
          }
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError(name + " not listed");
  }
}
