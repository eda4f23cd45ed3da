/*
 * Attaches a dynamically generated listener to a component, and optionally to all of its
 * descendants, and reports every event it receives to the debug stream. Each instance builds a
 * proxy for the named listener interface, with itself as the invocation handler, and registers
 * that proxy through the component's add method found by reflection. When children are included,
 * each container node also listens for added and removed children and keeps one child
 * ProxyListener per child, all sharing the same root. Each event is turned into name and value
 * pairs from the event's bean getters and written as one message. Calling removeRootListener takes
 * the whole tree down from its root.
 */
package oracle.jdevimpl.runner.uidebug.debuggee.dynalistener;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.debuggee.Debuggee;
import oracle.jdevimpl.runner.uidebug.debuggee.References;

public final class ProxyListener
  implements InvocationHandler, ContainerListener
{
  /**
   * Creates listeners for <code>component</code> and its descendents.
   * @param component component to listen for.
   * @param listenerTypeName name of listener interface.
   * @param includeChildren listen for descendent components.
   */
  public ProxyListener(Component component, String listenerTypeName, boolean includeChildren)
  {
    // The public constructor makes this instance the root of its own tree.
    init(this, component, listenerTypeName, includeChildren);
  }

  /**
   * Used for descendants, so every node in one tree reports the same root.
   */
  private ProxyListener(ProxyListener root, Component component, String listenerTypeName,
                        boolean includeChildren)
  {
    init(root, component, listenerTypeName, includeChildren);
  }

  private void init(ProxyListener root, Component component, String listenerTypeName, boolean includeChildren)
  {
    _root = root;
    _component = component;
    _listenerTypeName = listenerTypeName;
    _includeChildren = includeChildren;

    try
    {
      // The proxy class's constructor takes the InvocationHandler that receives every call made on
      // the proxy, which here is this instance.
      Class proxyClass = getListenerClass(_listenerTypeName);
      Constructor constructor = proxyClass.getConstructor( new Class[] { InvocationHandler.class } );
      _listener = constructor.newInstance(new Object[] { this } );
      // This must come after _listener is set, since addListener registers _listener; if any
      // earlier step throws, nothing is registered.
      addListener(_component);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public int getReferenceID()
  {
    // The reference id is fetched on the first call only, with -1 meaning not yet fetched.
    if (_referenceID == -1)
      _referenceID = References.getInstance().getReference(this);
    return _referenceID;
  }

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    String methodName = method.getName();

    // equals, hashCode and toString are no events: answer them for the proxy itself
    if (method.getDeclaringClass() == Object.class)
    {
      if ("equals".equals(methodName))
        return Boolean.valueOf(proxy == args[0]);
      if ("hashCode".equals(methodName))
        return new Integer(System.identityHashCode(proxy));
      return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
    }

    Object event = args[0];

    ArrayList properties = buildProperties(event);

    // Sending the root's component id lets events from every node of one tree be matched to the
    // component the listening started on.
    int rootID = References.getInstance().getReference( _root._component );

    int componentID = References.getInstance().getReference(_component);

    DebugStream stream = Debuggee.getInstance().getStream();

    // Every field of a message is written between begin and end, and endWriteTransaction runs even
    // after an IOException because that exception is caught inside.
    stream.beginWriteTransaction();

    try
    {
      // Message layout is -1, the message type, root id, this listener's id, component id, the
      // listener method name, the pair count, then each property name and value.
      stream.writeInt(-1);
      stream.writeInt(Constants.MSG_TYPE_LISTENER);
      stream.writeInt(rootID);
      stream.writeInt(getReferenceID());
      stream.writeInt(componentID);
      stream.writeUTF(methodName);

      int n = properties.size();
      stream.writeInt(n);

      for (int i = 0; i < n; ++i)
      {
        Object[] pair = (Object[])properties.get(i);
        stream.writeUTF((String)pair[0]);
        stream.writeUTF((String)pair[1]);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    stream.endWriteTransaction();

    // Listener interface methods return void, so null is the value handed back through the proxy.
    return null;
  }

  // Adds the delegate as a listener on <code>targetComponent</code>.
  private void addListener(Component targetComponent)
  {
    try
    {
      Object[] methodParameters = { _listener };
      // For "java.awt.event.MouseListener" the lookup finds addMouseListener taking a
      // MouseListener.
      Method method = ListenerFinder.getListenerMethod(targetComponent, "add", _listenerTypeName);
      method.invoke(targetComponent,methodParameters);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // If we're listening for subcomponents, and the target is a container,
    // then process the children.
    if (_includeChildren && targetComponent instanceof Container)
    {
      Container container = (Container)targetComponent;
      container.addContainerListener(this);

      int n = container.getComponentCount();
      // _listened is non-null only on container nodes created with includeChildren, which
      // componentAdded and removeListener rely on.
      _listened = new ArrayList(n);

      for (int i = 0; i < n; ++i)
      {
        Component child = container.getComponent(i);
        // Children are created with includeChildren true, so the recursion covers the whole
        // subtree.
        ProxyListener proxyListener = new ProxyListener(_root, child, _listenerTypeName, true);
        _listened.add(proxyListener);
      }
    }
  }

  public void removeRootListener()
  {
    // Removal always starts at the root, whichever node this is called on.
    _root.removeListener();
  }

  private void removeListener()
  {
    try
    {

      Method method = ListenerFinder.getListenerMethod(_component, "remove", _listenerTypeName);
      Object[] methodParameters = { _listener };
      method.invoke(_component, methodParameters);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // A non-null _listened means _component is a Container that this node listens to.
    if (_listened != null)
    {
      ((Container)_component).removeContainerListener(this);
      // Child nodes are removed in reverse order of registration.
      for (int i = _listened.size() - 1; i >= 0; --i)
      {
        ProxyListener proxyListener = (ProxyListener)_listened.get(i);
        proxyListener.removeListener();
      }
    }
  }

  public void componentAdded(ContainerEvent event)
  {
    Component child = event.getChild();

    try
    {
      // A child added later gets its own node, and through it its own subtree is covered too.
      _listened.add(new ProxyListener(_root, child, _listenerTypeName, true));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void componentRemoved(ContainerEvent e)
  {
    if (_listened != null)
    {
      Component child = e.getChild();

      // See if we can remove the child listener.
      for (int i = 0; i < _listened.size(); ++i)
      {
        ProxyListener proxyListener = (ProxyListener)_listened.get(i);

        if (proxyListener.isListenerFor(child))
        {
          proxyListener.removeListener();
          // Decrementing i after removal keeps the next element, which has shifted down by one,
          // from being skipped.
          _listened.remove(i--);
        }
      }
    }
  }

  private boolean isListenerFor(Component child)
  {
    return child == _component;
  }

  private static final String[] BEAN_PREFIXES = new String[] { "get", "is", "has" };
  private static final Object[] NOARGS = new Object[0];

  /**
   * Returns the text after a get, is or has prefix when the next character is upper case, so
   * "getSource" gives "Source", while "hashCode" and a bare "is" give null.
   */
  private static String getBeanPropertyName(String methodName)
  {
    for (int i = 0; i < BEAN_PREFIXES.length; ++i)
    {
      String prefix = BEAN_PREFIXES[i];

      if (methodName.startsWith(prefix))
      {
        int prefixLen = prefix.length();

        if (prefixLen < methodName.length())
        {
          char nextChar = methodName.charAt(prefixLen);

          if (Character.isUpperCase(nextChar))
          {
            return methodName.substring(prefixLen);
          }
        }
      }
    }

    return null;
  }

  private static ArrayList buildProperties(Object event)
  {
    ArrayList ret = new ArrayList();

    // Find an accessible class with the methods we want.
    Class eventClass = event.getClass();

    // Walks up to the first public class so the accessors are invoked through a public class, and
    // the events of non-public subclasses can still be read.
    while (eventClass != null)
    {
      int modifiers = eventClass.getModifiers();

      if ((modifiers & Modifier.PUBLIC) != 0)
        break;

      eventClass = eventClass.getSuperclass();
    }

    if (eventClass != null)
    {
      Method[] methods = eventClass.getMethods();

      for (int i = 0; i < methods.length; ++i)
      {
        Method method = methods[i];
        String methodName = method.getName();
        String propertyName = getBeanPropertyName(methodName);

        // Skips getClass, which every object has.
        if (propertyName != null && !"Class".equals(propertyName))
        {
          Class[] parameterTypes = method.getParameterTypes();

          // Only no-argument accessors are treated as properties.
          if (parameterTypes == null || parameterTypes.length == 0)
          {
            try
            {
              Object returnedValue = method.invoke(event, NOARGS);
              String propertyValue;

              // Strings pass as they are and Integers as their decimal text.
              if (returnedValue instanceof String)
              {
                propertyValue = (String)returnedValue;
              }
              else if (returnedValue instanceof Integer)
              {
                propertyValue = returnedValue.toString();
              }
              // Transfer components as ids.
              else if (returnedValue instanceof Component)
              {
                 // A component is sent as its class name plus its reference id, such as
                 // "javax.swing.JButton(7)".
                 int componentID = References.getInstance().getReference(returnedValue);
                 propertyValue = returnedValue.getClass().getName() + "(" + componentID + ")";
              }
              else
              {
                // Other values are bracketed, so a null return becomes "[null]".
                propertyValue = "[" + String.valueOf(returnedValue) + "]";
              }

              Object[] pair = new Object[] { propertyName, propertyValue };
              ret.add(pair);
            }
            catch (IllegalAccessException e)
            {
              e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
              e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
              e.printStackTrace();
            }
          }
        }
      }

      return ret;
    }

    return ret;
  }

  private static Class getListenerClass(String listenerTypeName)
    throws ClassNotFoundException
  {
    // Use the class loader that loaded ListenerFinder.
    ClassLoader classLoader = ListenerFinder.class.getClassLoader();

    // The listener interface and its proxy class are both defined through ListenerFinder's loader,
    // so the proxy implements exactly that loaded interface.
    Class listenerClass = classLoader.loadClass(listenerTypeName);
    Class ret = Proxy.getProxyClass(classLoader, listenerClass);
    return ret;
  }

  /**
   * The value -1 marks an id that has not been fetched yet.
   */
  private int _referenceID = -1;

  // Context stuff.
  private ProxyListener _root;
  /** ArrayList of child listeners. */
  private ArrayList _listened;
  private Component _component;
  private String _listenerTypeName;
  private boolean _includeChildren;

  /** The instance of Listener proxy we're acting as. */
  private Object _listener;
}
