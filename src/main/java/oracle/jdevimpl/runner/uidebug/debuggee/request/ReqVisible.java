/*
 * Shows or hides a component given by reference ID, using the flag read from the stream. The
 * change is made inside writeReply, which writes nothing to the stream, while doIt is empty. An ID
 * that does not resolve to a Component is ignored.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.awt.Component;
import java.io.IOException;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.References;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;

public class ReqVisible extends Request {

  public static final int REQUEST_TYPE = Constants.REQ_TYPE_VISIBLE;

  /**
   * Keeps -1 until readParam reads the real ID.
   */
  private int _componentID = -1;
  private boolean _visible;

  public ReqVisible(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
    _componentID = stream.readInt();
    _visible = stream.readBoolean();
  }

  public void doIt() {
  }

  public void writeReply(DebugStream stream) throws IOException {
    Object obj = References.getInstance().getReferee(_componentID);
    if (obj instanceof Component) {
      Component component = (Component) obj;
      component.setVisible(_visible);
    }
  }
}
