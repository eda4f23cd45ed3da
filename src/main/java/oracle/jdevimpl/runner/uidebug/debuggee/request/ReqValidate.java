/*
 * Resolves a component from its reference ID while the request is read, then calls validate on it
 * so AWT redoes layout wherever it is marked invalid. No reply is sent.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.awt.Component;
import java.io.IOException;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.References;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;

public class ReqValidate extends Request  {

  private Component _component;

  public static final int REQUEST_TYPE = Constants.REQ_TYPE_VALIDATE;

  public ReqValidate(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
    int componentID = stream.readInt();
    _component = (Component)References.getInstance().getReferee(componentID);
  }

  public void doIt() {
    // A null referee means the ID is unknown, and the request then does nothing.
    if (_component != null) {
      _component.validate();
    }
  }

  public void writeReply(DebugStream stream) throws IOException {
  }
}
