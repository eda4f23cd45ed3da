/*
 * Builds a frame with a colored panel, a button and a text field on the event thread. It publishes
 * the frame only after it is packed and visible. frame is volatile, so a thread that sees it set
 * also sees the window shown and the other fields filled in.
 */
package oracle.jdevimpl.runner.uidebug.debuggee;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The application the shared in-process debuggee runs: a frame, its panel, a button and a text field. */
public class TestApp {
  /**
   * The panel's background, which the tree image test samples.
   */
  public static final Color PANEL_COLOR = new Color(0x20, 0x60, 0xa0);
  public static volatile JFrame frame;
  public static JPanel panel;
  public static JButton button;
  public static JTextField field;

  /**
   * A named class, so a listener query can report its class name.
   */
  public static class PressListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
    }
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      JFrame window = new JFrame("Test");
      panel = new JPanel();
      panel.setBackground(PANEL_COLOR);
      button = new JButton("Press");
      button.addActionListener(new PressListener());
      field = new JTextField(10);
      panel.add(button);
      panel.add(field);
      window.getContentPane().add(panel);
      window.pack();
      window.setVisible(true);
      // Assigned last, after the window is shown, because shared() waits for frame to be set and
      // showing.
      frame = window;
    });
  }
}
