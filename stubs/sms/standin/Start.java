/*
 * Stand-in start of the phone: installs the SMS stand-in (SmsService, for sms://) and then runs
 * MicroEmulator with the remaining arguments, in a window (org.microemu.app.Main) or, with
 * --headless first, without one (org.microemu.app.Headless). The camera stand-in needs no
 * install: its classes (stubs/camera) come before MicroEmulator's on the classpath.
 */
package standin;

public final class Start {

  public static void main(String[] args) throws Exception {
    SmsService.install();
    if (args.length > 0 && args[0].equals("--headless")) {
      String[] rest = new String[args.length - 1];
      System.arraycopy(args, 1, rest, 0, rest.length);
      org.microemu.app.Headless.main(rest);
    } else {
      org.microemu.app.Main.main(args);
    }
  }
}
