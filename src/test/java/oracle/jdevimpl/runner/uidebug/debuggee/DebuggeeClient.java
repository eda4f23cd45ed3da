/*
 * Speaks the debuggee's wire protocol from the test side. send writes a fresh request ID, the type
 * and the parameters. reply reads whole messages with read and readNode until the one with that ID
 * arrives. Messages met on the way are sorted: listener messages go to events, and full trees with
 * ID 0 only raise periodicTrees. Any other message fails the test. read must consume every field
 * the debuggee writes for a type, since one skipped field would misalign all later reads on the
 * stream.
 */
package oracle.jdevimpl.runner.uidebug.debuggee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.comm.DebugStreamFactory;

/**
 * Test helper: a client of a debuggee that sends requests and reads messages until their
 * reply, keeping the listener messages and counting the periodic trees (ID 0) it passes.
 * {@link #shared()} starts the one in-process debuggee through Debuggee.main.
 */
public class DebuggeeClient implements Constants {
  public static class Node {
    public int id;
    public String cls;
    public boolean visible;
    public Rectangle bounds;
    public BufferedImage image;
    public List<Node> children = new ArrayList<>();

    /**
     * Searches depth first, this node before its children in order, and returns null when no node
     * has the ID.
     */
    public Node find(int wanted) {
      if (id == wanted)
        return this;
      return DebuggeeClient.find(children, wanted);
    }
  }

  public static class Message {
    /**
     * Only the fields of the message's type are filled in by read; the others stay at 0, null or
     * empty.
     */
    public int id, type, rootId, listenerId, componentId;
    public String method;
    public List<Node> roots = new ArrayList<>();
    public List<String> strings = new ArrayList<>();
    public Map<String, String> properties = new HashMap<>();

    public Node find(int wanted) {
      return DebuggeeClient.find(roots, wanted);
    }
  }

  static Node find(List<Node> nodes, int wanted) {
    for (Node node : nodes) {
      Node found = node.find(wanted);
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * Created on first use by shared(), which is synchronized, so all test classes get one debuggee
   * and one connection.
   */
  private static DebuggeeClient shared;

  public final DebugStream stream;
  public final List<Message> events = new ArrayList<>();
  /**
   * Counts the ID-0 trees that reply passed over. It is never reset, so tests compare it with a
   * value taken earlier.
   */
  public int periodicTrees;
  /**
   * Request IDs start at 10 and only grow, so they never clash with ID 0, which marks periodic
   * trees.
   */
  private int _nextID = 10;

  public DebuggeeClient(DebugStream stream) {
    this.stream = stream;
  }

  /**
   * Returns the number of a port the system picked, after closing the socket again so the caller
   * can bind or connect to it.
   */
  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  public static DebugStream connect(int port) throws InterruptedException {
    DebugStream stream = null;
    // Tries up to 200 times, 50 ms apart, about ten seconds in all, because the debuggee may not
    // be listening yet. A failed attempt shows as null, not as an exception.
    for (int i = 0; i < 200 && stream == null; i++) {
      stream = DebugStreamFactory.createClientSocket(InetAddress.getLoopbackAddress(), port);
      if (stream == null)
        Thread.sleep(50);
    }
    assertNotNull("no debuggee on port " + port, stream);
    return stream;
  }

  public static synchronized DebuggeeClient shared() throws Exception {
    if (shared == null) {
      final int port = freePort();
      // Runs the debuggee's main on a daemon thread so it does not keep the test JVM alive.
      // TestApp is named as the application to start.
      Thread main = new Thread(() -> Debuggee.main(new String[] { "-silent", "-uidport," + port, TestApp.class.getName() }));
      main.setDaemon(true);
      main.start();
      shared = new DebuggeeClient(connect(port));
      // Waits up to about ten seconds for TestApp to publish its frame and for the frame to show.
      for (int i = 0; i < 200 && (TestApp.frame == null || !TestApp.frame.isShowing()); i++)
        Thread.sleep(50);
      onEdt(() -> { }); // the window's events are dispatched
    }
    return shared;
  }

  public static void onEdt(Runnable runnable) throws Exception {
    SwingUtilities.invokeAndWait(runnable);
  }

  /** The debuggee's ID of a component (or listener). */
  public static int id(Object o) throws Exception {
    int[] ret = new int[1];
    // The lookup runs on the event thread, and the one-element array carries the result out of the
    // lambda.
    onEdt(() -> ret[0] = References.getInstance().getReference(o));
    return ret[0];
  }

  /**
   * Each parameter is encoded by its runtime type: Integer as an int, Boolean as a boolean, and
   * anything else cast to String and written as UTF. For example, send(REQ_TYPE_VISIBLE, 5, false)
   * writes the new ID, the type, 5 and false, then flushes.
   */
  public int send(int type, Object... params) throws IOException {
    int id = _nextID++;
    stream.writeInt(id);
    stream.writeInt(type);
    for (Object param : params) {
      if (param instanceof Integer)
        stream.writeInt((Integer) param);
      else if (param instanceof Boolean)
        stream.writeBoolean((Boolean) param);
      else
        stream.writeUTF((String) param);
    }
    stream.flush();
    return id;
  }

  /**
   * Blocks until the reply arrives; only the test's timeout ends a wait for a reply that never
   * comes.
   */
  public Message reply(int id) throws IOException {
    while (true) {
      Message m = read();
      if (m.id == id)
        return m;
      if (m.type == MSG_TYPE_LISTENER)
        events.add(m);
      else if (m.id == 0 && m.type == REQ_TYPE_FULL_TREE)
        periodicTrees++;
      else
        fail("unexpected message, ID " + m.id + ", type " + m.type + ", waiting for ID " + id);
    }
  }

  public Message request(int type, Object... params) throws IOException {
    return reply(send(type, params));
  }

  /** A tree without images; it follows requests without a reply, which run before it. */
  public Message tree() throws IOException {
    return request(REQ_TYPE_FULL_TREE, false);
  }

  public List<Message> eventsOf(int listenerId) {
    List<Message> ret = new ArrayList<>();
    for (Message m : events)
      if (m.listenerId == listenerId)
        ret.add(m);
    return ret;
  }

  /**
   * Reads the ID and type, then the body whose layout depends on the type. An unknown type fails
   * at once, because its length cannot be known.
   */
  private Message read() throws IOException {
    Message m = new Message();
    m.id = stream.readInt();
    m.type = stream.readInt();
    switch (m.type) {
      case REQ_TYPE_FULL_TREE:
        for (int n = stream.readInt(); n > 0; n--) {
          // Each root starts with a flag telling whether its image comes first; the image is read
          // before the node and then attached to it.
          BufferedImage image = stream.readBoolean() ? stream.readImage() : null;
          Node root = readNode();
          root.image = image;
          m.roots.add(root);
        }
        break;
      case REQ_TYPE_ADD_LISTENER:
        m.listenerId = stream.readInt();
        break;
      case REQ_TYPE_FIND_EVENT_TYPES:
        for (int n = stream.readInt(); n > 0; n--)
          m.strings.add(stream.readUTF());
        break;
      case REQ_TYPE_FIND_OBJECT_LISTENERS:
        for (int n = stream.readInt(); n > 0; n--)
          m.strings.add(stream.readUTF() + " " + stream.readUTF());
        break;
      case MSG_TYPE_LISTENER:
        m.rootId = stream.readInt();
        m.listenerId = stream.readInt();
        m.componentId = stream.readInt();
        m.method = stream.readUTF();
        for (int n = stream.readInt(); n > 0; n--)
          m.properties.put(stream.readUTF(), stream.readUTF());
        break;
      default:
        fail("unknown message type " + m.type);
    }
    return m;
  }

  private Node readNode() throws IOException {
    Node node = new Node();
    node.id = stream.readInt();
    node.cls = stream.readClass();
    node.visible = stream.readBoolean();
    // The four ints are x, y, width and height, in that order.
    node.bounds = new Rectangle(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
    // A child count follows, then each child recursively in the same layout.
    for (int n = stream.readInt(); n > 0; n--)
      node.children.add(readNode());
    return node;
  }
}
