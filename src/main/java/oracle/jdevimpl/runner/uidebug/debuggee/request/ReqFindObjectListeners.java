/*
 * Looks up the object behind a reference ID and asks ListenerFinder for the listeners registered
 * on it. The reply holds the request ID, the request type, a count and one pair of UTF strings per
 * listener. The list is only filled in doIt, so writeReply needs doIt to have run first.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.io.IOException;
import java.util.ArrayList;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.References;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;
import oracle.jdevimpl.runner.uidebug.debuggee.dynalistener.ListenerFinder;

public class ReqFindObjectListeners extends Request {

  public static final int REQUEST_TYPE = Constants.REQ_TYPE_FIND_OBJECT_LISTENERS;

  private int _componentID = -1;
  private ArrayList _listeners;

  public ReqFindObjectListeners(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
    _componentID = stream.readInt();
  }

  public void doIt() {
    Object obj = References.getInstance().getReferee(_componentID);
    _listeners = ListenerFinder.findObjectListeners(obj);
  }

  public void writeReply(DebugStream stream) throws IOException {
    stream.writeInt(getReqID());
    stream.writeInt(REQUEST_TYPE);

    stream.writeInt(_listeners.size());
    for (int i = 0; i < _listeners.size(); i++) {
      // Each entry is a two-element array: the listener interface name first, then the listening
      // class name. The pair goes onto the wire in that same order.
      Object[] pair = (Object[])_listeners.get(i);
      String listenerInterface = (String)pair[0];
      String listeningClass = (String)pair[1];

      stream.writeUTF(listenerInterface);
      stream.writeUTF(listeningClass);
    }
  }

}
