/*
 * Reads a component reference ID, a listener type name and a children flag from the stream. It
 * then attaches a ProxyListener to the referenced component. The reply carries the request ID, the
 * request type and the new listener's reference ID.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.awt.Component;
import java.io.IOException;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.References;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;
import oracle.jdevimpl.runner.uidebug.debuggee.dynalistener.ProxyListener;

public class ReqAddListener extends Request implements Constants {

  public static final int REQUEST_TYPE = REQ_TYPE_ADD_LISTENER;

  private int _componentID;
  private String _type;
  private boolean _children;

  /**
   * Stays -1 unless doIt resolves the ID to a Component, so -1 in the reply means no listener was
   * attached.
   */
  private int _listenerID = -1;

  public ReqAddListener(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
    _componentID = stream.readInt();
    _type = stream.readUTF();
    _children = stream.readBoolean();
  }

  public void doIt() {
    Object obj = References.getInstance().getReferee(_componentID);
    if (obj instanceof Component) {
      Component component = (Component) obj;
      ProxyListener proxyListener = new ProxyListener(component, _type, _children);
      // The proxy's reference ID is what a later remove-listener request sends back to find and
      // detach this listener.
      _listenerID = proxyListener.getReferenceID();
    }
  }

  public void writeReply(DebugStream stream) throws IOException {
    stream.writeInt(getReqID());
    stream.writeInt(REQUEST_TYPE);
    stream.writeInt(_listenerID);
  }
}
