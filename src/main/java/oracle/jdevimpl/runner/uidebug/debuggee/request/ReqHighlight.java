/*
 * Shows, hides or briefly flashes a red overlay window over a component chosen by reference ID.
 * All instances share one HighLighter window through a static field, created on first use. A show
 * moves it to the component's screen bounds and makes it visible; a hide hides it. A flash shows
 * it and starts a two-second one-shot Swing timer whose callback hides it again. No reply data is
 * written.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.Border;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.References;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;

public class ReqHighlight extends Request implements ActionListener {

  /**
   * Undecorated window filled with a red panel and framed by a raised bevel inside a lowered one;
   * setBounds makes it cover the target exactly.
   */
  static class HighLighter extends JWindow {
    private Border _border = BorderFactory.createCompoundBorder(
      BorderFactory.createRaisedBevelBorder(),
      BorderFactory.createLoweredBevelBorder());


    HighLighter() {
      JPanel panelRed = new JPanel();
      panelRed.setBackground(Color.red);
      getContentPane().add(panelRed);
      getRootPane().setBorder(_border);
    }

    public void locate(Component c) {
      // getLocationOnScreen needs the component on screen, so a null or non-showing component just
      // hides the overlay.
      if (c != null && c.isShowing()) {
          Rectangle r = new Rectangle(c.getLocationOnScreen(), c.getSize());
          moveTo(r);
          setVisible(true);
      } else {
          setVisible(false);
      }
    }


    // drop the border when the area is too small to show it
    public void moveTo(Rectangle r) {
        Border border = _border;
        Insets insets = _border.getBorderInsets( getRootPane() );
        // If the insets totalled 4 pixels per axis, a 12-pixel-high target would leave 8 pixels
        // inside. That is below 10, so the border is dropped.
        if (r.width-insets.left-insets.right < 10
            || r.height-insets.top-insets.bottom < 10) {
            border = null;
        }
        getRootPane().setBorder( border );
        setBounds( r );
    }

  }

  private Component _component;

  public static final int REQUEST_TYPE = Constants.REQ_TYPE_HIGHLIGHT;

  private int _highlight_type;

  public ReqHighlight(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
    int componentID = stream.readInt();
    // The referee is resolved while the request is read. An ID with no referee leaves _component
    // null, and doIt then does nothing.
    _component = (Component)References.getInstance().getReferee(componentID);

    _highlight_type = stream.readInt();
  }

  public void doIt() {
    if (_component != null) {
      // A highlight type matching none of the three cases has no effect.
      switch (_highlight_type) {
        case Constants.HIGHLIGH_SHOW : whenShow(); break;
        case Constants.HIGHLIGH_HIDE : whenHide(); break;
        case Constants.HIGHLIGH_FLASH : whenFlash(); break;
      }
    }
  }

  public void writeReply(DebugStream stream) throws IOException {
  }

  /**
   * Static, so every request reuses the same window, and a hide request can hide what an earlier
   * show request displayed.
   */
  private static HighLighter _highlighter;

  private HighLighter getHighlighter() {
    if (_highlighter == null) {
      _highlighter = new HighLighter();
    }
    return _highlighter;
  }

  private void whenShow() {
    getHighlighter().locate(_component);
  }

  private void whenHide() {
    getHighlighter().hide();
  }

  private void whenFlash() {
    // The hide runs two seconds later on the Swing event thread. Because the window is shared, a
    // show arriving within those two seconds is hidden as well.
    Timer timer = new Timer(2000, this);
    timer.setRepeats(false);
    whenShow();
    timer.start();
  }

  public void actionPerformed(ActionEvent e) {
    whenHide();
  }
}
