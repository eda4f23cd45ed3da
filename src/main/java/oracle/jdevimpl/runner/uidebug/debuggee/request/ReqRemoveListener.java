/*
 * Takes a listener reference ID, as returned by the add-listener request, and detaches that
 * ProxyListener through removeRootListener. Nothing is written back.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.io.IOException;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.References;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;
import oracle.jdevimpl.runner.uidebug.debuggee.dynalistener.ProxyListener;

public class ReqRemoveListener extends Request {

  public static final int REQUEST_TYPE = Constants.REQ_TYPE_REMOVE_LISTENER;

  private int _listenerId;

  public ReqRemoveListener(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
    _listenerId = stream.readInt();
  }

  public void doIt() {
    ProxyListener proxyListener = (ProxyListener)References.getInstance().getReferee(_listenerId);
    // An ID that no longer resolves is ignored rather than reported.
    if (proxyListener != null) {
      proxyListener.removeRootListener();
    }
  }

  public void writeReply(DebugStream stream) throws IOException {
  }

}
