/*
 * Starts, retunes or stops a repeating Swing timer that pushes a full component tree to the
 * debugger on each tick. The delay is read from the stream in milliseconds. The timer is static,
 * so every request acts on the same one.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Timer;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.Debuggee;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;

public class ReqPeriodicUpdate extends Request implements ActionListener {

  public static final int REQUEST_TYPE = Constants.REQ_TYPE_PERIODIC_UPDATE;

  private int _freq;
  private static Timer _timer;

  public ReqPeriodicUpdate(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
    _freq = stream.readInt();
  }

  public void doIt() {
    // Zero or more starts the timer or changes its delay. A negative value, e.g. -1, stops and
    // discards it.
    if (_freq >= 0) {
      if (_timer == null) {
        _timer = new Timer(_freq, this);
        _timer.setRepeats(true);
        _timer.start();
      } else {
        // Only the delay changes; the listener remains the request instance that first created the
        // timer.
        _timer.setDelay(_freq);
      }
    } else {
      if (_timer != null) {
        _timer.stop();
        _timer = null;
      }
    }
  }

  public void writeReply(DebugStream stream) throws IOException {
  }

  public synchronized void actionPerformed(ActionEvent e) {
    Debuggee.getInstance().sendFullTree();
  }
}
