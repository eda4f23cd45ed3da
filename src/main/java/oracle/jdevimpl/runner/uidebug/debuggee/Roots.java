package oracle.jdevimpl.runner.uidebug.debuggee;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Class Roots - A repertoire for all java top level frames (windows)
 *               The hierarchic tree starts here
 */
public class Roots implements AWTEventListener
{
  private ArrayList _roots = new ArrayList();

  /**
   * The listener is registered on construction and is never removed.
   */
  public Roots()
  {
    // Watch the building of new windows
    Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.WINDOW_EVENT_MASK);
  }

  public void eventDispatched(AWTEvent event)
  {
    int nEventID = event.getID();

    // Any window event adds its window. A window that existed before this listener is picked up
    // only once it receives an event.
    if (WindowEvent.WINDOW_FIRST <= nEventID && nEventID <= WindowEvent.WINDOW_LAST)
    {
      // A WindowEvent with an ID between WINDOW_FIRST and WINDOW_LAST,
      // is sent to a Component when there was an action to it
      WindowEvent we = (WindowEvent) event;
      Window w = we.getWindow();
      addRoot(w);
    }
  }

  /**
   * Collected windows are skipped here but not removed from the list.
   */
  public Window[] getRoots()
  {
    int n = _roots.size();
    ArrayList ret = new ArrayList(n);
    for (int i = 0; i < n; i++)
    {
      WeakReference wr = (WeakReference) _roots.get(i);
      Window w = (Window) wr.get();
      if (w != null)
        ret.add(w);
    }
    return (Window[]) ret.toArray(new Window[ret.size()]);
  }

  /**
   * getRootPos - the position of a root element
   */
  private int getRootPos(Window w)
  {
    int nRet = -1;
    synchronized (_roots)
    {
      int n = _roots.size();
      // Scanning backwards lets remove(i) run without shifting entries not yet visited. Cleanup
      // stops at the match, so entries before it are left as they are.
      for (int i = n - 1; i >= 0; i--)
      {
        WeakReference wr = (WeakReference) _roots.get(i);
        Window wi = (Window) wr.get();
        if (wi == null)
          _roots.remove(i);
        else
        {
          if (wi == w)
          {
            nRet = i;
            break;
          }
        }
      }
    }
    return nRet;
  }

  private void addRoot(Window w)
  {
    // The lock covers both the lookup and the add, so a window is added only once. The nested lock
    // in getRootPos is reentrant.
    synchronized (_roots)
    {
      int i = getRootPos(w);
      if (i < 0)
        _roots.add(new WeakReference(w));
    }
  }
}
