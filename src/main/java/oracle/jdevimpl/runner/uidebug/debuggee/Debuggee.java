/*
 * Launches a target application under a UI debugger. main parses options, starts the debuggee, and
 * then calls the target's main by reflection with the remaining arguments. Starting up opens a
 * server socket through DebugStreamFactory, creates a Roots tracker that listens for window
 * events, and starts this daemon thread. The thread reads a request id and type, builds the
 * matching Request and reads its parameters, then hands doIt and writeReply to the Swing event
 * thread inside a write transaction. sendFullTree pushes an unrequested full-tree reply the same
 * way.
 */
package oracle.jdevimpl.runner.uidebug.debuggee;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.DebugStream;
import oracle.jdevimpl.runner.uidebug.comm.DebugStreamFactory;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqAddListener;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqFindEventTypes;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqFindObjectListeners;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqFullTree;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqHighlight;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqPeriodicUpdate;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqRemoveListener;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqValidate;
import oracle.jdevimpl.runner.uidebug.debuggee.request.ReqVisible;

/**
 * This class can be started as the main class for tracking AWT Object-Hierarchies and on demand
 * send the Object-Hierarchy-Snapshot to the debugger.
 */
public class Debuggee extends Thread
{
  /**
   * Prefix form: the port follows the comma in the same argument, as in -uidport,4000.
   */
  private static final String OPT_PORT = "-uidport,";
  private static final String OPT_JAR = "-jar";
  private static final String OPT_SILENT = "-silent";
  /**
   * Created lazily by getInstance and shared by main and every later caller.
   */
  private static Debuggee INSTANCE;
  private DebugStream _stream;
  private Roots _roots;

  private Debuggee()
  {
    super("UI-Debuggee");
    // Marked as a daemon so the JVM can exit once the target application's own threads finish.
    setDaemon(true);
  }

  public static void main(String[] args)
  {
    int port = Constants.PORT;
    String mainClassName = null;
    String jarFileName = null;
    int usedArgs;
    boolean silent = false;

    // Options are read until the first argument that is neither -uidport nor -silent. That
    // argument, or the jar name after -jar, ends parsing, and usedArgs then counts every consumed
    // argument. Example [-uidport,4000, app.Main, x]: port 4000, class app.Main, usedArgs 2, and
    // the target receives [x].
    for (usedArgs = 0; usedArgs < args.length; usedArgs++)
    {
      String s = args[usedArgs];

      if (s.startsWith(OPT_PORT))
      {
        String portValue = s.substring(OPT_PORT.length());
        try
        {
          port = Integer.parseInt(portValue);
        }
        catch (NumberFormatException e)
        {
          System.err.println("Invalid port number: + "+portValue);
          usage();
          System.exit(1);
        }
      }
      else if (s.startsWith(OPT_JAR))
      {
        // Steps to the jar name; if no argument is left, the usage is printed and the JVM exits.
        usedArgs++;
        if (usedArgs < args.length)
          jarFileName = args[usedArgs];
        else
        {
          usage();
          System.exit(1);
        }
        // Counts the jar name as used, so [-jar, app.jar, x] leaves usedArgs at 2 and passes [x].
        usedArgs++;
        break;
      }
      else if (s.startsWith(OPT_SILENT))
      {
        silent = true;
      }
      else
      {
        // The first non-option argument is the main class, and everything after it belongs to the
        // target.
        usedArgs++;
        mainClassName = s;
        break;
      }
    }

    Method m = null;
    Object[] mainArgs = new Object[0];
    try
    {
      Class mainClass = null;

      // A class named on the command line is loaded by this class's loader; otherwise the class
      // comes from the jar.
      if (mainClassName != null)
      {
        mainClass = Class.forName(mainClassName);
      }
      else if (jarFileName != null)
      {
        File theFile = new File(jarFileName);
        JarFile jarFile = new JarFile(theFile);
        Manifest manifest = jarFile.getManifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        // The jar manifest's Main-Class names the entry point, and a new URLClassLoader over just
        // that file loads it. A missing manifest or attribute throws inside this try and ends in
        // usage and exit.
        String mainJarClass = mainAttributes.getValue("Main-Class");
        URL url = theFile.toURL();
        URL[] urls = {url};
        ClassLoader jarClassLoader = new URLClassLoader(urls);
        mainClass = jarClassLoader.loadClass(mainJarClass);
      }
      // Reached when only options were given, for example [-silent].
      if (mainClass == null)
      {
        usage();
        System.exit(1);
      }
      Debuggee debuggee = getInstance();
      // The debuggee starts before the target main runs, so the Roots window listener is
      // registered before the application opens any window.
      debuggee.startUp(port, silent);
      // The arguments not consumed above are copied in order and passed as the target's String[]
      // argument.
      int newLength = args.length - usedArgs;
      String[] newArgs = new String[newLength];
      System.arraycopy(args, usedArgs, newArgs, 0, newLength);
      Class[] parameterTypes = new Class[] {newArgs.getClass()};
      m = mainClass.getMethod("main", parameterTypes);
      mainArgs = new Object[]{newArgs};
    }
    catch (Exception e)
    {
      e.printStackTrace();
      usage();
      System.exit(1);
    }

    try
    {
      // Exceptions from the target's main arrive wrapped by reflection and are only printed, after
      // which main returns.
      m.invoke(null, mainArgs);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void usage()
  {
    String usageFormat = "Usage: java {0} [-uidport,<port>] <MainClass>";
    String message = MessageFormat.format(usageFormat, new Object[]{Debuggee.class.getName()});
    System.err.println(message);
  }

  /**
   * Defaults to silent, printing no console messages.
   */
  public boolean startUp(int port)
  {
    return startUp(port, true);
  }

  public boolean startUp(int port, boolean silent)
  {
    if (!silent)
    {
      System.out.println(MessageFormat.format("*** UI Debugger port is {0} ***", new Integer(port)));
      System.out.println("*** Waiting for UI Debugger connection ***");
    }

    // A null stream means no connection was made: startUp returns false without creating Roots or
    // starting the thread.
    _stream = DebugStreamFactory.createServerSocket(port);
    if (_stream != null)
    {
      if (!silent)
      {
        System.out.println("*** UI Debugger connected ***");
      }

      _roots = new Roots();
      start();
      return true;
    }
    return false;
  }

  public static Debuggee getInstance()
  {
    if (INSTANCE == null)
      INSTANCE = new Debuggee();
    return INSTANCE;
  }

  public DebugStream getStream()
  {
    return _stream;
  }

  public void run()
  {
    try
    {
      while (true)
      {
        // Each request header is two ints, id then type. The parameters are read here on this
        // thread, so they are off the stream before the next header is read.
        int nReqID = _stream.readInt();
        int nReqType = _stream.readInt();
        final Request req = getRequest(nReqType, nReqID);
        if (req != null)
        {
          req.readParam(_stream);
          // doIt and the reply run later on the event thread, so several replies may be queued
          // while this loop is already reading the next request.
          SwingUtilities.invokeLater(
            new Runnable()
            {
              public void run()
              {
                req.doIt();
                // The transaction spans the reply and the flush. The finally ends it even when
                // writing fails, and an IOException drops only this reply.
                _stream.beginWriteTransaction();
                try
                {
                  req.writeReply(_stream);
                  _stream.flush();
                }
                catch (IOException e)
                {
                  e.printStackTrace();
                  return;
                }
                finally
                {
                  _stream.endWriteTransaction();
                }
              }
            });
        }
      }
    }
    catch (EOFException eofEx)
    {
    }
    catch (Exception ex)
    {
      // An unknown request type throws from getRequest and lands here, which ends the thread like
      // any other exception; end of stream ends it quietly.
      ex.printStackTrace();
    }
  }

  /**
   * Maps a type code read from the stream to a new Request carrying the request id. It never
   * returns null; an unknown code throws IllegalArgumentException.
   */
  private Request getRequest(int nReqType, int nReqID)
  {
    Request req;
    switch (nReqType)
    {
      case Constants.REQ_TYPE_FULL_TREE:
        req = new ReqFullTree(nReqID);
        break;
      case Constants.REQ_TYPE_VISIBLE:
        req = new ReqVisible(nReqID);
        break;
      case Constants.REQ_TYPE_ADD_LISTENER:
        req = new ReqAddListener(nReqID);
        break;
      case Constants.REQ_TYPE_REMOVE_LISTENER:
        req = new ReqRemoveListener(nReqID);
        break;
      case Constants.REQ_TYPE_PERIODIC_UPDATE:
        req = new ReqPeriodicUpdate(nReqID);
        break;
      case Constants.REQ_TYPE_HIGHLIGHT:
        req = new ReqHighlight(nReqID);
        break;
      case Constants.REQ_TYPE_VALIDATE:
        req = new ReqValidate(nReqID);
        break;
      case Constants.REQ_TYPE_FIND_EVENT_TYPES:
        req = new ReqFindEventTypes(nReqID);
        break;
      case Constants.REQ_TYPE_FIND_OBJECT_LISTENERS:
        req = new ReqFindObjectListeners(nReqID);
        break;
      default:
        throw new IllegalArgumentException("Invalid request ID: " +
                                           nReqType);
    }
    return req;
  }

  public Roots getRoots()
  {
    return _roots;
  }

  /**
   * Can be called from any thread, because the work is posted to the event thread.
   */
  public void sendFullTree()
  {
    SwingUtilities.invokeLater(
      new Runnable()
      {
        public void run()
        {
          _sendFullTree();
        }
      });
  }

  // <-- Run in Swing thread only -->
  public void _sendFullTree()
  {
    // Request id 0 is used since no incoming request triggered this reply; the transaction and
    // flush match those in run().
    final ReqFullTree req = new ReqFullTree(0 /* request ID is irrelevant */);
    req.doIt();
    _stream.beginWriteTransaction();
    try
    {
      req.writeReply(_stream);
      _stream.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return;
    }
    finally
    {
      _stream.endWriteTransaction();
    }
  }
}
