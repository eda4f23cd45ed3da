package oracle.jdevimpl.runner.uidebug.debuggee.dynalistener;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;

/**
 * Finds the listener interfaces a class supports by looking for add/remove<Name>Listener method
 * pairs through reflection.
 */
public class ListenerFinder
{
  private static final String ADD = "add";
  private static final String REMOVE = "remove";
  private static final String LISTENER = "Listener";


  /**
   * Returns the fully qualified names of interfaces L for which cls has a public void
   * add<Base>Listener(L) and a matching void remove<Base>Listener(L). L must be an interface whose
   * name ends in "Listener" and that extends java.util.EventListener. An empty list means none
   * matched or EventListener could not be loaded. The order follows getMethods(), which is
   * unspecified.
   */
  public static ArrayList findEventTypes(Class cls)
  {
    ArrayList listenerTypes = new ArrayList();

    try
    {
      ClassLoader classLoader = cls.getClassLoader();

      // We should have some class loader (but for null loader
      // use the system one).
      if (classLoader == null)
      {
        classLoader = ClassLoader.getSystemClassLoader();
      }

      // EventListener is loaded through cls's own loader so that isAssignableFrom compares against
      // the same Class object that cls's interfaces see.
      Class eventListenerClass = classLoader.loadClass("java.util.EventListener");

      // getMethods() returns only public methods, including inherited ones, so pairs declared on
      // superclasses count too.
      Method[] methods = cls.getMethods();

      for (int i = 0; i < methods.length; ++i)
      {
        Method method = methods[i];
        String methodName = method.getName();

        // Does the method name look like an add<Blah>Listener?
        if (methodName.startsWith(ADD) &&
            methodName.endsWith(LISTENER))
        {
          // If so, we need to see that there is a corresponding
          // remove<Blah>Listener() method, too.

          Class returnType = method.getReturnType();

          // Listener add methods have void return types.
          if (returnType == void.class)
          {
            Class[] parameterTypes = method.getParameterTypes();

            // There needs to be just one parameter.
            if (parameterTypes.length == 1)
            {
              // So lets see if it's an interface.
              Class listenerType = parameterTypes[0];

              if (listenerType.isInterface())
              {
                // OK, so now that we have an interface (probably a listener).
                // Check it has a name ending in 'Listener', and check that it (presumably)
                // extends java.util.EventListener.

                String listenerTypeName = listenerType.getName();

                if (listenerTypeName.endsWith(LISTENER) &&
                    eventListenerClass.isAssignableFrom(listenerType))
                {
                  // Now we should be reasonably certain that we have a listener. So if there's
                  // a remove<Blah>Listener() method that lines up with the interface we have so
                  // far, we can call it a match!

                  String baseName = getBaseName(listenerType);

                  // Check the add method name is add<baseName>Listener.
                  if ((ADD + baseName + LISTENER).equals(methodName))
                  {
                    // Try to find an appropriate remove method.
                    Class[] removeParameterTypes = new Class[] { listenerType };

                    // If the remove method doesn't exist, fall through.
                    try
                    {
                      // getMethod matches the exact parameter type, so a remove method taking a
                      // supertype of the listener is not found.
                      Method removeMethod = cls.getMethod(REMOVE + baseName + LISTENER, removeParameterTypes);

                      // Now we can check the return type of the remove method (that should be void).
                      if (removeMethod.getReturnType() == void.class)
                      {
                        // If that worked, we have a winner!
                        listenerTypes.add(listenerTypeName);
                      }
                    }
                    catch (NoSuchMethodException e)
                    {
                    }
                  }
                }
              }
            }
          }
        }
      }

      return listenerTypes;
    }
    catch (ClassNotFoundException e)
    {
      System.err.println("Cannot find java.util.EventListener");
      e.printStackTrace();
    }

    return listenerTypes;
  }

  /**
   * Returns one Object[] {interfaceName, registeredListenerClassName} for each listener currently
   * on target. It calls target's public getListeners(Class) once for each type from
   * findEventTypes. Without that method the result is empty. A type that fails is printed and
   * skipped.
   */
  public static ArrayList findObjectListeners(Object target)
  {
    // An ArrayList of [event-type,listener-type] string pairs.
    ArrayList ret = new ArrayList();

    // Interface names are resolved through the system loader, so types not visible there raise
    // ClassNotFoundException and are skipped.
    ClassLoader classLoader = ClassLoader.getSystemClassLoader();

    Class targetClass = target.getClass();
    Class[] parameterTypes = new Class[] { Class.class };
    // args is reused: each iteration overwrites its single element before invoke.
    Object[] args = new Object[1];

    try
    {
      Method method = targetClass.getMethod("getListeners", parameterTypes);

      ArrayList listeners = ListenerFinder.findEventTypes(targetClass);

      for (int i = 0; i < listeners.size(); ++i)
      {
        String listenerClassName = (String)listeners.get(i);

        try
        {
          Class listenerInterface = classLoader.loadClass(listenerClassName);

          args[0] = listenerInterface;

          try
          {
            // getListeners must return an array assignable to EventListener[], as
            // Component.getListeners does.
            EventListener[] targetListeners = (EventListener[])method.invoke(target, args);

            if (targetListeners != null)
            {
              for (int j = 0; j < targetListeners.length; ++j)
              {
                EventListener targetListener = targetListeners[j];
                Class targetListenerClass = targetListener.getClass();
                String targetListenerName = targetListenerClass.getName();
                ret.add(new Object[] { listenerClassName, targetListenerName });
              }
            }
          }
          catch (IllegalAccessException e)
          {
            System.err.println("Failed to get listeners: " + listenerClassName);
            e.printStackTrace();
          }
          catch (IllegalArgumentException e)
          {
            System.err.println("Failed to get listeners: " + listenerClassName);
            e.printStackTrace();
          }
          catch (InvocationTargetException e)
          {
            System.err.println("Failed to get listeners: " + listenerClassName);
            e.printStackTrace();
          }
        }
        catch (ClassNotFoundException e)
        {
          System.err.println("Failed to get listeners: " + listenerClassName);
          e.printStackTrace();
        }
      }

      return ret;
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch (SecurityException e)
    {
      e.printStackTrace();
    }

    return ret;
  }
  

  // Strips the package prefix from a listener type name.
  private static String getBaseName(String listenerTypeName)
  {
    int dotPos = listenerTypeName.lastIndexOf('.');
    String baseName = listenerTypeName.substring(dotPos + 1);

    return baseName;
  }

  /**
   * Drops the package and the trailing "Listener": java.awt.event.ActionListener gives "Action".
   * For a nested type, "pkg.Outer$FooListener" gives "Outer$Foo". The name must end in "Listener",
   * because the suffix length is cut without checking.
   */
  private static String getBaseName(Class listenerType)
  {
    Package listenerPackage = listenerType.getPackage();
    String listenerTypeName = listenerType.getName();
    int packageLen = 0;

    if (listenerPackage != null)
    {
      String name = listenerPackage.getName();

      // The default package has an empty name and no dot to skip, so packageLen stays 0.
      if (name.length() != 0)
      {
        packageLen = name.length() + 1;
      }
    }

    String baseName = listenerTypeName.substring(packageLen, listenerTypeName.length() - LISTENER.length());

    return baseName;
  }
  
  /**
   * Looks up methodPrefix plus the simple name, suffix kept: "add" with
   * java.awt.event.MouseListener finds addMouseListener(MouseListener). Throws if the system
   * loader cannot see the interface or the component lacks that public method.
   */
  static Method getListenerMethod(Component targetComponent, String methodPrefix, String listenerTypeName)
    throws ClassNotFoundException, NoSuchMethodException
  {
    Class targetClass = targetComponent.getClass();

    // Dig out some other types...
    String baseName = getBaseName(listenerTypeName);

    String methodName = methodPrefix + baseName;

    ClassLoader classLoader = ClassLoader.getSystemClassLoader();

    Class listenerInterface = classLoader.loadClass(listenerTypeName);
    Class[] methodParameterTypes = new Class[] { listenerInterface };

    Method method = targetClass.getMethod(methodName, methodParameterTypes);

    return method;
  }
}
