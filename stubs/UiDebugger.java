/*
 * Stand-in for the IDE's UI debugger (the host program, not rebuilt here). It connects to
 * the debuggee on this machine through DebugStreamFactory.createClientSocket, sends one
 * request a line read from standard input and prints every message that comes back.
 *
 *   java -cp target/classes:target/stubs UiDebugger [port]
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Arrays;

import javax.imageio.ImageIO;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.comm.DebugStreamFactory;

public class UiDebugger implements Constants {
  private static final String USAGE = "usage: tree [images] | visible <id> true|false"
    + " | listen <id> <listener interface> [children] | unlisten <listenerId> | update <ms>"
    + " | highlight <id> show|hide|flash | validate <id> | types <id> [children] | listeners <id>";

  private final DebugStream _stream;
  private int _nextReqID = 1;

  private UiDebugger(DebugStream stream) {
    _stream = stream;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
    DebugStream stream = DebugStreamFactory.createClientSocket(InetAddress.getLoopbackAddress(), port);
    if (stream == null) {
      System.err.println("Cannot connect to the debuggee on port " + port);
      System.exit(1);
    }
    final UiDebugger debugger = new UiDebugger(stream);
    Thread reader = new Thread(new Runnable() {
      public void run() {
        debugger.readMessages();
      }
    }, "reader");
    reader.setDaemon(true);
    reader.start();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      if (line.trim().length() > 0 && !debugger.send(line.trim().split("\\s+")))
        System.out.println(USAGE);
    }
    Thread.sleep(1000); // let the last replies arrive
    System.exit(0);
  }

  // Parses a command and sends its request; false, with nothing sent, when the command is wrong.
  private boolean send(String[] w) throws IOException {
    int n = w.length;
    try {
      if (w[0].equals("tree") && (n == 1 || n == 2 && w[1].equals("images"))) {
        request(REQ_TYPE_FULL_TREE);
        _stream.writeBoolean(n == 2);
      } else if (w[0].equals("visible") && n == 3) {
        int id = Integer.parseInt(w[1]);
        boolean visible = choice(w[2], "false", "true") == 1;
        request(REQ_TYPE_VISIBLE);
        _stream.writeInt(id);
        _stream.writeBoolean(visible);
      } else if (w[0].equals("listen") && (n == 3 || n == 4 && w[3].equals("children"))) {
        int id = Integer.parseInt(w[1]);
        request(REQ_TYPE_ADD_LISTENER);
        _stream.writeInt(id);
        _stream.writeUTF(w[2]);
        _stream.writeBoolean(n == 4);
      } else if (w[0].equals("unlisten") && n == 2) {
        sendInt(REQ_TYPE_REMOVE_LISTENER, Integer.parseInt(w[1]));
      } else if (w[0].equals("update") && n == 2) {
        sendInt(REQ_TYPE_PERIODIC_UPDATE, Integer.parseInt(w[1]));
      } else if (w[0].equals("highlight") && n == 3) {
        int id = Integer.parseInt(w[1]);
        int kind = choice(w[2], "show", "hide", "flash");
        request(REQ_TYPE_HIGHLIGHT);
        _stream.writeInt(id);
        _stream.writeInt(kind);
      } else if (w[0].equals("validate") && n == 2) {
        sendInt(REQ_TYPE_VALIDATE, Integer.parseInt(w[1]));
      } else if (w[0].equals("types") && (n == 2 || n == 3 && w[2].equals("children"))) {
        int id = Integer.parseInt(w[1]);
        request(REQ_TYPE_FIND_EVENT_TYPES);
        _stream.writeInt(id);
        _stream.writeBoolean(n == 3);
      } else if (w[0].equals("listeners") && n == 2) {
        sendInt(REQ_TYPE_FIND_OBJECT_LISTENERS, Integer.parseInt(w[1]));
      } else {
        return false;
      }
    } catch (IllegalArgumentException e) { // a number or a word that doesn't parse
      return false;
    }
    _stream.flush();
    return true;
  }

  private static int choice(String word, String... words) {
    int i = Arrays.asList(words).indexOf(word);
    if (i < 0)
      throw new IllegalArgumentException(word);
    return i;
  }

  private void request(int type) throws IOException {
    _stream.writeInt(_nextReqID++);
    _stream.writeInt(type);
  }

  private void sendInt(int type, int value) throws IOException {
    request(type);
    _stream.writeInt(value);
  }

  private void readMessages() {
    try {
      while (true) {
        int id = _stream.readInt();
        int type = _stream.readInt();
        if (type == REQ_TYPE_FULL_TREE) {
          readTree(id);
        } else if (type == REQ_TYPE_ADD_LISTENER) {
          System.out.println("listener " + _stream.readInt());
        } else if (type == REQ_TYPE_FIND_EVENT_TYPES) {
          for (int n = _stream.readInt(); n > 0; n--)
            System.out.println("types: " + _stream.readUTF());
        } else if (type == REQ_TYPE_FIND_OBJECT_LISTENERS) {
          for (int n = _stream.readInt(); n > 0; n--)
            System.out.println("listeners: " + _stream.readUTF() + " " + _stream.readUTF());
        } else if (type == MSG_TYPE_LISTENER) {
          int root = _stream.readInt();
          int listener = _stream.readInt();
          int component = _stream.readInt();
          String method = _stream.readUTF();
          StringBuilder text = new StringBuilder("event " + method + " root=" + root
                                                 + " listener=" + listener + " component=" + component);
          for (int n = _stream.readInt(); n > 0; n--)
            text.append("\n  ").append(_stream.readUTF()).append('=').append(_stream.readUTF());
          System.out.println(text);
        } else {
          System.err.println("Unknown message type " + type);
          System.exit(1);
        }
      }
    } catch (EOFException e) {
      System.err.println("The debuggee closed the connection");
      System.exit(0);
    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  private void readTree(int id) throws IOException {
    int roots = _stream.readInt();
    StringBuilder text = new StringBuilder("tree " + id + ": " + roots + " roots");
    for (int i = 0; i < roots; i++) {
      if (_stream.readBoolean()) {
        BufferedImage image = _stream.readImage();
        String file = "root-" + i + ".png";
        ImageIO.write(image, "png", new File(file));
        text.append("\nimage " + image.getWidth() + "x" + image.getHeight() + " " + file);
      }
      readComponent(text, "");
    }
    System.out.println(text);
  }

  private void readComponent(StringBuilder text, String indent) throws IOException {
    int id = _stream.readInt();
    String cls = _stream.readClass();
    boolean visible = _stream.readBoolean();
    int x = _stream.readInt();
    int y = _stream.readInt();
    int width = _stream.readInt();
    int height = _stream.readInt();
    text.append("\n" + indent + id + " " + cls + " visible=" + visible + " " + x + "," + y
                + " " + width + "x" + height);
    for (int n = _stream.readInt(); n > 0; n--)
      readComponent(text, indent + "  ");
  }
}
