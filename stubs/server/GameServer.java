/*
 * Stand-in for the game server (the real server is not part of this project).
 * Start: java stubs/server/GameServer.java PORT SCENARIO_FILE   (listens on 127.0.0.1 only)
 *
 * For each connection it plays a scenario and prints every client message it receives
 * (opcode, fields, bytes). Client and server messages are a bare opcode byte followed by
 * DataOutputStream-encoded fields; no length prefix (see GameCanvas).
 *
 * Scenario format: one command per line; '#' starts a comment (outside quotes); blank lines
 * are skipped. Numbers are decimal or 0x hex. Strings are "double quoted", with the escapes
 * backslash-n, -t, -r, -", -backslash and backslash-u plus 4 hex digits.
 *   byte N...  short N...  int N...  long N...   big-endian values (byte also takes 0..255)
 *   bool true|false...                            one byte 1/0
 *   utf "text"...                                 DataOutputStream.writeUTF; ${port} = our port
 *   hex 0a0bff...                                 raw bytes
 *   file PATH / lenfile PATH                      a file's bytes / int length, then the bytes
 *                                                 (PATH relative to the scenario file)
 *   A value line may switch type: byte 7 short 10 utf "a" = byte 7, short 10, utf "a".
 *   expect N          send what is pending, wait for the next client message with opcode N
 *                     (other messages meanwhile: printed, and answered by their `on` block)
 *   on N ... end      answer block: played whenever a client message N is not awaited by an
 *                     expect (while waiting in expect or after the section's last line)
 *   deflate           compressed segment: writes opcode 37 in plain, then raw DEFLATE of what
 *   end38 | end39     follows; closed by opcode 38 (client keeps its window: the next segment
 *                     may refer back into it) or 39 (client resets), then a final block.
 *                     At expect/sleep inside a segment the data is flushed with SYNC_FLUSH.
 *   sleep MS          send what is pending, then wait
 *   close             close this connection (the client shows "connection lost")
 *   stop              close it and stop the server
 *   connection        starts the next section: connection k plays section k (the last
 *                     section is replayed for any later connection)
 * When a section ends without close/stop, the connection stays open (answering `on` blocks)
 * until the client closes it. The server stops after the connection that played the last
 * section has ended.
 */

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.Deflater;

public class GameServer {

  static int port;
  static Path baseDir;
  static final List<List<String[]>> sections = new ArrayList<>();
  static final List<Map<Integer, List<String[]>>> handlers = new ArrayList<>();
  static volatile boolean stopping;
  static ServerSocket server;

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java GameServer.java PORT SCENARIO_FILE");
      System.exit(2);
    }
    port = Integer.parseInt(args[0]);
    Path scenario = Paths.get(args[1]).toAbsolutePath();
    baseDir = scenario.getParent();
    parse(Files.readAllLines(scenario, java.nio.charset.StandardCharsets.UTF_8));
    server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    log("listening on 127.0.0.1:" + port + ", scenario " + scenario.getFileName()
        + " (" + sections.size() + " section(s))");
    int count = 0;
    while (!stopping) {
      Socket s;
      try {
        s = server.accept();
      } catch (SocketException e) {
        break;
      }
      final int n = ++count;
      final int section = Math.min(n, sections.size()) - 1;
      Thread t = new Thread(() -> serve(s, n, section), "conn-" + n);
      t.start();
    }
    log("server stopped");
    System.exit(0); // connections of earlier sections still open end with it
  }

  // ---- scenario parsing ----

  static void parse(List<String> lines) {
    List<String[]> cur = new ArrayList<>();
    Map<Integer, List<String[]>> on = new HashMap<>();
    List<String[]> target = cur;
    int no = 0;
    for (String raw : lines) {
      no++;
      List<String> tok = tokenize(raw, no);
      if (tok.isEmpty()) {
        continue;
      }
      String cmd = tok.get(0);
      String[] line = new String[tok.size() + 1];
      line[0] = Integer.toString(no);
      for (int i = 0; i < tok.size(); i++) {
        line[i + 1] = tok.get(i);
      }
      if (cmd.equals("connection")) {
        sections.add(cur);
        handlers.add(on);
        cur = new ArrayList<>();
        on = new HashMap<>();
        target = cur;
      } else if (cmd.equals("on")) {
        target = new ArrayList<>();
        on.put(parseInt(tok.get(1)), target);
      } else if (cmd.equals("end")) {
        target = cur;
      } else {
        target.add(line);
      }
    }
    if (!cur.isEmpty() || sections.isEmpty()) {
      sections.add(cur);
      handlers.add(on);
    }
  }

  static List<String> tokenize(String s, int no) {
    List<String> out = new ArrayList<>();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '#') {
        break;
      } else if (c == '"') {
        StringBuilder b = new StringBuilder("\"");
        i++;
        while (true) {
          if (i >= s.length()) {
            throw new IllegalArgumentException("line " + no + ": unterminated string");
          }
          c = s.charAt(i++);
          if (c == '"') {
            break;
          }
          if (c == '\\') {
            char e = s.charAt(i++);
            switch (e) {
              case 'n': b.append('\n'); break;
              case 't': b.append('\t'); break;
              case 'r': b.append('\r'); break;
              case 'u': b.append((char)Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
              default: b.append(e);
            }
          } else {
            b.append(c);
          }
        }
        out.add(b.toString());
      } else {
        int j = i;
        while (j < s.length() && !Character.isWhitespace(s.charAt(j))) {
          j++;
        }
        out.add(s.substring(i, j));
        i = j;
      }
    }
    return out;
  }

  static int parseInt(String v) {
    return (int)parseLong(v);
  }

  static long parseLong(String v) {
    boolean neg = v.startsWith("-");
    String a = neg ? v.substring(1) : v;
    long r = a.startsWith("0x") ? Long.parseUnsignedLong(a.substring(2), 16) : Long.parseLong(a);
    return neg ? -r : r;
  }

  static void log(String s) {
    synchronized (System.out) {
      System.out.println(s);
      System.out.flush();
    }
  }

  // ---- one connection ----

  static final class Msg {
    final int opcode;
    Msg(int opcode) { this.opcode = opcode; }
  }

  static final Msg EOF = new Msg(-1);

  static final class Conn {
    final int n;
    final Socket socket;
    final OutputStream out;
    final BlockingQueue<Msg> inbox = new LinkedBlockingQueue<>();
    final Map<Integer, List<String[]>> on;
    // pending bytes: plain, or the plain input of the open deflate segment
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    Deflater deflater;           // non-null inside a deflate segment
    byte[] history = new byte[0]; // plain bytes the client's window holds (kept across 38)
    volatile boolean closed;

    Conn(int n, Socket socket, Map<Integer, List<String[]>> on) throws IOException {
      this.n = n;
      this.socket = socket;
      this.out = new BufferedOutputStream(socket.getOutputStream());
      this.on = on;
    }

    void log(String s) {
      GameServer.log("[" + n + "] " + s);
    }

    DataOutputStream data() {
      return new DataOutputStream(pending);
    }

    // sends what is pending: plain, or SYNC_FLUSHed through the open segment's deflater
    void send() throws IOException {
      if (pending.size() == 0) {
        return;
      }
      byte[] b = pending.toByteArray();
      pending.reset();
      if (deflater == null) {
        out.write(b);
        log("-> " + b.length + " bytes: " + hex(b, 48));
      } else {
        remember(b);
        deflater.setInput(b);
        byte[] z = drain(Deflater.SYNC_FLUSH);
        out.write(z);
        log("-> " + b.length + " bytes in " + z.length + " deflated: " + hex(b, 48));
      }
      out.flush();
    }

    void remember(byte[] b) {
      byte[] h = new byte[Math.min(32768, history.length + b.length)];
      int keep = h.length - b.length;
      if (keep > 0) {
        System.arraycopy(history, history.length - keep, h, 0, keep);
        System.arraycopy(b, 0, h, keep, b.length);
      } else {
        System.arraycopy(b, b.length - h.length, h, 0, h.length);
      }
      history = h;
    }

    byte[] drain(int mode) {
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      while (true) {
        int k = deflater.deflate(buf, 0, buf.length, mode);
        z.write(buf, 0, k);
        if (k < buf.length && deflater.needsInput()) {
          break;
        }
      }
      return z.toByteArray();
    }

    void startSegment() throws IOException {
      if (deflater != null) {
        throw new IOException("deflate inside a deflate segment");
      }
      pending.write(37);
      send();
      deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
      if (history.length > 0) {
        deflater.setDictionary(history);
      }
    }

    // 38/39 as the segment's last byte, a sync flush, then a final (empty) block; all in one write
    void endSegment(int op) throws IOException {
      if (deflater == null) {
        throw new IOException("end" + op + " without deflate");
      }
      pending.write(op);
      byte[] b = pending.toByteArray();
      pending.reset();
      remember(b);
      deflater.setInput(b);
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      z.write(drain(Deflater.SYNC_FLUSH));
      deflater.finish();
      byte[] buf = new byte[64];
      while (!deflater.finished()) {
        z.write(buf, 0, deflater.deflate(buf));
      }
      deflater.end();
      deflater = null;
      if (op == 39) {
        history = new byte[0];
      }
      out.write(z.toByteArray());
      out.flush();
      log("-> " + b.length + " bytes in " + z.size() + " deflated, segment end " + op + ": " + hex(b, 48));
    }

    void close() {
      if (!closed) {
        closed = true;
        try {
          socket.close();
        } catch (IOException e) {
        }
      }
    }
  }

  static void serve(Socket s, int n, int section) {
    Conn c;
    try {
      c = new Conn(n, s, handlers.get(section));
    } catch (IOException e) {
      log("[" + n + "] " + e);
      return;
    }
    c.log("connected from " + s.getRemoteSocketAddress() + ", playing section " + (section + 1));
    Thread reader = new Thread(() -> readLoop(c), "read-" + n);
    reader.start();
    boolean stop = false;
    try {
      stop = play(c, sections.get(section), true);
      if (!c.closed && !stop) {
        c.send();
        c.log("section done; waiting for the client to close");
        // keep answering until the client hangs up
        while (true) {
          Msg m = c.inbox.take();
          if (m == EOF) {
            break;
          }
          stop = answer(c, m);
          if (stop || c.closed) {
            break;
          }
        }
      }
    } catch (Exception e) {
      c.log("scenario ended: " + e);
    }
    c.close();
    c.log("connection closed");
    if (stop || section == sections.size() - 1) {
      stopping = true;
      try {
        server.close();
      } catch (IOException e) {
      }
    }
  }

  // plays lines; returns true on stop
  static boolean play(Conn c, List<String[]> lines, boolean main) throws Exception {
    for (String[] l : lines) {
      if (c.closed) {
        return false;
      }
      String cmd = l[1];
      DataOutputStream d = c.data();
      try {
        switch (cmd) {
          case "byte": case "short": case "int": case "long": case "bool": case "utf": case "hex":
          case "file": case "lenfile":
            writeValues(l, d);
            break;
          case "expect":
          {
            int want = parseInt(l[2]);
            c.send();
            c.log("waiting for " + want + " (line " + l[0] + ")");
            while (true) {
              Msg m = c.inbox.take();
              if (m == EOF) {
                throw new EOFException("client closed while waiting for " + want);
              }
              if (m.opcode == want) {
                break;
              }
              if (answer(c, m)) {
                return true;
              }
            }
            break;
          }
          case "deflate":
            c.startSegment();
            break;
          case "end38":
          case "end39":
            c.endSegment(cmd.equals("end38") ? 38 : 39);
            break;
          case "sleep":
            c.send();
            Thread.sleep(parseLong(l[2]));
            break;
          case "close":
            c.send();
            c.log("closing (line " + l[0] + ")");
            c.close();
            return false;
          case "stop":
            c.send();
            c.log("stop (line " + l[0] + ")");
            return true;
          default:
            throw new IllegalArgumentException("unknown command");
        }
      } catch (IOException | InterruptedException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalArgumentException("scenario line " + l[0] + ": " + String.join(" ",
            Arrays.copyOfRange(l, 1, l.length)) + ": " + e, e);
      }
    }
    if (main) {
      return false;
    }
    c.send();
    return false;
  }

  static final Set<String> TYPES = new HashSet<>(Arrays.asList(
      "byte", "short", "int", "long", "bool", "utf", "hex", "file", "lenfile"));

  // a value line: a type word, then values of that type, up to the next type word
  static void writeValues(String[] l, DataOutputStream d) throws IOException {
    String type = null;
    for (int i = 1; i < l.length; i++) {
      String v = l[i];
      if (!v.startsWith("\"") && TYPES.contains(v)) {
        type = v;
        continue;
      }
      switch (type) {
        case "byte": d.writeByte(parseInt(v)); break;
        case "short": d.writeShort(parseInt(v)); break;
        case "int": d.writeInt(parseInt(v)); break;
        case "long": d.writeLong(parseLong(v)); break;
        case "bool": d.writeByte(v.equals("true") || v.equals("1") ? 1 : 0); break;
        case "utf":
          if (!v.startsWith("\"")) {
            throw new IllegalArgumentException("string expected: " + v);
          }
          d.writeUTF(v.substring(1).replace("${port}", Integer.toString(port)));
          break;
        case "hex":
          for (int k = 0; k + 1 < v.length(); k += 2) {
            d.writeByte(Integer.parseInt(v.substring(k, k + 2), 16));
          }
          break;
        default: // file, lenfile
        {
          byte[] b = Files.readAllBytes(baseDir.resolve(v));
          if (type.equals("lenfile")) {
            d.writeInt(b.length);
          }
          d.write(b);
        }
      }
    }
  }

  // a message nobody awaited: play its `on` block, if any
  static boolean answer(Conn c, Msg m) throws Exception {
    List<String[]> h = c.on.get(m.opcode);
    if (h == null) {
      return false;
    }
    c.log("answering " + m.opcode);
    return play(c, h, false);
  }

  // ---- reading and printing client messages ----

  static final class Rec extends FilterInputStream {
    final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    Rec(InputStream in) { super(in); }
    public int read() throws IOException {
      int b = super.read();
      if (b >= 0) seen.write(b);
      return b;
    }
    public int read(byte[] b, int off, int len) throws IOException {
      int k = super.read(b, off, len);
      if (k > 0) seen.write(b, off, k);
      return k;
    }
  }

  static void readLoop(Conn c) {
    try {
      Rec rec = new Rec(new BufferedInputStream(c.socket.getInputStream()));
      DataInputStream in = new DataInputStream(rec);
      while (true) {
        rec.seen.reset();
        int op = in.read();
        if (op < 0) {
          break;
        }
        StringBuilder f = new StringBuilder();
        boolean known = decode(op, in, f);
        c.log("<- " + op + " " + name(op) + ": " + f + "   [" + hex(rec.seen.toByteArray(), 64) + "]");
        if (!known) {
          // layout unknown: the rest cannot be framed any more; dump it
          byte[] buf = new byte[4096];
          int k;
          while ((k = in.read(buf)) > 0) {
            c.log("<- unframed bytes: " + hex(Arrays.copyOf(buf, k), 256));
          }
          break;
        }
        c.inbox.add(new Msg(op));
      }
    } catch (IOException e) {
      if (!c.closed) {
        c.log("read: " + e);
      }
    }
    c.inbox.add(EOF);
  }

  static String name(int op) {
    switch (op) {
      case 42: return "script state";
      case 43: return "chat";
      case 100: return "button event";
      case 101: return "link";
      case 102: return "checkbox";
      case 103: return "item list";
      case 104: return "combo box";
      case 106: return "animation stop";
      case 108: return "record exists";
      case 109: return "screen size";
      case 110: return "record names";
      case 111: return "store failed";
      case 112: return "url scheme result";
      case 113: return "param";
      case 114: return "command";
      case 115: return "dialog option";
      case 116: return "save file";
      case 117: return "client info";
      case 118: return "device properties";
      case 119: return "post";
      case 120: return "record exists in group";
      case 121: return "record list";
      case 122: return "app properties";
      case 123: return "echo";
      case 124: return "text field";
      default: return "?";
    }
  }

  static String q(String s) {
    return "\"" + s.replace("\n", "\\n").replace("\"", "\\\"") + "\"";
  }

  // layouts of GameCanvas's writers; returns false for an unknown opcode
  static boolean decode(int op, DataInputStream in, StringBuilder f) throws IOException {
    switch (op) {
      case 117: // client info strings
        f.append(q(in.readUTF())).append(' ').append(q(in.readUTF())).append(' ').append(q(in.readUTF()));
        return true;
      case 109: // width, height
        f.append("w=").append(in.readShort()).append(" h=").append(in.readShort());
        return true;
      case 100: // widget states of a button (writeScreenUpdate)
      case 114: // the same for a command
      {
        f.append("screen=").append(in.readShort()).append(op == 100 ? " button=" : " command=").append(in.readShort());
        int n = in.readShort();
        f.append(" widgets=").append(n);
        for (int i = 0; i < n; i++) {
          f.append(" {id=").append(in.readShort());
          int kind = in.readUnsignedByte();
          f.append(" kind=").append(kind).append(' ');
          switch (kind) {
            case 2: f.append("checked=").append(in.readByte()); break;
            case 3: f.append("combo=").append(in.readInt()); break;
            case 5: f.append("list=").append(in.readInt()); break;
            case 6: f.append("text=").append(q(in.readUTF())); break;
            case 12: {
              int len = in.readInt();
              byte[] b = new byte[len];
              in.readFully(b);
              f.append("image ").append(len).append(" bytes");
              break;
            }
            case 13: {
              int has = in.readByte();
              if (has == 1) {
                String name = in.readUTF();
                int len = in.readInt();
                byte[] b = new byte[len];
                in.readFully(b);
                f.append("file ").append(q(name)).append(' ').append(len).append(" bytes: ").append(hex(b, 32));
              } else {
                f.append("no file");
              }
              break;
            }
            case 22: f.append("radio=").append(in.readInt()); break;
            case 23: readTagged(in, f); break;
            default: f.append("(unknown kind: rest unframed)"); return false;
          }
          f.append('}');
        }
        return true;
      }
      case 42: // script state: context id, 23, table
        f.append("context=").append(in.readShort());
        f.append(" kind=").append(in.readUnsignedByte()).append(' ');
        readTagged(in, f);
        return true;
      case 43: // chat: screen, widget, event (4 message, 5 action)
      {
        f.append("screen=").append(in.readShort()).append(" widget=").append(in.readShort());
        int ev = in.readByte();
        f.append(" event=").append(ev);
        if (ev == 4) {
          f.append(" text=").append(q(in.readUTF()));
        } else if (ev == 5) {
          int type = in.readByte();
          f.append(" commandType=").append(type).append(" command=").append(in.readShort());
          if (type == 11 || type == 16 || type == 12) {
            f.append(" friend=").append(in.readLong());
          }
          if (type == 16) {
            f.append(" group=").append(q(in.readUTF()));
          }
        }
        return true;
      }
      case 101:
        f.append("screen=").append(in.readShort()).append(" url=").append(q(in.readUTF()));
        return true;
      case 102:
        f.append("screen=").append(in.readShort()).append(" widget=").append(in.readShort())
            .append(" checked=").append(in.readByte());
        return true;
      case 103:
      case 104:
        f.append("screen=").append(in.readShort()).append(" widget=").append(in.readShort())
            .append(" selected=").append(in.readInt());
        return true;
      case 106:
        f.append("screen=").append(in.readShort()).append(" widget=").append(in.readShort());
        return true;
      case 108:
        f.append("name=").append(q(in.readUTF())).append(" exists=").append(in.readByte());
        return true;
      case 110:
      {
        int n = in.readUnsignedByte();
        f.append("count=").append(n);
        for (int i = 0; i < n; i++) f.append(' ').append(q(in.readUTF()));
        return true;
      }
      case 111:
        return true;
      case 112:
        f.append("url=").append(q(in.readUTF())).append(" result=").append(q(in.readUTF()));
        return true;
      case 113:
      {
        f.append("id=").append(in.readShort());
        int has = in.readByte();
        f.append(has == 1 ? " value=" + q(in.readUTF()) : " none");
        return true;
      }
      case 115:
        f.append("callback=").append(in.readShort()).append(" option=").append(in.readByte());
        return true;
      case 116:
        f.append("name=").append(q(in.readUTF())).append(" save=").append(in.readByte());
        return true;
      case 118:
      {
        int n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) f.append(' ').append(in.readUTF()).append('=').append(q(in.readUTF()));
        return true;
      }
      case 119:
        f.append("address=").append(in.readByte()).append(" payload=").append(q(in.readUTF()));
        return true;
      case 120:
        f.append("group=").append(in.readByte()).append(" name=").append(q(in.readUTF()))
            .append(" exists=").append(in.readByte());
        return true;
      case 121:
      {
        f.append("group=").append(in.readByte());
        int n = in.readShort();
        f.append(" count=").append(n);
        for (int i = 0; i < n; i++) f.append(' ').append(q(in.readUTF()));
        return true;
      }
      case 122:
      {
        int n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
          f.append(' ').append(in.readUTF()).append('=');
          f.append(in.readByte() == 1 ? q(in.readUTF()) : "null");
        }
        return true;
      }
      case 123:
        f.append(q(in.readUTF()));
        return true;
      case 124:
        f.append("screen=").append(in.readShort()).append(" widget=").append(in.readShort())
            .append(" text=").append(q(in.readUTF()));
        return true;
      default:
        f.append("(unknown opcode: rest unframed)");
        return false;
    }
  }

  // script values (writeValue/writeTable/writeList): 1 string, 2 int, 3 table (key value ... 0),
  // 4 list (value ... 0)
  static void readTagged(DataInputStream in, StringBuilder f) throws IOException {
    readValue(in.readUnsignedByte(), in, f);
  }

  static boolean readValue(int tag, DataInputStream in, StringBuilder f) throws IOException {
    switch (tag) {
      case 1: f.append(q(in.readUTF())); return true;
      case 2: f.append(in.readInt()); return true;
      case 3: {
        f.append('{');
        boolean first = true;
        int t;
        while ((t = in.readUnsignedByte()) != 0) {
          if (!first) f.append(", ");
          first = false;
          readValue(t, in, f);
          f.append(": ");
          readValue(in.readUnsignedByte(), in, f);
        }
        f.append('}');
        return true;
      }
      case 4: {
        f.append('[');
        boolean first = true;
        int t;
        while ((t = in.readUnsignedByte()) != 0) {
          if (!first) f.append(", ");
          first = false;
          readValue(t, in, f);
        }
        f.append(']');
        return true;
      }
      default:
        throw new IOException("unknown script value tag " + tag);
    }
  }

  static String hex(byte[] b, int max) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < b.length && i < max; i++) {
      s.append(String.format("%02x", b[i] & 255));
    }
    if (b.length > max) {
      s.append("...(").append(b.length).append(')');
    }
    return s.toString();
  }
}
