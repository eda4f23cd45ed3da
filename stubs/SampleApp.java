/*
 * Stand-in for the application run under the debuggee: a JFrame "Sample" holding a
 * JPanel with a JButton "Press" (its own ActionListener prints "pressed") and a JTextField.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SampleApp {
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JFrame frame = new JFrame("Sample");
        JPanel panel = new JPanel();
        JButton button = new JButton("Press");
        button.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            System.out.println("pressed");
          }
        });
        panel.add(button);
        panel.add(new JTextField(12));
        frame.getContentPane().add(panel);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
      }
    });
  }
}
