package oracle.jdevimpl.runner.uidebug.debuggee;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Class References - Yet another caching class, but this time for (weak) references to
 *                    any java objects. From this references representative (temporary)
 *                    identifiers are created, which can be used to easily identify
 *                    the referenced objects.
 *                    After garbage collection of the weakly referenced objects
 *                    the identifiers must be cleaned up manually by calling pack().
 */
public class References
{
  // This class is designed for singleton use only!
  private static References INSTANCE;

  // --- Private state of the instance ----
  private int _nNextInsertionPos;
  /**
   * An ID is a position in this list, and the map gives the ID for each object still held.
   */
  private ArrayList _list = new ArrayList(100);
  private WeakHashMap _hash = new WeakHashMap();

  private References()
  {
  }

  public static References getInstance()
  {
    if (INSTANCE == null)
      INSTANCE = new References();
    return INSTANCE;
  }

  /**
   * An object keeps the same ID while its map entry exists. After pack, a freed ID can be handed
   * to a different object.
   */
  public int getReference(Object obj)
  {
    int ret;
    Integer pos = (Integer) _hash.get(obj);

    if (pos != null)
      ret = pos.intValue();
    else
    {
      WeakReference ref = new WeakReference(obj);
      ret = getNextInsertionPos();
      pos = new Integer(ret);
      // Reuse a freed slot, otherwise append
      if (ret < _list.size())
        _list.set(ret, ref);
      else
        _list.add(ret, ref);
      _hash.put(obj, pos);
    }
    return ret;
  }

  /**
   * Returns null for an ID out of range, a freed slot, or an object that has been collected.
   */
  public Object getReferee(int reference)
  {

    Object ret = null;
    if (0 <= reference && reference < _list.size())
    {
      WeakReference ref = (WeakReference) _list.get(reference);
      if (ref != null)
        ret = ref.get();
    }
    return ret;
  }

  /**
   * Frees the slots of all references whose objects have been garbage collected.
   */
  public void pack()
  {
    int n = _list.size();
    for (int i = 0; i < n; i++)
    {
      WeakReference ref = (WeakReference) _list.get(i);
      if (ref != null)
        if (ref.get() == null)
          _list.set(i, null);
    }
    // The next insertion search restarts at 0 so that newly freed slots are reused.
    _nNextInsertionPos = 0;
  }

  private int getNextInsertionPos()
  {
    int n = _list.size();
    // Finds the first null slot at or after the last position, or the end of the list.
    while (_nNextInsertionPos < n && _list.get(_nNextInsertionPos) != null)
      _nNextInsertionPos++;
    return _nNextInsertionPos;
  }
}
