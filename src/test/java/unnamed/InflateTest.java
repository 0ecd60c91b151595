/*
 * Compresses data with java.util.zip.Deflater into raw segments shaped like the server's and
 * decodes them through DecodingInputStream or InflateStream. A reader takes 37 as a plain byte,
 * calls start, reads the decoded data and its closing byte, then calls finish, and plain bytes
 * follow. The cases cover stored blocks larger than the 32 KB window, long dynamic Huffman input,
 * a second segment that refers back through a dictionary built from the first segment's output,
 * and input appended from an offset.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * The inflate chain behind DecodingInputStream: each segment is opened by 37 and closed by its
 * last decoded byte, 38 or 39, followed by plain bytes.
 */
public class InflateTest {

  @Test
  public void storedBlocksLongerThanTheWindow() throws IOException {
    // 40000 random bytes do not compress, so the deflater writes stored blocks spanning more than
    // one window.
    byte[] data = new byte[40000];
    new Random(1).nextBytes(data);
    assertArrayEquals(data, roundTrip(data, Deflater.NO_COMPRESSION));
  }

  @Test
  public void dynamicBlocksWithLongInput() throws IOException {
    // Repeated words give long back references, and the rare random printable character from 32 to
    // 121 breaks the repeats.
    String[] words = { "screen ", "widget ", "label\n", "x", "server ", "table ", "0123456789" };
    Random r = new Random(2);
    StringBuffer text = new StringBuffer();
    while (text.length() < 200000) {
      text.append(words[r.nextInt(words.length)]);
      if (r.nextInt(50) == 0) {
        text.append((char)(32 + r.nextInt(90)));
      }
    }
    byte[] data = text.toString().getBytes("UTF-8");
    assertArrayEquals(data, roundTrip(data, Deflater.BEST_COMPRESSION));
  }

  @Test
  public void windowKeptAfter38() throws IOException {
    byte[] first = new byte[5000];
    new Random(3).nextBytes(first);
    byte[] stream = concat(new byte[] { 37 }, segment(first, 38, Deflater.DEFAULT_COMPRESSION, null));
    // the second segment refers back into the first one's output, which 38 keeps
    byte[] history = concat(first, new byte[] { 38 });
    stream = concat(stream, new byte[] { 37 });
    stream = concat(stream, segment(first, 39, Deflater.DEFAULT_COMPRESSION, history));
    // One plain byte after the segments.
    stream = concat(stream, new byte[] { 5 });
    // Random data repeated would nearly double the stream; being shorter shows the second segment
    // refers back into the first.
    assertEquals(true, stream.length < 2 * first.length);

    DecodingInputStream in = new DecodingInputStream(new ByteArrayInputStream(stream));
    DataInputStream din = new DataInputStream(in);
    for (int closing = 38; closing <= 39; closing++) {
      assertEquals(37, din.readByte());
      in.start();
      byte[] got = new byte[first.length];
      din.readFully(got);
      assertArrayEquals(first, got);
      assertEquals(closing, din.readByte());
      // finish gets true only for the segment closed by 39.
      in.finish(closing == 39);
    }
    byte[] rest = new byte[4];
    // Only byte 5 is left, so a read of 4 returns 1 and the next read sees the end.
    assertEquals(1, in.read(rest, 0, 4)); // the inflater's last buffered byte, then the source's end
    assertEquals(5, rest[0]);
    assertEquals(-1, din.read());
  }

  @Test
  public void inputAppendedFromAnOffset() throws IOException {
    byte[] data = "screen widget screen widget".getBytes("UTF-8");
    byte[] stream = concat(new byte[] { 9, 9 }, segment(data, 38, Deflater.DEFAULT_COMPRESSION, null));
    InflateStream inflater = new InflateStream();
    // The offset skips the two leading 9s, which are not part of the compressed data.
    inflater.appendInput(stream, 2, stream.length - 2);
    byte[] got = new byte[data.length];
    assertEquals(data.length, inflater.inflate(got, 0, got.length));
    assertArrayEquals(data, got);
  }

  // 37, data and the closing opcode as one compressed segment, then a plain marker
  private static byte[] roundTrip(byte[] data, int level) throws IOException {
    byte[] stream = concat(new byte[] { 37 }, segment(data, 38, level, null));
    stream = concat(stream, new byte[] { 0x12, 0x34 });
    DecodingInputStream in = new DecodingInputStream(new ByteArrayInputStream(stream));
    DataInputStream din = new DataInputStream(in);
    assertEquals(37, din.readByte());
    in.start();
    byte[] got = new byte[data.length];
    din.readFully(got);
    assertEquals(38, din.readByte());
    in.finish(false);
    // The marker reads back as 0x1234 only if the stream returns to plain bytes right after
    // finish.
    assertEquals(0x1234, din.readShort());
    return got;
  }

  // a segment as the server sends it: a sync-flushed batch ending in its closing opcode, then a
  // final block
  private static byte[] segment(byte[] data, int closing, int level, byte[] dictionary) {
    // true makes a raw deflate stream with no zlib header or checksum.
    Deflater d = new Deflater(level, true);
    if (dictionary != null) {
      d.setDictionary(dictionary);
    }
    d.setInput(concat(data, new byte[] { (byte)closing }));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    do {
      // SYNC_FLUSH writes everything so far; a buffer that comes back full may have more, so the
      // loop runs until it is not full.
      n = d.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
      out.write(buf, 0, n);
    } while (n == buf.length);
    // finish appends the final block after the flushed data.
    d.finish();
    while (!d.finished()) {
      out.write(buf, 0, d.deflate(buf));
    }
    d.end();
    return out.toByteArray();
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] c = new byte[a.length + b.length];
    System.arraycopy(a, 0, c, 0, a.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }
}
