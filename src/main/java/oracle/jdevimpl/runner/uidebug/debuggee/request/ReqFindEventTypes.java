/*
 * Lists the event type names a referenced object supports. It covers either the object's own class
 * only or, when the children flag is set, every class met while walking its AWT container tree.
 * readParam fills the ID and flag, and doIt builds and sorts _eventTypes. writeReply sends the
 * list as a count followed by one UTF string per name, so it needs doIt to have run first: the
 * list is null until then.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.request;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.References;
import oracle.jdevimpl.runner.uidebug.debuggee.Request;
import oracle.jdevimpl.runner.uidebug.debuggee.dynalistener.ListenerFinder;

public class ReqFindEventTypes extends Request {

  public static final int REQUEST_TYPE = Constants.REQ_TYPE_FIND_EVENT_TYPES;

  private int _componentID = -1;
  private ArrayList _eventTypes;
  private boolean _includeChildren;

  public ReqFindEventTypes(int nReqID) {
    super(nReqID, REQUEST_TYPE);
  }

  public void readParam(DebugStream stream) throws IOException {
    _componentID = stream.readInt();
    _includeChildren = stream.readBoolean();
  }

  public void doIt() {
    Object obj = References.getInstance().getReferee(_componentID);
    // With children, names from all descendants are merged in a set, so a type shared by several
    // components appears only once.
    if (_includeChildren) {
      HashSet listenerTypeNames = new HashSet();
      // Classes already scanned are skipped, so a tree holding twenty components of the same class
      // costs one ListenerFinder lookup for that class.
      HashSet visitedClasses = new HashSet();
      recFindEventTypes(obj, listenerTypeNames, visitedClasses);
      _eventTypes = new ArrayList(listenerTypeNames);
    } else {
      _eventTypes = ListenerFinder.findEventTypes(obj.getClass());
    }

    // Sorting needs mutually comparable entries; writeReply casts each one to String.
    Collections.sort(_eventTypes);
  }

  private void recFindEventTypes(Object obj, HashSet listenerTypeNames,
                                 HashSet visitedClasses) {
    Class objectClass = obj.getClass();

    // The class check only avoids repeat lookups; the recursion below still walks the children of
    // every container, even one whose class was already seen.
    if (!visitedClasses.contains(objectClass)) {
      ArrayList listeners = ListenerFinder.findEventTypes(objectClass);
      listenerTypeNames.addAll(listeners);
      visitedClasses.add(objectClass);
    }

    if (obj instanceof Container) {
      Container container = (Container)obj;

      int n = container.getComponentCount();
      for (int i = 0; i < n; i++) {
        Component component = container.getComponent(i);
        recFindEventTypes(component, listenerTypeNames, visitedClasses);
      }
    }
  }

  public void writeReply(DebugStream stream) throws IOException {
    stream.writeInt(getReqID());
    stream.writeInt(REQUEST_TYPE);
    stream.writeInt(_eventTypes.size());

    Iterator iterator = _eventTypes.iterator();
    while (iterator.hasNext()) {
      String listenerTypeName = (String)iterator.next();
      stream.writeUTF(listenerTypeName);
    }
  }

}
