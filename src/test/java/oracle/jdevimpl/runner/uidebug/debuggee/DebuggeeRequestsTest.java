/*
 * Drives each request type against the shared in-process debuggee running TestApp. It checks both
 * what DebuggeeClient decodes and the state of the Swing components. Requests without a reply are
 * followed by client.tree(); its reply comes after the earlier request was handled, so the check
 * after it sees the effect. All tests share one client and one window, so tests undo what they
 * change and the event list is cleared before each one.
 */
package oracle.jdevimpl.runner.uidebug.debuggee;

import static oracle.jdevimpl.runner.uidebug.debuggee.DebuggeeClient.id;
import static oracle.jdevimpl.runner.uidebug.debuggee.DebuggeeClient.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.debuggee.DebuggeeClient.Message;
import oracle.jdevimpl.runner.uidebug.debuggee.DebuggeeClient.Node;

/** Requests to the shared in-process debuggee, which runs TestApp. */
public class DebuggeeRequestsTest implements Constants {
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  private static DebuggeeClient client;

  @BeforeClass
  public static void connect() throws Exception {
    // One client for the whole class, and for other classes that call shared().
    client = DebuggeeClient.shared();
  }

  @Before
  public void forgetEarlierEvents() {
    // Events left over from earlier tests would otherwise satisfy eventsOf or reported.
    client.events.clear();
  }

  @Test
  public void fullTreeAnswersWithTheRequestIdAndTheWindow() throws Exception {
    // The true asks for images of the root windows.
    int id = client.send(REQ_TYPE_FULL_TREE, true);
    // IDs start at 10, so an ID of 1 would mean the counter is not in use. The reply must then
    // carry exactly this ID to be found.
    assertNotEquals(1, id);
    Message tree = client.reply(id);
    assertEquals(REQ_TYPE_FULL_TREE, tree.type);
    // The frame is located by its debuggee ID, and it must be one of the roots rather than a
    // nested node.
    Node frame = tree.find(id(TestApp.frame));
    assertTrue(tree.roots.contains(frame));
    for (Component c : new Component[] { TestApp.frame, TestApp.panel, TestApp.button, TestApp.field }) {
      Node node = frame.find(id(c));
      assertEquals(c.getClass().getName(), node.cls);
      assertTrue(node.visible);
      // Bounds must equal getBounds, so they are relative to the parent, not to the screen.
      assertEquals(c.getBounds(), node.bounds);
    }
    BufferedImage image = frame.image;
    assertEquals(TestApp.frame.getSize(), new Dimension(image.getWidth(), image.getHeight()));
    Point inPanel = SwingUtilities.convertPoint(TestApp.panel, 1, 1, TestApp.frame);
    // A point just inside the panel, moved into frame coordinates, must have the panel's color.
    // This shows the image is the rendered frame, aligned with its bounds.
    assertEquals(TestApp.PANEL_COLOR.getRGB(), image.getRGB(inPanel.x, inPanel.y));
  }

  @Test
  public void validateMakesTheComponentValidAndTheDebuggeeGoesOn() throws Exception {
    // The field is invalidated on the event thread. The validate request has no reply, so the tree
    // that follows marks when it has run.
    onEdt(() -> TestApp.field.invalidate());
    assertFalse(TestApp.field.isValid());
    client.send(REQ_TYPE_VALIDATE, id(TestApp.field));
    client.tree();
    assertTrue(TestApp.field.isValid());
  }

  @Test
  public void periodicUpdatesStartAndStopWithANegativeRate() throws Exception {
    int before = client.periodicTrees;
    // At a 50 ms rate, 400 ms should give several ID-0 trees. reply counts them while waiting for
    // the next tree's reply, so at least two are required.
    client.send(REQ_TYPE_PERIODIC_UPDATE, 50);
    Thread.sleep(400);
    client.tree();
    assertTrue(client.periodicTrees >= before + 2);
    // A negative rate stops the periodic updates.
    client.send(REQ_TYPE_PERIODIC_UPDATE, -1);
    client.tree();
    client.tree(); // a tree the timer queued just before it stopped comes before this one
    // After the two trees, the count is settled. Another 400 ms must add no periodic tree.
    int stopped = client.periodicTrees;
    Thread.sleep(400);
    client.tree();
    assertEquals(stopped, client.periodicTrees);
  }

  @Test
  public void removedListenerSendsNoMoreEvents() throws Exception {
    // The false adds the listener to the button only, not its children. The new listener's ID
    // comes back in the reply.
    int listener = client.request(REQ_TYPE_ADD_LISTENER, id(TestApp.button), "java.awt.event.ActionListener", false).listenerId;
    client.send(REQ_TYPE_REMOVE_LISTENER, listener);
    client.tree();
    onEdt(() -> TestApp.button.doClick());
    client.tree();
    assertTrue(client.eventsOf(listener).isEmpty());
    // Besides sending no events, the removed listener must be gone from the button: none of its
    // remaining listeners may be a dynamic proxy.
    for (ActionListener l : TestApp.button.getActionListeners())
      assertFalse(Proxy.isProxyClass(l.getClass()));
  }

  private static void click(Component c) throws Exception {
    // A click at (1, 1) with a click count of 1 and no modifiers, dispatched straight to the
    // component, so neither focus nor a visible window is needed.
    onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
  }

  // child components report through listeners of their own, under the root's id
  private static boolean reported(Component root, Component c) throws Exception {
    int rootId = id(root);
    // A null component means a message from any component under the root counts. The -1 is then
    // never compared.
    int componentId = c == null ? -1 : id(c);
    for (Message m : client.events)
      if (m.rootId == rootId && (c == null || m.componentId == componentId))
        return true;
    return false;
  }

  @Test
  public void listenerWithChildrenFollowsChildrenAddedAndRemoved() throws Exception {
    JPanel panel = new JPanel();
    JButton first = new JButton("first");
    JButton second = new JButton("second");
    JLabel added = new JLabel("added");
    JLabel late = new JLabel("late");
    onEdt(() -> { panel.add(first); panel.add(second); });
    // The panel is not in any window. first and second are there before the listener is added, and
    // true asks for its children too.
    int listener = client.request(REQ_TYPE_ADD_LISTENER, id(panel), "java.awt.event.MouseListener", true).listenerId;
    // A child added after the listener was added must be followed as well.
    onEdt(() -> panel.add(added));
    click(added);
    client.tree();
    assertTrue(reported(panel, added));
    // After second is removed, first must still report.
    onEdt(() -> panel.remove(second));
    click(first);
    client.tree();
    assertTrue(reported(panel, first));
    client.send(REQ_TYPE_REMOVE_LISTENER, listener);
    client.tree();
    onEdt(() -> panel.add(late));
    // Clearing after the removal leaves only messages from clicks made after it. None of the three
    // clicks may be reported, including the one on late, added after the removal.
    client.events.clear();
    click(first);
    click(added);
    click(late);
    client.tree();
    assertFalse(reported(panel, null));
  }

  @Test
  public void visibleHidesAndShowsAComponent() throws Exception {
    int field = id(TestApp.field);
    // The visible request has no reply; the tree that follows shows its effect.
    client.send(REQ_TYPE_VISIBLE, field, false);
    assertFalse(client.tree().find(field).visible);
    client.send(REQ_TYPE_VISIBLE, field, true);
    assertTrue(client.tree().find(field).visible);
  }

  @Test
  public void listenerSendsTheEventsOfTheComponent() throws Exception {
    int button = id(TestApp.button);
    int listener = client.request(REQ_TYPE_ADD_LISTENER, button, "java.awt.event.ActionListener", false).listenerId;
    onEdt(() -> TestApp.button.doClick());
    client.tree();
    List<Message> events = client.eventsOf(listener);
    assertEquals(1, events.size());
    Message event = events.get(0);
    assertEquals("actionPerformed", event.method);
    assertEquals(button, event.rootId);
    assertEquals(button, event.componentId);
    assertEquals(TestApp.button.getActionCommand(), event.properties.get("ActionCommand"));
    client.send(REQ_TYPE_REMOVE_LISTENER, listener);
    client.tree();
  }

  @Test
  public void highlightShowsAWindowOverTheComponentAndHidesIt() throws Exception {
    // The highlight window is expected exactly over the button in screen coordinates.
    Rectangle onScreen = new Rectangle(TestApp.button.getLocationOnScreen(), TestApp.button.getSize());
    client.send(REQ_TYPE_HIGHLIGHT, id(TestApp.button), HIGHLIGH_SHOW);
    client.tree(); // the new window is known from its opening event, which runs after the first tree
    Node highlight = null;
    // The highlight is found as a visible root whose bounds equal the button's screen rectangle.
    for (Node root : client.tree().roots)
      if (root.visible && root.bounds.equals(onScreen))
        highlight = root;
    assertNotNull(highlight);
    client.send(REQ_TYPE_HIGHLIGHT, id(TestApp.button), HIGHLIGH_HIDE);
    // After hiding, the same window is still a root in the tree, but it is no longer visible.
    assertFalse(client.tree().find(highlight.id).visible);
  }

  @Test
  public void eventTypesOfAComponentAndItsChildren() throws Exception {
    // With false, only the button's own types are listed, and the list must already be sorted.
    List<String> types = client.request(REQ_TYPE_FIND_EVENT_TYPES, id(TestApp.button), false).strings;
    assertTrue(types.contains("java.awt.event.ActionListener"));
    List<String> sorted = new ArrayList<>(types);
    Collections.sort(sorted);
    assertEquals(sorted, types);
    // The panel has no ActionListener type of its own; asking with children includes the button's
    // types.
    assertFalse(client.request(REQ_TYPE_FIND_EVENT_TYPES, id(TestApp.panel), false).strings.contains("java.awt.event.ActionListener"));
    assertTrue(client.request(REQ_TYPE_FIND_EVENT_TYPES, id(TestApp.panel), true).strings.contains("java.awt.event.ActionListener"));
  }

  @Test
  public void listenersAttachedToAComponent() throws Exception {
    // Each entry is the listener type and the listener's class name, which read joins with a
    // space.
    List<String> listeners = client.request(REQ_TYPE_FIND_OBJECT_LISTENERS, id(TestApp.button)).strings;
    assertTrue(listeners.contains("java.awt.event.ActionListener " + TestApp.PressListener.class.getName()));
  }
}
