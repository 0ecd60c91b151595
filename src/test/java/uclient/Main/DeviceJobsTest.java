/*
 * Exercises device jobs through the running MIDlet: the tests write server opcodes straight to the
 * shared out stream, then check the client's replies with h.expect and in, all over one connection
 * opened in start(). Storage, files, camera, SMS/web/call and property requests each go out as raw
 * bytes, some after a screen is defined with Emulator.writeScreen and shown with show(). Where no
 * reply confirms an action, the tests poll or sleep and then inspect record stores, files, the
 * screen or SmsService.sent.
 */
package uclient.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.SmsService;
import unnamed.ClockedMenuPanel;
import unnamed.Emulator;
import unnamed.ImagePanel;

/** Storage, files, camera, SMS/web/call and properties through the running MIDlet. */
public class DeviceJobsTest {
  static MidletHarness h;
  static DataInputStream in;
  static DataOutputStream out;
  static String uid;

  @BeforeClass
  public static void start() throws Exception {
    // Installed before the harness starts the MIDlet; propertiesJob later expects SMS reported as
    // 1.
    SmsService.install();
    // propertiesJob expects PARTNER to come back as 7 from this property.
    h = new MidletHarness("partnerID: 7");
    // The first handshake field is the client's uid, later expected in the 113 reply and as the
    // UID property.
    uid = h.accept()[0];
    in = h.in;
    out = h.out;
  }

  @Test
  public void storageJob() throws Exception {
    byte[] png = resource("/img/logo.png");
    out.writeByte(3);                             // image, kept
    out.writeUTF("icon.png");
    out.writeByte(1);
    out.writeByte(0);
    out.writeInt(png.length);
    out.write(png);
    out.writeByte(41);                            // 41 kind 3: a string
    out.writeByte(3);
    out.writeUTF("greeting");
    out.writeUTF("hello");
    out.writeByte(33);                            // data with its content type
    out.writeUTF("notes");
    out.writeUTF("text/plain");
    out.writeByte(1);
    out.writeByte(0);
    out.writeInt(2);
    out.write(new byte[] {'h', 'i'});
    // The requests below are answered in the order they were written: 108, 120, 110, 121, 113.
    out.writeByte(8);
    out.writeUTF("icon.png");
    out.writeByte(35);
    out.writeByte(2);
    out.writeUTF("notes");
    out.writeByte(10);
    out.writeByte(34);
    out.writeByte(3);
    out.writeByte(13);
    out.writeShort(-1);
    out.flush();
    // Each expect checks the next reply opcode before its fields are read.
    h.expect(108);
    assertEquals("icon.png", in.readUTF());
    assertEquals(1, in.readByte());
    h.expect(120);
    assertEquals(2, in.readByte());
    assertEquals("notes", in.readUTF());
    assertEquals(1, in.readByte());
    h.expect(110);
    assertEquals(1, in.readByte());
    assertEquals("icon.png", in.readUTF());
    h.expect(121);
    assertEquals(3, in.readByte());
    assertEquals(1, in.readShort());
    assertEquals("greeting", in.readUTF());
    h.expect(113);
    assertEquals(-1, in.readShort());
    assertEquals(1, in.readByte());
    assertEquals(uid, in.readUTF());

    // After the deletes, the same queries as above answer with 0 where they answered 1.
    out.writeByte(11);                            // delete the image, then the data
    out.writeUTF("icon.png");
    out.writeByte(36);
    out.writeByte(2);
    out.writeUTF("notes");
    out.writeByte(8);
    out.writeUTF("icon.png");
    out.writeByte(35);
    out.writeByte(2);
    out.writeUTF("notes");
    out.writeByte(18);                            // clear: the string goes too
    out.writeByte(34);
    out.writeByte(3);
    out.writeByte(12);                            // fetch what is not there: 111
    out.writeShort(2);
    out.writeUTF("none");
    // The store is created from the test side so that opcode 32 has something to remove.
    RecordStore.openRecordStore("scratch", true).closeRecordStore();
    out.writeByte(32);
    out.writeUTF("scratch");
    out.flush();
    h.expect(108);
    assertEquals("icon.png", in.readUTF());
    assertEquals(0, in.readByte());
    h.expect(120);
    // The kind byte is read to keep the stream in step but not checked.
    in.readByte();
    assertEquals("notes", in.readUTF());
    assertEquals(0, in.readByte());
    h.expect(121);
    assertEquals(3, in.readByte());
    assertEquals(0, in.readShort());
    h.expect(111);
    // Nothing confirms the removal, so the test waits before listing the stores.
    Thread.sleep(300);
    assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("scratch"));
  }

  @Test
  public void filesJob() throws Exception {
    Emulator.writeScreen(out, 5, 1);              // a screen whose menu gives the dialog its soft keys
    out.writeByte(11);
    out.writeShort(-1);
    out.writeByte(1);
    out.writeByte(1);
    out.writeUTF("Menu");
    out.writeByte(1);
    out.writeShort(1);                            //   one command: id, name, type, disables, keys, subs
    out.writeUTF("Go");
    out.writeByte(0);
    out.writeByte(0);
    out.writeShort(0);
    out.writeByte(0);
    show(5);
    // Opcode 15 is followed by four shorts of -1, the file name and its size.
    out.writeByte(15);
    for (int i = 0; i < 4; i++) {
      out.writeShort(-1);
    }
    out.writeUTF("e2e.bin");
    out.writeInt(3000);
    out.flush();
    // Gives the save dialog time to appear before the soft key and fire are pressed.
    Thread.sleep(500);
    MidletHarness.key(-6);                                    // Save
    MidletHarness.key(-5);
    h.expect(116);
    assertEquals("e2e.bin", in.readUTF());
    assertEquals(1, in.readByte());
    byte[] data = new byte[3000];
    // Bytes cycle through 0 to 250, so a misplaced or dropped block changes the content.
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte)(i % 251);
    }
    // Opcode 16 carries the contents for the file named in the 116 reply.
    out.writeByte(16);
    out.writeUTF("e2e.bin");
    out.writeInt(data.length);
    out.write(data);
    out.flush();
    FileConnection file = (FileConnection)Connector.open("file:///c/e2e.bin", Connector.READ_WRITE);
    try {
      // The write completes asynchronously, so the test polls up to 50 × 100 ms, 5 seconds, until
      // the file reaches full size.
      for (int i = 0; i < 50 && file.fileSize() < data.length; i++) {
        Thread.sleep(100);
      }
      assertArrayEquals(data, readAll(file.openInputStream()));
      // Deleted so that a later run starts without the file.
      file.delete();
    } finally {
      file.close();
    }
  }

  @Test
  public void cameraJob() throws Exception {
    Emulator.writeScreen(out, 7, 2);              // ImagePanel 30, then a button naming it
    out.writeByte(12);
    out.writeShort(30);
    out.writeShort(-1);
    out.writeUTF("Snapshot");
    out.writeUTF("Photo");
    out.writeUTF("No camera");
    out.writeByte(1);
    out.writeShort(12);
    out.writeShort(-1);
    out.writeByte(0);
    out.writeUTF("Send");
    out.writeShort(1);
    out.writeShort(30);
    show(7);
    MidletHarness.key(-5);                                    // the camera starts
    MidletHarness.key(-5);                                    // the snapshot
    ImagePanel panel = (ImagePanel)ClockedMenuPanel.instance.findWidget(30, true);
    // Polls up to 5 seconds for the snapshot to reach the panel.
    for (int i = 0; i < 50 && panel.getImageData() == null; i++) {
      Thread.sleep(100);
    }
    MidletHarness.key(-2);                                    // down to the button, fire
    MidletHarness.key(-5);
    // After the button state header, an int length and that many image bytes follow.
    h.expectButtonState(7, 12, 30, 12);
    byte[] sent = new byte[in.readInt()];
    in.readFully(sent);
    assertArrayEquals(panel.getImageData(), sent);
    // The bytes must decode as an image 160 pixels wide.
    assertEquals(160, Image.createImage(sent, 0, sent.length).getWidth());
    out.writeByte(9);
    out.flush();
  }

  @Test
  public void smsWebCallJob() throws Exception {
    Emulator.writeScreen(out, 8, 0);
    show(8);
    int[] before = MidletHarness.screen();
    out.writeByte(25);
    // Fields are separated by backslashes; the 112 reply repeats the request without the two
    // status texts.
    out.writeUTF("sms\\Sent.\\5550123\\Not sent.\\Hi from e2e");
    out.flush();
    h.expect(112);
    assertEquals("sms\\5550123\\Hi from e2e", in.readUTF());
    assertEquals("", in.readUTF());
    // SmsService.sent holds one string array per message: number, then text.
    String[] last = (String[])SmsService.sent.lastElement();
    assertEquals("5550123", last[0]);
    assertEquals("Hi from e2e", last[1]);
    Thread.sleep(300);
    // A changed screenshot is the only sign that the sent dialog appeared.
    assertFalse("the sent dialog shows", Arrays.equals(before, MidletHarness.screen()));
    MidletHarness.key(-5);                                    // its OK
    out.writeByte(25);
    out.writeUTF("web\\localhost/e2e");
    out.writeByte(25);
    out.writeUTF("call\\5550123");
    out.flush();
    h.expect(112);
    assertEquals("web\\localhost/e2e", in.readUTF());
    // The second string of each 112 reply is read but not checked here.
    in.readUTF();
    h.expect(112);
    assertEquals("call\\5550123", in.readUTF());
    in.readUTF();
  }

  @Test
  public void propertiesJob() throws Exception {
    // Opcode 26 asks for the property table (118), opcode 40 with a count and keys for named
    // values (122), and opcode 46 for an echo (123).
    out.writeByte(26);
    out.writeByte(40);
    out.writeByte(4);
    out.writeUTF("fromPng");
    out.writeUTF("server");
    out.writeUTF("file.separator");
    out.writeUTF("no.such.key");
    out.writeByte(46);
    out.writeUTF("echo \u00e4");
    out.flush();
    h.expect(118);
    Hashtable props = new Hashtable();
    // The count byte gives the number of key and value pairs that follow.
    for (int n = in.readByte(); n > 0; n--) {
      props.put(in.readUTF(), in.readUTF());
    }
    assertEquals(uid, props.get("UID"));
    assertEquals("7", props.get("PARTNER"));
    assertEquals("1", props.get("SMS"));
    assertEquals("1", props.get("FILESYSTEM"));
    assertNotNull(props.get("PLATFORM"));
    assertNotNull(props.get("CT"));
    h.expect(122);
    assertEquals(4, in.readByte());
    // Keys and expected values alternate; null stands for a key with no value.
    String[] want = {"fromPng", "p.png value", "server", "127.0.0.1:" + h.server.getLocalPort(),
        "file.separator", "/", "no.such.key", null};
    for (int i = 0; i < want.length; i += 2) {
      assertEquals(want[i], in.readUTF());
      // A flag byte of 1 means a string follows; any other value means no value was found.
      assertEquals(want[i + 1], in.readByte() == 1 ? in.readUTF() : null);
    }
    h.expect(123);
    assertEquals("echo \u00e4", in.readUTF());
  }

  static void show(int id) throws Exception {
    // Opcode 1 with the screen id asks the client to show that screen.
    out.writeByte(1);
    out.writeShort(id);
    out.flush();
    // Polls up to 5 seconds for the shown panel to carry the id, then waits 300 ms more for it to
    // settle.
    for (int i = 0; i < 100 && (ClockedMenuPanel.instance == null || ClockedMenuPanel.instance.getId() != id); i++) {
      Thread.sleep(50);
    }
    Thread.sleep(300);
  }

  /** The bytes of a class-path resource. */
  static byte[] resource(String name) throws IOException {
    return readAll(DeviceJobsTest.class.getResourceAsStream(name));
  }

  static byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Copies byte by byte until read returns -1 at end of stream.
    for (int b; (b = is.read()) >= 0; ) {
      bytes.write(b);
    }
    is.close();
    return bytes.toByteArray();
  }
}
