package uclient.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * The server stream as GameCanvas.run() reads it: plain values, opcode 37 starting a raw-DEFLATE
 * segment whose last byte is 38 (window kept) or 39 (window reset), then plain values again.
 */
public class ConnectionTest {

  private static final byte[] BLOB = new byte[300];
  static {
    for (int i = 0; i < BLOB.length; i++) {
      BLOB[i] = (byte)(i * 7);
    }
  }

  private volatile Throwable serverError;

  @Test(timeout = 20000)
  public void plainAndCompressedSegmentsReadBack() throws Exception {
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread serverThread = new Thread() {
      public void run() {
        try {
          serve(server);
        } catch (Throwable t) {
          serverError = t;
        }
      }
    };
    serverThread.start();

    Connection c = new Connection(InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort());
    assertEquals(2, c.readByte());
    assertEquals(-2, c.readShort());
    assertEquals(200, c.readUnsignedByte());
    assertEquals(70000, c.readInt());
    assertEquals(1L << 40, c.readLong());
    assertEquals("h\u00e9llo", c.readString());

    for (int run = 38; run <= 39; run++) {
      byte opcode = c.readByte();
      assertEquals(37, opcode);
      c.startDecoding();
      // first batch, sent with a sync flush: the client acts on it before the segment ends
      assertEquals("batch" + run, c.readString());
      assertEquals(run * 1000, c.readInt());
      byte[] blob = new byte[BLOB.length];
      c.readFully(blob, 0, 100);
      c.readFully(blob, 100, BLOB.length - 100); // the rest goes in after the first part
      assertArrayEquals(BLOB, blob);
      c.writeByte(113);
      c.writeLong(-run);
      c.writeString("reply" + run);
      c.write(BLOB, 5, 10);
      c.flush(true); // as GameCanvas's main loop sends what replies leave (flush(false) waits for it)
      // second batch, ended by the closing opcode and a final block
      assertEquals(-run, c.readLong());
      opcode = c.readByte();
      assertEquals(run, opcode);
      c.finishDecoding(opcode == 39);
      assertEquals(run, c.readShort());
      assertEquals("plain" + run, c.readString());
    }
    assertEquals(17, c.readByte());
    c.close();
    serverThread.join(10000);
    if (serverError != null) {
      throw new AssertionError(serverError);
    }
  }

  private static void serve(ServerSocket server) throws IOException {
    Socket s = server.accept();
    s.setSoTimeout(5000);
    OutputStream raw = s.getOutputStream();
    DataOutputStream out = new DataOutputStream(raw);
    DataInputStream in = new DataInputStream(s.getInputStream());
    out.writeByte(2);
    out.writeShort(-2);
    out.writeByte(200);
    out.writeInt(70000);
    out.writeLong(1L << 40);
    out.writeUTF("h\u00e9llo");
    for (int run = 38; run <= 39; run++) {
      out.writeByte(37);
      Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
      ByteArrayOutputStream batch = new ByteArrayOutputStream();
      DataOutputStream b = new DataOutputStream(batch);
      b.writeUTF("batch" + run);
      b.writeInt(run * 1000);
      b.write(BLOB);
      deflate(deflater, batch.toByteArray(), out);

      assertEquals(113, in.readByte());
      assertEquals(-run, in.readLong());
      assertEquals("reply" + run, in.readUTF());
      byte[] tail = new byte[10];
      in.readFully(tail);
      assertEquals(BLOB[14], tail[9]); // from offset 5

      batch.reset();
      b.writeLong(-run);
      b.writeByte(run);
      deflate(deflater, batch.toByteArray(), out);
      deflater.finish();
      byte[] buf = new byte[16];
      while (!deflater.finished()) {
        out.write(buf, 0, deflater.deflate(buf));
      }
      deflater.end();
      out.writeShort(run);
      out.writeUTF("plain" + run);
      out.flush();
    }
    out.writeByte(17);
    out.flush();
    assertEquals(-1, in.read());
    s.close();
    server.close();
  }

  // one batch of a segment, sync-flushed so that the client can decode all of it
  private static void deflate(Deflater deflater, byte[] data, OutputStream out) throws IOException {
    deflater.setInput(data);
    byte[] buf = new byte[512];
    int n;
    do {
      n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
      out.write(buf, 0, n);
    } while (n == buf.length);
    out.flush();
  }
}
