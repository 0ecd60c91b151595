/*
 * Stand-in for the phone's SMS service (JSR-120 `sms://` connections): MicroEmulator's own
 * sms:// connection (microemu-jsr-120 2.0.3) opens as null, so every send fails. install()
 * registers this class for the "sms" scheme; each text message sent is kept (number, body) in
 * `sent`, and setFailure(reason) makes the sends fail with an IOException of that reason until
 * it is set back to null.
 */
package standin;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsService extends ConnectorAdapter {

  /** What was sent, oldest first: String[] {number, body}. */
  public static final Vector sent = new Vector();

  private static String failure;

  /** Registers the stand-in for sms:// (before the MIDlet starts). */
  public static void install() {
    ImplFactory.registerGCF("sms", new SmsService());
  }

  /** A reason makes the next sends fail with it; null lets them through again. */
  public static synchronized void setFailure(String reason) {
    failure = reason;
  }

  public Connection open(String name, int mode, boolean timeouts) throws IOException {
    // sms://number[:port]
    String address = name.substring(name.indexOf("//") + 2);
    return new Link(address);
  }

  static synchronized void deliver(String address, String body) throws IOException {
    if (failure != null) {
      throw new IOException(failure);
    }
    int colon = address.indexOf(':');
    String number = colon >= 0 ? address.substring(0, colon) : address;
    if (number.length() == 0) {
      throw new IllegalArgumentException("no number in sms://" + address);
    }
    sent.addElement(new String[] {number, body});
    System.out.println("[sms stand-in] to " + number + ": " + body);
  }

  /** A client connection to one address. */
  private static final class Link implements MessageConnection {
    private final String address;

    Link(String address) {
      this.address = address;
    }

    public Message newMessage(String type) {
      return newMessage(type, "sms://" + address);
    }

    public Message newMessage(String type, String address) {
      if (!TEXT_MESSAGE.equals(type)) {
        throw new IllegalArgumentException("the stand-in sends text messages only: " + type);
      }
      Text text = new Text();
      text.setAddress(address);
      return text;
    }

    public int numberOfSegments(Message msg) {
      return 1;
    }

    public Message receive() throws IOException {
      throw new IOException("the stand-in receives nothing");
    }

    public void send(Message msg) throws IOException {
      if (!(msg instanceof TextMessage)) {
        throw new IllegalArgumentException("not a text message");
      }
      String to = msg.getAddress();
      deliver(to.substring(to.indexOf("//") + 2), ((TextMessage)msg).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
  }

  private static final class Text implements TextMessage {
    private String address;
    private String payload;

    public String getAddress() {
      return address;
    }

    public void setAddress(String address) {
      this.address = address;
    }

    public Date getTimestamp() {
      return null;
    }

    public String getPayloadText() {
      return payload;
    }

    public void setPayloadText(String text) {
      payload = text;
    }
  }
}
